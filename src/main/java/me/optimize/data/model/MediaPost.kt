/*
 * Extends the media item contract with Realm-backed post details: description, asset list, live,
 * upcoming and free flags, session times, video, audio and Q&A video info, and lists of related
 * posts. Most of these are var, so implementers must allow writes. Its buildMediaExtras override
 * uses the same keys as the base version but replaces the base version's thumbnailURL artwork and
 * empty description.
 */
package me.optimize.data.model

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

import io.realm.RealmList
import io.realm.RealmObject

import java.util.Date

interface MediaPost : MediaItem2 {
    override val id: String
    override val title: String
    override val subtitle: String
    var description: String
    /**
     * Assets and the related-post lists are RealmList, which ties implementers to Realm storage.
     */
    var assets: RealmList<AssetInfo>
    var isLive: Boolean
    var isUpcoming: Boolean
    var isFree: Boolean
    var sessionTime: Date
    var sessionDate: Date
    var videoThumbnailURL: String
    var videoInfo: VideoInfo?
    var audioInfo: AudioInfo?
    var isComingSoon: Boolean
    override val thumbnailURL: String
    var qaVideoInfo: VideoInfo?
    var qaVideoThumbnailURL: String
    var relatedMasterClasses: RealmList<Post>
    var relatedPlusOnes: RealmList<Post>
    var relatedPhilosophersNotes: RealmList<Post>
    override val date: Date
    override val type: PostType
    override val fileSize: Long
    override val shareURL: String
    override val favorited: MyList?
    override val savedForLater: MyList?
    override val completed: MyList?
    val realmObject: RealmObject
    val relatedMasterClassesFeedId: String
    val relatedPlusOnesFeedId: String
    val relatedPhilosophersNotesFeedId: String
    override val downloadProgress: Int
    override val downloadStatus: DownloadStatus
    override val canSync: Boolean

    /**
     * This override replaces the default completely, so a key added to the base version must also
     * be added here.
     */
    override fun buildMediaExtras(sourceUrl: String): Bundle {
        return Bundle().apply {
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM, type.singleTitle)
            // The artwork comes from videoThumbnailURL here, not from thumbnailURL as in the base
            // version.
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, videoThumbnailURL)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Brightwell")
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
            // The post's own description fills this key, where the base version writes an empty
            // string.
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description)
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
