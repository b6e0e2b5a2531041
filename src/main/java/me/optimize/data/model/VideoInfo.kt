/*
 * Realm-stored video record for a post, built from JSON and exposed as a downloadable Watch media
 * item. Its id joins the post id and type, so createOrUpdate finds an earlier record for the same
 * pair and refills it through map. Playback and download both depend only on a non-empty vimeoID,
 * and download state derives from the stored progress value.
 */
package me.optimize.data.model

import android.os.Bundle
import com.google.gson.JsonObject
import app.realm.query
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import app.sync.SyncManager

open class VideoInfo() : RealmObject(), MediaItem {
    @PrimaryKey
    override var id: String = ""

    override val sourceId: String
        get() = vimeoID

    /**
     * Display fields are all fixed empty strings here.
     */
    override val author: String
        get() = ""
    override val title: String
        get() = ""
    override val subtitle: String
        get() = ""
    override val thumbnailUrl: String
        get() = ""
    override val sourceUrl: String
        get() = ""


    var typeRawValue: String = ""
    var vimeoID: String = ""

    //store post info
    override var postId: String = ""
    var postTypeRawValue: String = ""

    var fileSize: Long = 0
    override var downloadId: Long = 0
    //Actual download status
    override var downloadProgress: Int = 0

    override val type: ContentType
        get() = ContentType.Watch

    override val postType: PostType?
        get() = PostType.fromString(postTypeRawValue)

    /**
     * Raw values outside the five listed strings throw on read, e.g. "teaser".
     */
    val videoType: VideoType
        get() =  when (typeRawValue) {
            "plus_one" -> VideoType.PLUS_ONE
            "master_class" -> VideoType.MASTER_ClASS
            "note" -> VideoType.NOTE
            "master_class_teaser" -> VideoType.MASTER_ClASS_TEASER
            "interview" -> VideoType.INTERVIEW
            else -> throw IllegalArgumentException("Type String: $typeRawValue is not supported for VideoType")
        }

    override val mediaType: MediaType
        get() = MediaType.Video

    override fun buildMediaExtras(sourceUrl: String): Bundle {
        return super<MediaItem>.buildMediaExtras(sourceUrl)
    }

    override fun sync(syncManager: SyncManager) {
        super<MediaItem>.sync(syncManager)
    }

    /**
     * Status is recomputed from downloadProgress on each read via DownloadStatus.fromValue.
     */
    override val downloadStatus: DownloadStatus
        get() = DownloadStatus.fromValue(downloadProgress)

    override val canDownload: Boolean
        get() = canPlay

    val canPlay: Boolean
        get() = vimeoID.isNotEmpty()

    enum class VideoType {
        NOTE, PLUS_ONE, MASTER_ClASS, MASTER_ClASS_TEASER, INTERVIEW
    }

    companion object {
        /**
         * Overwrites every mapped field of result and returns the same instance; a missing JSON
         * key fails on asString. For postId "42" and type "note", the id becomes video_42_note.
         */
        private fun map(result: VideoInfo, item: JsonObject): VideoInfo {
            // Parse simple fields
            result.typeRawValue = item[JsonField.TYPE].asString
            result.vimeoID = item[JsonField.VIMEO_ID].asString
            result.postId = item[JsonField.POST_ID].asString
            result.postTypeRawValue = item[JsonField.POST_TYPE].asString

            // Build the id from post id and type
            result.id = "video_${result.postId}_${result.typeRawValue}"
            return result
        }

        @JvmStatic
        fun createOrUpdate(json: JsonObject) : VideoInfo {
            // Look for an existing object in DB
            val videoID = "video_" + json[JsonField.POST_ID].asString + "_" + json[JsonField.TYPE].asString

            // Falls back to a fresh unmanaged VideoInfo when no record has this id.
            val result = VideoInfo().query {
                equalTo("id", videoID)
            }.firstOrNull() ?: VideoInfo()

            return map(result, json)
        }
    }
}
