/*
 * Lists the sortable fields, each with display text, a default direction, a caption resource and
 * the attribute name to sort on. preferredOrderMode gives the usual direction, ascending for
 * titles and descending for dates. preferredOrderModeDescription words a direction to suit the
 * field.
 */
package me.optimize.data.model

import androidx.annotation.StringRes
import me.optimize.R

enum class SortField {
    TITLE, RELEASE_DATE;

    val description: String
        get() {
            return when(this) {
                TITLE -> "Title"
                RELEASE_DATE -> "Release Date"
            }
        }

    val preferredOrderMode: SortDirection
        get() {
            return when (this) {
                TITLE -> SortDirection.ASC
                RELEASE_DATE -> SortDirection.DESC
            }
        }

    /**
     * Any field other than TITLE gets the date wording, so for example (RELEASE_DATE, DESC) gives
     * "newest to oldest" and (TITLE, ASC) gives "A to Z".
     */
    fun preferredOrderModeDescription(mode: SortDirection): String {
        if (this == TITLE) {
            return when(mode) {
                SortDirection.ASC -> "A to Z"
                SortDirection.DESC -> "Z to A"
            }
        } else { //this is RELEASE_DATE
            return when(mode) {
                SortDirection.ASC -> "oldest to newest"
                SortDirection.DESC -> "newest to oldest"
            }
        }
    }

    @get: StringRes
    val stringRes: Int
        get() {
            return when(this) {
                TITLE-> R.string.title
                RELEASE_DATE -> R.string.release_date
            }
        }

    /**
     * RELEASE_DATE sorts on "postDate", which is unlike its display description, so this name must
     * match the key used in the sort query.
     */
    val attributeName: String
        get() {
            return when (this) {
                TITLE -> "title"
                RELEASE_DATE -> "postDate"
            }
        }
}
