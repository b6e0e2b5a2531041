/*
 * A sort direction with its lowercase string code and a caption string resource.
 */
package me.optimize.data.model

import androidx.annotation.StringRes
import me.optimize.R

enum class SortDirection {
    ASC, DESC;

    /**
     * Gives "asc" or "desc", which are the lowercase forms of the constant names.
     */
    val rawValue: String
        get() {
            return when(this) {
                ASC -> "asc"
                DESC -> "desc"
            }
        }

    @get:StringRes
    val stringRes: Int
        get() {
            return when(this) {
                ASC -> R.string.ascending_caption
                DESC -> R.string.descending_caption
            }
        }
}
