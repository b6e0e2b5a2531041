/*
 * Models an interview video post stored in Realm and builds it either from raw JSON or from a
 * PostPayload. The JSON path looks up a stored interview by id and remaps it, while the payload
 * path builds a new object. Both get the linked VideoInfo from VideoInfo.createOrUpdate and save a
 * related-to-post MixedFeed holding the related notes. Download state, progress and size come from
 * videoInfo, falling back to NotStarted, 0 and 0 when it is null, and the three list memberships
 * are always null.
 */
package me.optimize.data.model

import app.content.payload.InterviewPayloadFields
import app.content.payload.PostPayload
import com.google.gson.JsonObject
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.optimize.feed.model.MixedFeed
import app.realm.RealmStore
import app.tracking.Clock
import java.util.Date

open class Interview : RealmObject(), MediaItem2 {

    @PrimaryKey
    override var id: String = ""

    override var date: Date = Date()

    override val type: PostType
        get() = PostType.Interview

    override var title: String = ""

    override val subtitle: String
        get() = interviewee

    var interviewee: String = ""

    var description: String = ""

    override var thumbnailURL: String = ""

    override var shareURL: String = ""

    override val completed: MyList?
        get() = null

    override val favorited: MyList?
        get() = null

    override val savedForLater: MyList?
        get() = null

    override val canSync: Boolean
        get() {
            val vi = videoInfo
            return vi != null && vi.canPlay
        }

    override val downloadStatus: DownloadStatus
        get() {
            return videoInfo?.downloadStatus ?: DownloadStatus.NotStarted
        }

    override val downloadProgress: Int
        get() {
            return videoInfo?.downloadProgress ?: 0
        }

    override val fileSize: Long
        get() {
            return videoInfo?.fileSize ?: 0L
        }

    /**
     * map always replaces this default; the payload path replaces it only when fields are present.
     */
    var videoInfo: VideoInfo? = VideoInfo()

    var relatedContent: RealmList<Post> = RealmList()

    companion object {

        private fun getBackUpImageURL(slug: String): String {
            return "https://images.example/interviews/thumbnails/$slug-thumbnail.png"
        }

        @JvmStatic
        fun createOrUpdate(json: JsonObject): Interview {
            // Either an upper-case "ID" or a lower-case "id" key is accepted; if neither exists,
            // asString is called on null and throws.
            val postId = if (json.get("ID") == null) json.get("id").asString else json.get("ID").asString
            // A stored interview with this id is passed to map and updated; otherwise a new one is
            // filled.
            val postList = RealmStore.query(Interview()) { equalTo("id", postId) }
            return if (postList.isEmpty()) {
                map(Interview(), json)
            } else {
                map(postList.first(), json)
            }
        }

        fun map(interview: Interview, json: JsonObject): Interview {
            val postInfo = json.getAsJsonObject("acf")

            // The title may be an object holding a "rendered" string or a plain string; either way
            // jsonTitle ends up as the string element.
            val jsonTitle = if (json.get("title") is JsonObject) {
                json.getAsJsonObject("title").get("rendered")
            } else {
                json.get("title")
            }

            interview.id = if (json.get("ID") == null) json.get("id").asString else json.get("ID").asString
            interview.title = Clock.clean(jsonTitle.asString)
            interview.interviewee = Clock.clean(postInfo.get("interviewee_name").asString)
            interview.description = Clock.clean(postInfo.get("interview_description").asString)

            // Without a listing image URL, a fallback built from the slug is used. A non-empty
            // result gets "?w=500" appended, e.g. "a.png" becomes "a.png?w=500".
            interview.thumbnailURL = postInfo.get("interview_listing_image_url")?.asString ?: getBackUpImageURL(json.get("slug").asString)
            if (interview.thumbnailURL.length > 0) interview.thumbnailURL = interview.thumbnailURL + "?w=500"

            interview.shareURL = json.get("link").asString

            // The payload path builds the same four properties, so both paths hand
            // VideoInfo.createOrUpdate the same shape.
            val videoInfoObj = JsonObject()
            videoInfoObj.addProperty("post_id", interview.id)
            videoInfoObj.addProperty("post_type", PostType.Interview.rawValue)
            videoInfoObj.addProperty("vimeo_id", postInfo.get("interview_member_video_vimeo_id").asString)
            videoInfoObj.addProperty("type", "interview")
            interview.videoInfo = VideoInfo.createOrUpdate(videoInfoObj)

            val phoNoteId = postInfo.get("interview_philosophers_note_id")?.asString ?: ""
            // Cleared first, so an update does not add the related post again.
            interview.relatedContent.removeAll { true }
            // A missing key gives "", which is not "false", so a related post with an empty id is
            // still added; only the literal "false" skips it.
            if (phoNoteId != "false") {
                val post = Post(phoNoteId, "philosophers-notes")
                interview.relatedContent.add(post)

                // create the related-posts feed and add the post to it
                val mixedFeed = MixedFeed.createRelatedToPostFeed(interview.id)
                mixedFeed.posts.add(post)
                RealmStore.save(mixedFeed)
            }

            return interview
        }

        /**
         * An interview post as the API serves it (PostPayload): built fresh, as the other kinds'
         * payload paths are, with its video and its related notes, whose feed is saved.
         */
        fun createOrUpdate(payload: PostPayload<InterviewPayloadFields>): Interview {
            // No stored interview is looked up here, so relatedContent starts empty and needs no
            // clearing.
            val interview = Interview()
            interview.id = payload.id.toString()
            Post.store(interview.id, PostType.Interview)
            interview.date = payload.postDate
            interview.title = payload.title
            interview.shareURL = payload.url ?: ""
            // When fields is null, the interviewee, description and thumbnail stay empty, the
            // default VideoInfo is kept and no feed is saved.
            payload.fields?.let { fields ->
                interview.interviewee = fields.interviewee ?: ""
                interview.description = fields.previewDescription?.let { Clock.clean(it) } ?: ""
                interview.thumbnailURL = fields.videoThumbnail ?: ""
                interview.videoInfo = VideoInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", interview.id)
                    addProperty("post_type", PostType.Interview.rawValue)
                    addProperty("vimeo_id", fields.videoId ?: "")
                    addProperty("type", "interview")
                })
                // The feed is saved even when there are no related notes, and in that case it
                // holds no posts.
                val mixedFeed = MixedFeed.createRelatedToPostFeed(interview.id)
                fields.relatedPhilosophersnotes?.forEach { note ->
                    val post = Post(note.id.toString(), "philosophers-notes")
                    interview.relatedContent.add(post)
                    mixedFeed.posts.add(post)
                }
                RealmStore.save(mixedFeed)
            }
            return interview
        }
    }

}
