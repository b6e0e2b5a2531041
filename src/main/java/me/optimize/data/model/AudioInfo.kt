/*
 * Stores an audio post as a Realm media item built from a Gson JSON object. createOrUpdate derives
 * the primary key from post_id and type. It then reuses the stored row with that key or creates
 * one, and map copies the listed JSON fields onto it. Media type, content type and source id are
 * fixed. The audio kind and post type are decoded from raw strings on each read.
 */
package me.optimize.data.model

import android.os.Bundle
import com.google.gson.JsonObject
import app.realm.RealmStore
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import app.sync.SyncManager

open class AudioInfo: RealmObject(), MediaItem {

    companion object {

        @JvmStatic
        fun createOrUpdate(json: JsonObject): AudioInfo {
            // For example, post_id "42" and type "note" give "audio_42_note". map rebuilds the
            // same key from the copied fields, so the two stay in step.
            val id: String = "audio_${json.get("post_id").asString}_${json.get("type").asString}"

            val savedObjects: List<AudioInfo> = RealmStore.query(AudioInfo()) {
                equalTo("id", id)
            }
            if (savedObjects.isEmpty()) {
                return map(AudioInfo(), json)
            }
            return map(savedObjects.first(), json)
        }

        /**
         * Every listed key must be present and hold a primitive. A missing key makes get return
         * null and the call fail, and a JSON null makes asString throw.
         */
        private fun map(info: AudioInfo, json: JsonObject): AudioInfo {
            info.postId = json.get("post_id").asString
            info.thumbnailUrl = json.get("thumbnail_url").asString
            info.title = json.get("title").asString
            info.subtitle = json.get("subtitle").asString
            info.author = json.get("author").asString
            info.sourceUrl = json.get("source_url").asString
            info.typeRawValue = json.get("type").asString
            info.postTypeRawValue = json.get("post_type").asString
            // Set last, from the fields just copied, so it matches the key computed in
            // createOrUpdate.
            info.id = "audio_${info.postId}_${info.typeRawValue}"

            return info
        }
    }

    override val mediaType: MediaType
        get() = MediaType.Audio

    override val sourceId: String
        get() = ""

    override val postType: PostType?
        get() {
            return PostType.fromString(postTypeRawValue)
        }

    enum class AudioType {
        NOTE,
        PLUS_ONE,
        PLUS_ONE_MEDITATION,
        MASTER_CLASS,
        MASTER_CLASS_MEDITATION,
        MASTER_CLASS_AFFIRMATIONS,
        MASTER_CLASS_BONUS_AUDIO
    }

    @PrimaryKey
    override var id: String = ""
    var typeRawValue: String = ""
    val audioType: AudioType
        get() {
            // Unknown or empty raw values fall back to PLUS_ONE. The raw value
            // "master_class_bonus_three" maps to MASTER_CLASS_BONUS_AUDIO.
            return when (typeRawValue) {
                "plus_one" -> AudioType.PLUS_ONE
                "plus_one_meditation" -> AudioType.PLUS_ONE_MEDITATION
                "master_class" -> AudioType.MASTER_CLASS
                "master_class_bonus_three" -> AudioType.MASTER_CLASS_BONUS_AUDIO
                "master_class_meditation" -> AudioType.MASTER_CLASS_MEDITATION
                "note" -> AudioType.NOTE
                "master_class_affirmations" -> AudioType.MASTER_CLASS_AFFIRMATIONS
                else -> AudioType.PLUS_ONE
            }
        }

    override val type: ContentType
        get() = ContentType.Mp3

    override var title: String = ""

    override var subtitle: String = ""
    var postTypeRawValue: String = ""

    override var author: String = ""
    override var postId: String = ""
    override var sourceUrl: String = ""

    override var thumbnailUrl: String = ""
    var fileSize: Long = 0

    override var downloadId: Long = 0
    override var downloadProgress: Int = 0
    var currentPosition: Int = 0

    /**
     * Downloading is allowed exactly when playing is, and that checks only that sourceUrl is
     * non-empty.
     */
    override val canDownload: Boolean
        get() { return canPlay }

    val canPlay: Boolean
        get() { return sourceUrl.isNotEmpty() }

    override val downloadStatus: DownloadStatus
        get() = DownloadStatus.fromValue(downloadProgress)

    override fun sync(syncManager: SyncManager) {
        super.sync(syncManager)
    }

    override fun buildMediaExtras(sourceUrl: String): Bundle {
        return super.buildMediaExtras(sourceUrl)
    }
}
