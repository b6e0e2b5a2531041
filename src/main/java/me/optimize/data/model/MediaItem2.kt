/*
 * Describes a media entry with download state and library-list membership, and builds the Bundle
 * of media-session metadata for it. The default buildMediaExtras fills standard
 * MediaMetadataCompat keys from the item's own properties. It also adds app-specific keys that
 * carry the id, the post type code and the source URL.
 */
package me.optimize.data.model

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

import java.util.Date

interface MediaItem2 : Item {
    override val id: String
    val title: String
    val subtitle: String
    val date: Date
    val thumbnailURL: String
    override val type: PostType
    val fileSize: Long
    val shareURL: String
    val favorited: MyList?
    val savedForLater: MyList?
    val completed: MyList?
    val downloadProgress: Int
    val downloadStatus: DownloadStatus
    val canSync: Boolean

    /**
     * The artist is a fixed string and the display description is left empty, while sourceUrl is
     * written to the custom source_url key on every version.
     */
    fun buildMediaExtras(sourceUrl: String): Bundle {
        return Bundle().apply {
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM, type.singleTitle)
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, thumbnailURL)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Brightwell")
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
            // The standard media URI key is written only on API 26 (Android O) and later, so older
            // versions get the URL only through the custom key below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, sourceUrl)
            }
            putString("me.optimize.android.media.post_id", id)
            putString("me.optimize.android.media.post_type", type.rawValue)
            putString("me.optimize.android.media.author", "Brightwell")
            putString("me.optimize.android.media.source_url", sourceUrl)
        }
    }
}
