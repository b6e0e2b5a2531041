/*
 * Describes the three lists an item can belong to, each with its page-title and verb string
 * resources, its pager position and the string used to identify it. Lookups from a string or a
 * pager position map back to a constant, and any value that matches none of them falls back to
 * Favorite.
 */
package app.mylist

import me.optimize.R

enum class MyListFilter {
    Favorite {
        override val titleRes: Int get() = R.string.favorites
        override val verbRes: Int get() = R.string.favorited
        // Positions 0 to 2 must stay distinct and match the page order, because fromIndex and the
        // pager adapter rely on them.
        override val index: Int get() = 0
        override val rawValue: String get() = "faves"
    },
    Complete {
        override val titleRes: Int get() = R.string.completed
        override val verbRes: Int get() = R.string.completed
        override val index: Int get() = 1
        override val rawValue: String get() = "completed"
    },
    Save {
        override val titleRes: Int get() = R.string.saved
        override val verbRes: Int get() = R.string.saved
        override val index: Int get() = 2
        override val rawValue: String get() = "savedForLater"
    };

    /** Android resource ID for the page title. */
    abstract val titleRes: Int

    /** Android resource ID for verb denoting an item was added to this list. */
    abstract val verbRes: Int

    /** Pager position to which this filter is bound */
    abstract val index: Int

    /**
     * The identifying string for this list; for example, fromRawValue("completed") returns
     * Complete.
     */
    abstract val rawValue: String

    /**
     * Same as rawValue, so fromHandle and fromRawValue give the same result.
     */
    val handle: String
        get() = rawValue

    companion object {
        val default: MyListFilter get() = Favorite

        /**
         * A string that is unknown or misspelled, such as "saved" instead of "savedForLater",
         * silently yields Favorite rather than failing.
         */
        fun fromRawValue(rawValue: String): MyListFilter {
            return when (rawValue) {
                Favorite.rawValue -> Favorite
                Complete.rawValue -> Complete
                Save.rawValue -> Save
                else -> default
            }
        }

        /**
         * An out-of-range position such as 3 or -1 yields Favorite.
         */
        fun fromIndex(i: Int): MyListFilter {
            return when (i) {
                Favorite.index -> Favorite
                Complete.index -> Complete
                Save.index -> Save
                else -> default
            }
        }

        fun fromHandle(handle: String): MyListFilter {
            return fromRawValue(handle)
        }
    }
}
