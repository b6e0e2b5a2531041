/*
 * Maps a post attachment, given by title, URL, icon and owning post, onto a Realm-stored media
 * item. createOrUpdate takes the content type and media type from the URL suffix, falling back to
 * the icon for content type. It builds a composite key from these, then reuses the stored row with
 * that key or makes a new one, and overwrites its fields. Enum-backed properties are kept as raw
 * strings and decoded on every read.
 */
package me.optimize.data.model

import android.net.Uri
import android.os.Bundle
import android.util.Base64
import app.realm.RealmStore
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import app.sync.SyncManager

open class AssetInfo: RealmObject(), MediaItem {

    companion object {
        @JvmStatic
        fun createOrUpdate(title: String, url: String, icon: String, postId: String, postType: PostType): AssetInfo {
            // A .txt URL is always a transcript, whatever the icon says; every suffix test ignores
            // case.
            val type: ContentType = if (url.endsWith(suffix = ".txt", ignoreCase = true)) {
                ContentType.Transcript
            } else {
                ContentType.fromAssetIcon(icon)
            }
            // Only the final suffix counts, so "a.mp3?x=1" does not end in .mp3 and falls through
            // to Webpage.
            val mediaType: MediaType = if (url.endsWith(suffix = ".txt", ignoreCase = true)) {
                MediaType.PlainText
            } else if (url.endsWith(suffix = ".pdf", ignoreCase = true)) {
                MediaType.PDF
            } else if (url.endsWith(suffix = ".mp3", ignoreCase = true)) {
                MediaType.Audio
            } else if (url.endsWith(suffix = ".mp4", ignoreCase = true)) {
                MediaType.Video
            } else {
                MediaType.Webpage
            }
            val uri: Uri = Uri.parse(url)
            // Webpages use the whole URL, Base64-encoded without line breaks, as the path part;
            // other media use only the last path segment. A null segment is interpolated into the
            // id as the text "null".
            val pathID: String? = if (mediaType == MediaType.Webpage){
                Base64.encodeToString(url.toByteArray(charset = Charsets.UTF_8), Base64.NO_WRAP)
            } else {
                uri.lastPathSegment
            }
            // Takes the form mediaType_postId_postType_contentType_path. Two files with the same
            // name under one post and the same types therefore share an id.
            val id: String = "${mediaType.rawValue}_${postId}_${postType.rawValue}_${type.rawValue}_${pathID}"

            val savedObjects: List<AssetInfo> = RealmStore.query(AssetInfo()) {
                equalTo("id", id)
            }

            // The query matches on the primary key, so it yields at most one row; that row is
            // updated in place instead of adding one with a duplicate key.
            val instance: AssetInfo = if (savedObjects.isEmpty()) AssetInfo() else savedObjects.first()
            // Fields not set here, such as subtitle, author and download state, keep their stored
            // values on update and their defaults on a new object.
            instance.let {
                it.id = id
                it.title = title
                it.sourceUrl = url
                it.typeRawValue = type.rawValue
                it.mediaTypeRawValue = mediaType.rawValue
                it.postId = postId
                it.postTypeRawValue = postType.rawValue
            }
            return instance
        }
    }

    @PrimaryKey
    override var id: String = ""

    var typeRawValue: String = ""
    override val type: ContentType
        get(){
            return ContentType.fromRawValue(typeRawValue)
        }

    var mediaTypeRawValue: String = ""
    override val mediaType: MediaType
        get() {
            return MediaType.fromRawValue(mediaTypeRawValue)
        }

    override var title: String = ""
    override var subtitle: String = ""

    override var sourceId: String = ""

    override var postId: String = ""

    var postTypeRawValue: String = ""
    override val postType: PostType?
        get() {
            return PostType.fromString(postTypeRawValue)
        }

    override var author: String = ""
    override var sourceUrl: String = ""
    override var thumbnailUrl: String = ""

    override var downloadId: Long = -1
    override var downloadProgress: Int = 0
    var fileSize: Int = 0

    override val downloadStatus: DownloadStatus
        get() = DownloadStatus.fromValue(downloadProgress)

    override fun sync(syncManager: SyncManager) {
        super.sync(syncManager)
    }

    override fun buildMediaExtras(sourceUrl: String): Bundle {
        return super.buildMediaExtras(sourceUrl)
    }

    /**
     * Needs either a source URL or a source id, and also a media type whose isDownloadable is
     * true.
     */
    override val canDownload: Boolean
        get() { return (sourceUrl.isNotEmpty() || sourceId.isNotEmpty()) && mediaType.isDownloadable }
}
