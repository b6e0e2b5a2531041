/*
 * Immutable request body of three flags: save, favorite and complete.
 */
package me.optimize.data.model.network

import androidx.annotation.Keep

@Keep
class MyListNetworkModel (
        val save: Boolean,
        val favorite: Boolean,
        val complete: Boolean
)
