/*
 * Persists a content item in Realm and fills it from either of two server formats: a raw JSON
 * object with an "acf" block, or a typed PostPayload. While filling, it builds the video, audio
 * and meditation media records through their own createOrUpdate calls, links related posts and
 * saves a feed of them. Read-side properties combine the three media records into one download
 * progress, status, size and sync flag. They also look up the item's list memberships by composite
 * id and cache what they find.
 */
package me.optimize.data.model

import android.text.Html
import android.text.SpannableString
import com.google.gson.JsonObject
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import me.optimize.feed.model.MixedFeed
import app.mylist.MyListFilter
import app.content.payload.PlusOnePayloadFields
import app.content.payload.PostPayload
import app.realm.realmOf
import app.realm.RealmStore
import app.tracking.Clock
import app.tracking.SpanUtils

open class PlusOne : RealmObject(), MediaItem2 {

    /**
     * Each cache is filled only when a lookup finds a MyList. A null result is not stored, so the
     * query runs again on every access until a matching entry exists. Once found, the entry is
     * reused for the life of this object.
     */
    private var cachedSavedForLater: MyList? = null
    private var cachedFavorited: MyList? = null
    private var cachedCompleted: MyList? = null

    override val type: PostType get() = PostType.PlusOne

    /**
     * The JSON createOrUpdate queries by this field to decide whether to update a stored object or
     * map onto a fresh one.
     */
    @PrimaryKey
    final override var id: String
    var number: String
    final override var shareURL: String
    final override var date: Date
    final override var title: String
    final override var subtitle: String
    var content: String
    final override var thumbnailURL: String
    var worksheetURL: String
    var videoInfo: VideoInfo? = null
    var audioInfo: AudioInfo? = null
    var meditationAudioInfo: AudioInfo? = null
    /**
     * The declared default is false, but the init block below sets it to true.
     */
    var companyApproved: Boolean = false
    var relatedContent: RealmList<Post>? = null
    var isFree: Boolean = false

    /**
     * Gives every non-null field a value before any mapper runs. Each media field starts as an
     * empty info object, so it is non-null unless something later assigns null.
     */
    init {
        id = ""
        date = Date()
        title = ""
        subtitle = ""
        content = ""
        number = ""
        worksheetURL = ""
        shareURL = ""
        thumbnailURL = ""
        companyApproved = true
        videoInfo = VideoInfo()
        audioInfo = AudioInfo()
        meditationAudioInfo = AudioInfo()
    }

    /**
     * Rebuilt on every access. On API 24 and above, content is parsed with legacy HTML mode; older
     * versions use the single-argument form. The result is then post-processed in place by the two
     * SpanUtils calls.
     */
    val contentSpannableString: SpannableString get() {
        val string = SpannableString(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) // for 24 api and more
        } else {
            Html.fromHtml(content) // or for older api
        })
        SpanUtils.shrinkDoubleNewlines(string)
        SpanUtils.replaceUrlSpans(string)
        return string
    }

    fun hasWorksheetURL(): Boolean = worksheetURL.isNotEmpty()

    // Average download progress of the playable media, in percent
    override val downloadProgress: Int get() {
        // Only media whose canPlay is true add a value, so items that cannot play do not pull the
        // average down.
        var progresses: Array<Double> = arrayOf()
        videoInfo?.let {
            if (it.canPlay) {
                progresses += videoInfo!!.downloadProgress.toDouble()
            }
        }
        audioInfo?.let {
            if (it.canPlay) {
                progresses += audioInfo!!.downloadProgress.toDouble()
            }
        }
        meditationAudioInfo?.let {
            if (it.canPlay) {
                progresses += meditationAudioInfo!!.downloadProgress.toDouble()
            }
        }
        // For example, video at 50 and audio at 100 give 150 / (2 * 100) * 100 = 75. With no
        // playable media the division is 0.0 / 0, which is NaN, and NaN.toInt() yields 0.
        return (progresses.sum() / (progresses.size * 100) * 100).toInt()
    }

    override val downloadStatus: DownloadStatus get() {
        // Collects statuses in audio, video, meditation order, again only for playable media. The
        // list passed to reduce may be empty.
        var statuses: Array<DownloadStatus> = arrayOf()
        audioInfo?.let {
            if (it.canPlay) {
                statuses += audioInfo!!.downloadStatus
            }
        }
        videoInfo?.let {
            if (it.canPlay) {
                statuses += videoInfo!!.downloadStatus
            }
        }
        meditationAudioInfo?.let {
            if (it.canPlay) {
                statuses += meditationAudioInfo!!.downloadStatus
            }
        }
        return DownloadStatus.reduce(statuses)
    }

    override val fileSize: Long get() {
        // Unlike progress and status, this sums all three sizes whether or not the media can play.
        // A null info contributes 0.
        var size: Long = 0
        size += videoInfo?.fileSize ?: 0
        size += audioInfo?.fileSize ?: 0
        size += meditationAudioInfo?.fileSize ?: 0
        return size
    }

    /**
     * True as soon as any of the three media can play. Copying each property into a local val lets
     * the compiler smart-cast it after the null check.
     */
    override val canSync: Boolean
        get() {
            val videoInfo = videoInfo
            if (videoInfo != null && videoInfo.canPlay) {
                return true
            }
            val meditationAudioInfo = meditationAudioInfo
            if (meditationAudioInfo != null && meditationAudioInfo.canPlay) {
                return true
            }
            val audioInfo = audioInfo
            return if (audioInfo != null && audioInfo.canPlay) {
                true
            } else false

        }

    companion object {
        @JvmStatic
        fun createOrUpdate(json: JsonObject): PlusOne {
            // Accepts either "ID" or "id". If neither key is present, jsonId is null and asString
            // throws.
            val jsonId = json.get("ID") ?: json.get("id")
            val id = jsonId.asString
            // An existing stored object with the same id is updated in place; otherwise a new,
            // unmanaged PlusOne is filled.
            val results = RealmStore.query(PlusOne()) { equalTo("id", id) }
            return if (results.isEmpty()) {
                map(PlusOne(), json)
            } else {
                map(results.first(), json)
            }
        }

        /**
         * Writes every field from json into the given instance and returns it. Each listed acf key
         * is read with asString or asBoolean, so a missing key throws here.
         */
        private fun map(one: PlusOne, json: JsonObject): PlusOne {
            val acf = json.getAsJsonObject("acf")
            // The title arrives either as an object whose text is under "rendered", or as a plain
            // value.
            val titleJSON = if (json["title"] is JsonObject) {
                json.getAsJsonObject("title")["rendered"]
            } else {
                json["title"]
            }
            val idJSON = json["ID"] ?: json["id"]
            one.id = idJSON.asString
            one.title = Clock.clean(titleJSON.asString)
            one.subtitle = Clock.clean(acf["plus1_subtitle"].asString)
            one.content = acf["plus1_content"].asString
            one.worksheetURL = acf["plus1_workbook"].asString
            one.shareURL = json["link"].asString
            one.thumbnailURL = acf["plus1_video_thumbnail"].asString
            // The size parameter is appended only to a non-empty URL, so an absent thumbnail stays
            // empty.
            if (one.thumbnailURL.isNotEmpty()) {
                one.thumbnailURL += "?w=500"
            }
            one.isFree = acf["plus1_is_free"].asBoolean
            one.number = json["number"].asString
            // Each media payload carries post_id, post_type and type, which the info factories
            // receive alongside the source fields.
            val videoInfoPayload = JsonObject()
            videoInfoPayload.addProperty("post_id", one.id)
            videoInfoPayload.addProperty("post_type", PostType.PlusOne.rawValue)
            videoInfoPayload.addProperty("vimeo_id", acf["plus1_video_id"].asString)
            videoInfoPayload.addProperty("type", "plus_one")
            one.videoInfo = VideoInfo.createOrUpdate(videoInfoPayload)
            val audioInfoPayload = JsonObject()
            audioInfoPayload.addProperty("post_id", one.id)
            audioInfoPayload.addProperty("post_type", PostType.PlusOne.rawValue)
            audioInfoPayload.addProperty("title", one.title)
            audioInfoPayload.addProperty("subtitle", one.subtitle)
            audioInfoPayload.addProperty("author", "")
            audioInfoPayload.addProperty("thumbnail_url", one.thumbnailURL)
            audioInfoPayload.addProperty("type", "plus_one")
            audioInfoPayload.addProperty("source_url", acf["plus1_class_mp3"].asString)
            val meditationAudioInfoPayload = JsonObject()
            meditationAudioInfoPayload.addProperty("post_id", one.id)
            meditationAudioInfoPayload.addProperty("post_type", PostType.PlusOne.rawValue)
            meditationAudioInfoPayload.addProperty("title", one.title)
            meditationAudioInfoPayload.addProperty("subtitle", one.subtitle)
            meditationAudioInfoPayload.addProperty("author", "")
            // Only the meditation record gets an empty thumbnail; the main audio record reuses the
            // item's thumbnail.
            meditationAudioInfoPayload.addProperty("thumbnail_url", "")
            meditationAudioInfoPayload.addProperty("type", "plus_one_meditation")
            meditationAudioInfoPayload.addProperty("source_url", acf["plus1_meditation"].asString)
            // Both audio payloads are built first, then turned into records here.
            one.audioInfo = AudioInfo.createOrUpdate(audioInfoPayload)
            one.meditationAudioInfo = AudioInfo.createOrUpdate(meditationAudioInfoPayload)

            val relatedFeed = MixedFeed.createRelatedToPostFeed(one.id)
            // The related list is replaced on each mapping, so related posts from an earlier
            // mapping are dropped.
            one.relatedContent = RealmList()
            val pnJSON = acf["plus1_associated_pn"].asString
            // The literal string "false" means no associated post; any other value is used as the
            // related post's id.
            if (pnJSON != "false") {
                val pn = Post(pnJSON, "philosophers-notes")
                one.relatedContent?.add(pn)
                relatedFeed.posts.add(pn)
            }
            val masterJSON = acf["plus1_associated_master"].asString
            if (masterJSON != "false") {
                val master = Post(masterJSON, "master-class")
                one.relatedContent?.add(master)
                relatedFeed.posts.add(master)
            }
            // The crb_ key takes precedence, then the plus1_ key, then false. A missing key yields
            // null and falls through to the next option.
            one.companyApproved = acf["crb_accenture_approved"]?.asBoolean
                    ?: (acf["plus1_accenture_approved"]?.asBoolean
                            ?: false)

            // Only the related feed is saved here; the PlusOne is returned for the caller to
            // handle.
            RealmStore.save(relatedFeed)

            return one
        }

        /**
         * Always starts from a new PlusOne rather than querying for an existing one. If fields is
         * null, only id, date, title and shareURL are set, the init defaults remain, and no
         * related feed is saved.
         */
        fun createOrUpdate(payload: PostPayload<PlusOnePayloadFields>): PlusOne {
            val one = PlusOne()
            one.id = payload.id.toString()
            // Registers the id under the PlusOne type before the rest of the fields are filled.
            Post.store(one.id, PostType.PlusOne)
            one.date = payload.postDate
            one.title = payload.title
            one.shareURL = payload.url ?: ""
            payload.fields?.let { fields ->
                one.number = payload.id.toString()
                one.subtitle = fields.subtitle
                one.content = fields.copywriting ?: ""
                one.thumbnailURL = fields.videoThumbnail
                one.worksheetURL = fields.workbook ?: ""
                one.isFree = fields.isFree ?: false
                val videoInfoPayload = JsonObject()
                videoInfoPayload.addProperty("post_id", one.id)
                videoInfoPayload.addProperty("post_type", PostType.PlusOne.rawValue)
                videoInfoPayload.addProperty("vimeo_id", fields.videoId)
                videoInfoPayload.addProperty("type", "plus_one")
                one.videoInfo = VideoInfo.createOrUpdate(videoInfoPayload)
                // When mp3 is null, audioInfo keeps the empty default from init. The meditation
                // branch below works the same way.
                if (fields.mp3 != null) {
                    val audioInfoPayload = JsonObject()
                    audioInfoPayload.addProperty("post_id", one.id)
                    audioInfoPayload.addProperty("post_type", PostType.PlusOne.rawValue)
                    audioInfoPayload.addProperty("title", one.title)
                    audioInfoPayload.addProperty("subtitle", one.subtitle)
                    audioInfoPayload.addProperty("author", "")
                    audioInfoPayload.addProperty("thumbnail_url", one.thumbnailURL)
                    audioInfoPayload.addProperty("type", "plus_one")
                    audioInfoPayload.addProperty("source_url", fields.mp3)
                    one.audioInfo = AudioInfo.createOrUpdate(audioInfoPayload)
                }
                if (fields.meditationMp3 != null) {
                    val meditationAudioInfoPayload = JsonObject()
                    meditationAudioInfoPayload.addProperty("post_id", one.id)
                    meditationAudioInfoPayload.addProperty("post_type", PostType.PlusOne.rawValue)
                    meditationAudioInfoPayload.addProperty("title", one.title)
                    meditationAudioInfoPayload.addProperty("subtitle", one.subtitle)
                    meditationAudioInfoPayload.addProperty("author", "")
                    meditationAudioInfoPayload.addProperty("thumbnail_url", "")
                    meditationAudioInfoPayload.addProperty("type", "plus_one_meditation")
                    meditationAudioInfoPayload.addProperty("source_url", fields.meditationMp3)
                    one.meditationAudioInfo = AudioInfo.createOrUpdate(meditationAudioInfoPayload)
                }
                val relatedFeed = MixedFeed.createRelatedToPostFeed(one.id)
                one.relatedContent = RealmList()
                // A null list adds nothing; otherwise each related id becomes a philosophers-notes
                // Post in both the item's list and the feed.
                fields.relatedPhilosophersnote?.forEach { relatedPost ->
                    val pn = Post(relatedPost.id.toString(), "philosophers-notes")
                    one.relatedContent?.add(pn)
                    relatedFeed.posts.add(pn)
                }
                // Related classes are added after the notes, so notes come first in both lists.
                fields.related101Class?.forEach { relatedPost ->
                    val classPost = Post(relatedPost.id.toString(), "master-class")
                    one.relatedContent?.add(classPost)
                    relatedFeed.posts.add(classPost)
                }
                RealmStore.save(relatedFeed)
            }
            return one
        }
    }

    /**
     * Uses the object's own Realm when it is managed, otherwise one from realmOf. The query
     * matches the composite id against MyList's primary-key field, whose name is read from the
     * schema.
     */
    override val savedForLater: MyList? get() {
        if (cachedSavedForLater == null) {
            val realm = realm ?: realmOf(this)
            val id = MyList.compositeId(id, MyListFilter.Save)
            cachedSavedForLater = realm.where(MyList::class.java)
                    .equalTo(realm.schema.get(MyList::class.java.simpleName)!!.primaryKey, id)
                    .findFirst()
        }
        return cachedSavedForLater
    }

    /**
     * Same lookup and caching as savedForLater, using the Favorite filter in the composite id.
     */
    override val favorited: MyList? get() {
        if (cachedFavorited == null) {
            val realm = realm ?: realmOf(this)
            val id = MyList.compositeId(id, MyListFilter.Favorite)
            cachedFavorited = realm.where(MyList::class.java)
                    .equalTo(realm.schema.get(MyList::class.java.simpleName)!!.primaryKey, id)
                    .findFirst()
        }
        return cachedFavorited
    }

    /**
     * Same lookup and caching as savedForLater, using the Complete filter in the composite id.
     */
    override val completed: MyList? get() {
        if (cachedCompleted == null) {
            val realm = realm ?: realmOf(this)
            val id = MyList.compositeId(id, MyListFilter.Complete)
            cachedCompleted = realm.where(MyList::class.java)
                    .equalTo(realm.schema.get(MyList::class.java.simpleName)!!.primaryKey, id)
                    .findFirst()
        }
        return cachedCompleted
    }
}
