/*
 * Looks up a string by resource id; being a fun interface, a lambda can implement it.
 */
package app.tracking

import androidx.annotation.StringRes

fun interface StringResources {
    fun getString(@StringRes id: Int): String
}
