/*
 * Describes a media entry that can be played and downloaded. buildMediaExtras copies its fields
 * into a Bundle, using MediaMetadataCompat keys plus the app's own "me.optimize.android.media."
 * keys. sync passes the item to SyncManager.syncRemoteAsset.
 */
package me.optimize.data.model

import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import app.sync.SyncManager

interface MediaItem {
    val id: String?
    val sourceId: String?
    val title: String?
    val subtitle: String?
    val type: ContentType?
    val mediaType: MediaType?
    val thumbnailUrl: String?
    val downloadId: Long
    val downloadStatus: DownloadStatus?
    val downloadProgress: Int
    val canDownload: Boolean
    val sourceUrl: String?
    val postId: String?
    val postType: PostType?
    val author: String?

    fun buildMediaExtras(sourceUrl: String): Bundle {
        val extras = Bundle()
        // The album slot carries the subtitle, and the album art URI carries the thumbnail URL.
        extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subtitle)
        extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, thumbnailUrl)
        // The author goes under ARTIST here and again under the app's own author key below.
        extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this.author)
        extras.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this.title)
        extras.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
        extras.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, this.title)
        extras.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, this.subtitle)
        extras.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "")
        // The standard media URI is set only on API 26 and up. The same URL always goes under the
        // app's source_url key below, so it can be read on any version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            extras.putString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                sourceUrl
            )
        }

        // The smart cast to AudioInfo gives access to audioType, so this key appears only for
        // audio items.
        if (this is AudioInfo) {
            extras.putString(
                "me.optimize.android.media.audio_type",
                audioType.toString()
            )
        }

        extras.putString(
            "me.optimize.android.media.post_id",
            postId
        )

        // When postType is null the post_type key is left out entirely. post_id and author are put
        // even when they are null.
        postType?.apply {
            extras.putString(
                "me.optimize.android.media.post_type",
                rawValue
            )
        }

        extras.putString(
            "me.optimize.android.media.author",
            author
        )

        extras.putString(
            "me.optimize.android.media.source_url",
            sourceUrl
        )

        return extras
    }

    fun sync(manager: SyncManager) {
        // The whole item is passed to the manager.
        manager.syncRemoteAsset(mediaItem = this)
    }
}
