/*
 * Identifies a feed and round-trips it through a string rawValue. The fixed feeds use shared
 * instances with numeric codes, a tag feed puts "tag" in front of the tag name, and any other
 * string is read as a related-post id. fromRawValue reverses rawValue for each of these cases.
 */
package me.optimize.data.model

import java.io.Serializable

sealed class FeedType : Serializable {
    companion object {
        val announcements = Announcements()
        val search = Search()
        val syncedContent = SyncedContent()
        val featured = Featured()
        val default = announcements

        fun Tag(tagName: String): Tag2 {
            return Tag2(tagName)
        }

        fun RelatedToPost(id: String): RelatedToPost2 {
            return RelatedToPost2(id)
        }

        fun fromRawValue(value: String?): FeedType? {
            return when {
                value == null -> null
                // The fixed codes are checked first and return the shared companion instances, so
                // no new objects are made for them.
                value == announcements.rawValue -> announcements
                value == search.rawValue -> search
                value == syncedContent.rawValue -> syncedContent
                value == featured.rawValue -> featured
                // a tag feed's raw value is "tag" followed by the tag name
                value.startsWith("tag") -> Tag2(value.removePrefix("tag"))
                else -> RelatedToPost(value)
            }
        }
    }

    abstract val rawValue: String

    class Announcements : FeedType() {
        override val rawValue: String = "0"
    }

    class Search : FeedType() {
        override val rawValue: String = "1"
    }

    class SyncedContent : FeedType() {
        override val rawValue: String = "2"
    }

    class Featured : FeedType() {
        override val rawValue: String = "3"
    }

    class RelatedToPost2(val id: String) : FeedType() {
        override val rawValue: String = id
    }

    class Tag2(val tagName: String) : FeedType() {
        override val rawValue: String = "tag" + tagName
    }
}
