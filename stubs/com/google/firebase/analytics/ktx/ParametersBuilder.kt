// Stand-in for Firebase's com.google.firebase.analytics.ktx.ParametersBuilder (no Firebase
// services here).
package com.google.firebase.analytics.ktx

import android.os.Bundle

/** Collects an analytics event's parameters into [bundle]. */
class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: Double) = bundle.putDouble(key, value)

    fun param(key: String, value: Long) = bundle.putLong(key, value)

    fun param(key: String, value: String) = bundle.putString(key, value)
}
