/*
 * PDF media item stored in Realm that gives fixed worksheet values through MediaItem. The factory
 * builds an id from the JSON post id and type and looks for a stored record with that id through
 * RealmStore. It then copies title, source URL and post id from the JSON onto the found record or
 * onto a new instance.
 */
package me.optimize.data.model

import app.realm.RealmStore
import com.google.gson.JsonObject
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PdfInfo : RealmObject(), MediaItem {

    @PrimaryKey
    override var id = ""
    var url = ""
    override var postId = ""
    var fileSize: Int = 0
    override var title = ""
    /**
     * Download id starts at -1 and progress at 0; downloadStatus is derived from progress by
     * DownloadStatus.fromValue.
     */
    override var downloadId: Long = -1
    override var downloadProgress: Int = 0

    override val downloadStatus: DownloadStatus
        get() = DownloadStatus.fromValue(downloadProgress)

    override val mediaType: MediaType
        get() = MediaType.PDF

    override val postType: PostType?
        get() = null

    override val sourceUrl: String
        get() = url

    override val thumbnailUrl: String
        get() = ""

    override val sourceId: String
        get() = ""

    override val canDownload: Boolean
        get() = url.isNotEmpty()

    override val author: String
        get() = ""

    override val type: ContentType
        get() = ContentType.Worksheet

    override val subtitle: String
        get() = ""

    companion object PdfInfoFactory {
        @JvmStatic
        fun createOrUpdate(json: JsonObject): PdfInfo {
            // For example, post_id "7" and type "sheet" give "pdf_7_sheet"; a missing key makes
            // this throw.
            val itemJsonId = "pdf_${json["post_id"].asString}_${json["type"].asString}"

            return RealmStore.query(PdfInfo()) {
                equalTo("id", itemJsonId)
            }.let {
                if (it.isEmpty()) {
                    map(PdfInfo(), json, itemJsonId)
                } else {
                    // When several records match, only the first is updated.
                    map(it.first(), json, itemJsonId)
                }
            }
        }

        private fun map(pdfInfo: PdfInfo, json: JsonObject, id: String): PdfInfo {
            return pdfInfo.apply {
                this.id = id
                title = json["title"].asString
                url = json["source_url"].asString
                postId = json["post_id"].asString
            }
        }
    }
}
