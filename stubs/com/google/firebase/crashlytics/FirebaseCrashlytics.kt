// Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics (no Firebase project
// or services here). With no crash reports to attach it to, the log goes to the device log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {
        Log.i("FirebaseCrashlytics", message)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
