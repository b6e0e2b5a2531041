/*
 * Stores one master class as a Realm record and fills it from either a raw JSON post or a typed
 * post payload. Its getters then combine the play and download state of its child video, audio and
 * PDF records. createOrUpdate(JsonObject) reuses any stored record with the same id and passes it
 * to map, which overwrites the scalar fields, rebuilds each child through that child's own
 * createOrUpdate, and replaces the related notes and their feed. createOrUpdate(payload) always
 * starts from a new instance and registers the id through Post.store first. completed, favorited
 * and savedForLater look up MyList lazily and keep what they find in fields that are not
 * persisted.
 */
package me.optimize.data.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import app.content.payload.MasterClassPayloadFields
import app.content.payload.PostPayload
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import app.mylist.MyListFilter
import me.optimize.feed.model.MixedFeed
import app.realm.realmOf
import app.realm.RealmStore
import app.tracking.Clock
import java.util.Date

/**
 * Every child reference starts as a fresh empty instance rather than null, so a record that was
 * never mapped can still answer the status, progress and size getters.
 */
open class MasterClass : RealmObject(), MediaItem2 {

    /**
     * createOrUpdate(JsonObject) queries on this key to decide whether to update a stored record
     * or fill a new one.
     */
    @PrimaryKey
    override var id: String = ""
    @Required
    override var date: Date = Date()
    override var title: String = ""
    var tagLine: String = ""
    var description: String = ""
    @Required
    override var shareURL: String = ""
    override var thumbnailURL: String = ""
    /**
     * map sets this to false when neither approval key is present, so the default of true only
     * survives on the payload path, which never assigns it.
     */
    var companyApproved: Boolean = true

    /**
     * map replaces every one of these children. The payload path replaces a child only when its
     * source field is non-null, so any others keep these empty defaults.
     */
    var videoInfo: VideoInfo? = VideoInfo()
    var teaserVideoInfo: VideoInfo? = VideoInfo()
    var audioInfo: AudioInfo? = AudioInfo()
    var meditationAudioInfo: AudioInfo? = AudioInfo()
    var affirmationsAudioInfo: AudioInfo? = AudioInfo()

    var briansNotes: PdfInfo? = PdfInfo()
    var poster: PdfInfo? = PdfInfo()
    var workbook: PdfInfo? = PdfInfo()

    /**
     * Each title belongs to the bonus item declared just after it. bonusThree has no title field
     * here because its title goes into its audio record instead.
     */
    var bonusOneTitle: String = ""
    var bonusOne: PdfInfo? = PdfInfo()
    var bonusTwoTitle: String = ""
    var bonusTwo: VideoInfo? = VideoInfo()
    var bonusThree: AudioInfo? = AudioInfo()

    /**
     * map clears and refills this list from the "mc_pnotes" array.
     */
    var relatedContent: RealmList<Post> = RealmList()

    companion object {

        @JvmStatic
        fun createOrUpdate(json: JsonObject): MasterClass {
            // The key may be spelled "ID" or "id", and "ID" is checked first. One of the two must
            // be present.
            val id = (json.get("ID") ?: json["id"]).asString
            val results = RealmStore.query(MasterClass()) { equalTo("id", id) }
            // Passing the stored record to map lets a repeated sync update it in place instead of
            // creating a second object with the same key.
            return if (results.isEmpty()) {
                map(MasterClass(), json)
            } else map(results.first(), json)
        }

        // Expects an "acf" object, and every acf key read with asString must be present: the
        // tagline, description, poster image, each media and PDF source, and the asset titles.
        // Only the approval keys and "mc_pnotes" are optional.
        fun map(masterClass: MasterClass, json: JsonObject): MasterClass {
            val acf: JsonObject = json.getAsJsonObject("acf")
            // The title arrives either as an object whose text sits under "rendered", or directly
            // as a value.
            val title: JsonElement = if (json["title"] is JsonObject) {
                (json.getAsJsonObject("title"))["rendered"]
            } else {
                json["title"]
            }
            masterClass.apply {
                id = (json["ID"] ?: json["id"]).asString
                // Inside apply the local JsonElement named title shadows the property, which is
                // why the property is reached through this here and through masterClass in the
                // blocks below.
                this.title = Clock.clean(title.asString)
                tagLine = Clock.clean(acf["mc_tagline"].asString)
                description = Clock.clean(acf["mc_description"].asString)
                thumbnailURL = acf["mc_video_poster"].asString
                // Ask the image server for a 500px wide thumbnail
                if (thumbnailURL.isNotEmpty()) thumbnailURL = "$thumbnailURL?w=500"
                shareURL = json["link"].asString

                // Each child is built from a throwaway JsonObject that holds the parent post_id
                // and a type string. The type string tells apart the children that share one post
                // id, such as "master_class" and "master_class_teaser".
                videoInfo = VideoInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("post_type", PostType.MasterClass.rawValue)
                    addProperty("vimeo_id", acf["mc_full_video"].asString)
                    addProperty("type", "master_class")
                })
                teaserVideoInfo = VideoInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("post_type", PostType.MasterClass.rawValue)
                    addProperty("vimeo_id", acf["mc_teaser_video"].asString)
                    addProperty("type", "master_class_teaser")
                })
                // The audio children copy masterClass.title, tagLine and thumbnailURL. Those
                // fields must therefore be assigned above before these blocks run, or the audio
                // records would get stale or empty values.
                audioInfo = AudioInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("post_type", PostType.MasterClass.rawValue)
                    addProperty("title", masterClass.title)
                    addProperty("subtitle", tagLine)
                    addProperty("author", "")
                    addProperty("thumbnail_url", masterClass.thumbnailURL)
                    addProperty("type", "master_class")
                    addProperty("source_url", acf["mc_mp3"].asString)
                })
                meditationAudioInfo = AudioInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("post_type", PostType.MasterClass.rawValue)
                    addProperty("title", masterClass.title)
                    addProperty("subtitle", tagLine)
                    addProperty("author", "")
                    addProperty("thumbnail_url", masterClass.thumbnailURL)
                    addProperty("type", "master_class_meditation")
                    addProperty("source_url", acf["mc_meditation"].asString)
                })
                affirmationsAudioInfo = AudioInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("post_type", PostType.MasterClass.rawValue)
                    addProperty("title", masterClass.title)
                    addProperty("subtitle", tagLine)
                    addProperty("author", "")
                    addProperty("thumbnail_url", masterClass.thumbnailURL)
                    addProperty("type", "master_class_affirmations")
                    addProperty("source_url", acf["mc_affirmation"].asString)
                })
                // The PDF children are given no post_type, unlike the video and audio children.
                briansNotes = PdfInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("title", masterClass.title)
                    addProperty("source_url", acf["mc_hosts_notes"].asString)
                    addProperty("type", "master_class_hosts_notes")
                })
                poster = PdfInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("title", masterClass.title)
                    addProperty("source_url", acf["mc_poster"].asString)
                    addProperty("type", "master_class_poster")
                })
                workbook = PdfInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("title", masterClass.title)
                    addProperty("source_url", acf["mc_wrkbk"].asString)
                    addProperty("type", "master_class_workbook")
                })
                bonusOne = PdfInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("title", masterClass.title)
                    addProperty("source_url", acf["mc_asset1"].asString)
                    addProperty("type", "master_class_bonus_one")
                })
                bonusOneTitle = acf["mc_asset1_title"].asString
                bonusTwo = VideoInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("post_type", PostType.MasterClass.rawValue)
                    addProperty("vimeo_id", acf["mc_asset2"].asString)
                    addProperty("type", "master_class_bonus_two")
                })
                bonusTwoTitle = acf["mc_asset2_title"].asString
                bonusThree = AudioInfo.createOrUpdate(JsonObject().apply {
                    addProperty("post_id", id)
                    addProperty("post_type", PostType.MasterClass.rawValue)
                    // The third bonus uses its own asset title, while the other audio children
                    // reuse the class title.
                    addProperty("title", acf["mc_asset3_title"].asString)
                    addProperty("subtitle", tagLine)
                    addProperty("author", "")
                    addProperty("thumbnail_url", masterClass.thumbnailURL)
                    addProperty("type", "master_class_bonus_three")
                    addProperty("source_url", acf["mc_asset3"].asString)
                })
                // The first approval key present wins. If both are missing the result is false.
                companyApproved = acf["crb_accenture_approved"]?.asBoolean
                        ?: acf["mc_accenture_approved"]?.asBoolean
                        ?: false
                // Clearing first stops a repeated mapping of the same record from appending
                // duplicate related posts.
                relatedContent.removeAll { true }
                if (acf.has("mc_pnotes")) {
                    val pnotes: JsonElement? = acf["mc_pnotes"]
                    // A null or primitive value (for example false or an empty string) means no
                    // notes. In that case relatedContent stays empty and no feed is saved.
                    if (pnotes != null && !pnotes.isJsonNull && !pnotes.isJsonPrimitive) {
                        // The feed tied to this post id receives the same Post objects that are
                        // added to relatedContent, so both lists list the same notes.
                        val feed = MixedFeed.createRelatedToPostFeed(id)
                        var count = 0
                        // Only the first five notes are linked
                        for (note in acf["mc_pnotes"].asJsonArray) {
                            count++
                            val noteId = note.asJsonObject["ID"].asString
                            val post = Post(noteId, "philosophers-notes")
                            relatedContent.add(post)
                            feed.posts.add(post)
                            // count rises before this check, so the loop stops right after the
                            // fifth note. An array of 8 notes links notes 1–5.
                            if (count == 5) break
                        }
                        // Only the feed is saved here. The master class itself is returned to the
                        // caller as it stands.
                        RealmStore.save(feed)
                    }
                }
            }
            return masterClass
        }

        // Unlike the JSON path, this never looks up a stored record. It builds a new MasterClass
        // and calls Post.store for the id and type before any field is filled.
        fun createOrUpdate(payload: PostPayload<MasterClassPayloadFields>): MasterClass {
            val mc = MasterClass()
            // The payload id is converted to its string form so it matches the String primary key.
            mc.id = payload.id.toString()
            Post.store(mc.id, PostType.MasterClass)
            mc.apply {
                title = payload.title
                date = payload.postDate
                // A missing URL becomes an empty string, because shareURL is @Required and cannot
                // hold null.
                shareURL = payload.url ?: ""
                // When fields is null, only id, title, date and shareURL are set, and every child
                // keeps its empty default.
                payload.fields?.let {
                    tagLine = it.subtitle
                    // A missing preview description becomes an empty string. A present one is
                    // passed through Clock.clean first.
                    description = it.previewDescription?.let { Clock.clean(it) } ?: ""
                    thumbnailURL = it.videoThumbnail

                    // The main video and the teaser are always rebuilt from the payload, even when
                    // their ids are null. The audio and PDF children further down are built only
                    // when their source is non-null.
                    videoInfo = VideoInfo.createOrUpdate(JsonObject().apply {
                        addProperty("post_id", id)
                        addProperty("post_type", PostType.MasterClass.rawValue)
                        addProperty("vimeo_id", it.videoId)
                        addProperty("type", "master_class")
                    })
                    teaserVideoInfo = VideoInfo.createOrUpdate(JsonObject().apply {
                        addProperty("post_id", id)
                        addProperty("post_type", PostType.MasterClass.rawValue)
                        addProperty("vimeo_id", it.nonMemberVideoId)
                        addProperty("type", "master_class_teaser")
                    })
                    it.mp3?.also { mp3 ->
                        audioInfo = AudioInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("post_type", PostType.MasterClass.rawValue)
                            // No local variable shadows the properties in this path, so title,
                            // tagLine and thumbnailURL here are the values set on mc just above.
                            addProperty("title", title)
                            addProperty("subtitle", tagLine)
                            addProperty("author", "")
                            addProperty("thumbnail_url", thumbnailURL)
                            addProperty("type", "master_class")
                            addProperty("source_url", mp3)
                        })
                    }
                    it.meditationMp3?.also { mp3 ->
                        meditationAudioInfo = AudioInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("post_type", PostType.MasterClass.rawValue)
                            addProperty("title", title)
                            addProperty("subtitle", tagLine)
                            addProperty("author", "")
                            addProperty("thumbnail_url", thumbnailURL)
                            addProperty("type", "master_class_meditation")
                            addProperty("source_url", mp3)
                        })
                    }
                    it.affirmationsMp3?.also { mp3 ->
                        affirmationsAudioInfo = AudioInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("post_type", PostType.MasterClass.rawValue)
                            addProperty("title", title)
                            addProperty("subtitle", tagLine)
                            addProperty("author", "")
                            addProperty("thumbnail_url", thumbnailURL)
                            addProperty("type", "master_class_affirmations")
                            addProperty("source_url", mp3)
                        })
                    }
                    it.briansNote?.also { note ->
                        briansNotes = PdfInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("title", title)
                            addProperty("source_url", note)
                            addProperty("type", "master_class_hosts_notes")
                        })
                    }
                    it.poster?.also { poster ->
                        this@apply.poster = PdfInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("title", title)
                            addProperty("source_url", poster)
                            addProperty("type", "master_class_poster")
                        })
                    }
                    it.workbook?.also { workbook ->
                        this@apply.workbook = PdfInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("title", title)
                            addProperty("source_url", workbook)
                            addProperty("type", "master_class_workbook")
                        })
                    }
                    // Only the first element of each additional-asset list is used, and an empty
                    // list leaves that bonus unchanged. The element must be an object with "url"
                    // and "title"; the video asset needs "videoId" instead of "url".
                    it.class101AdditionalAsset1?.firstOrNull()?.also { asset1 ->
                        bonusOne = PdfInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("title", title)
                            addProperty("source_url", asset1.asJsonObject["url"].asString)
                            addProperty("type", "master_class_bonus_one")
                        })
                        bonusOneTitle = asset1.asJsonObject["title"].asString
                    }
                    it.class101AdditionalAsset2?.firstOrNull()?.also { asset2 ->
                        bonusTwo = VideoInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("post_type", PostType.MasterClass.rawValue)
                            addProperty("vimeo_id", asset2.asJsonObject["videoId"].asString)
                            addProperty("type", "master_class_bonus_two")
                        })
                        bonusTwoTitle = asset2.asJsonObject["title"].asString
                    }
                    it.class101AdditionalAsset3?.firstOrNull()?.also { asset3 ->
                        bonusThree = AudioInfo.createOrUpdate(JsonObject().apply {
                            addProperty("post_id", id)
                            addProperty("post_type", PostType.MasterClass.rawValue)
                            addProperty("title", asset3.asJsonObject["title"].asString)
                            addProperty("subtitle", tagLine)
                            addProperty("author", "")
                            addProperty("thumbnail_url", thumbnailURL)
                            addProperty("type", "master_class_bonus_three")
                            addProperty("source_url", asset3.asJsonObject["url"].asString)
                        })
                    }
                }
            }
            return mc
        }
    }

    override val subtitle: String
        get() {
            return tagLine
        }
    override val type: PostType
        get() = PostType.MasterClass
    /**
     * Gathers the status of each child that can play or be downloaded, then lets
     * DownloadStatus.reduce combine them. The teaser, poster and workbook are never included, and
     * with no usable child reduce gets an empty array.
     */
    override val downloadStatus: DownloadStatus
        get() {
            var results = arrayOf<DownloadStatus>()
            if (audioInfo?.canPlay == true) results = results + audioInfo!!.downloadStatus
            if (videoInfo?.canPlay == true) results = results + videoInfo!!.downloadStatus
            if (meditationAudioInfo?.canPlay == true) results = results + meditationAudioInfo!!.downloadStatus
            if (affirmationsAudioInfo?.canPlay == true) results = results + affirmationsAudioInfo!!.downloadStatus
            if (briansNotes?.canDownload == true) results = results + briansNotes!!.downloadStatus
            if (bonusOne?.canDownload == true) results = results + bonusOne!!.downloadStatus
            if (bonusTwo?.canPlay == true) results = results + bonusTwo!!.downloadStatus
            if (bonusThree?.canPlay == true) results = results + bonusThree!!.downloadStatus
            return DownloadStatus.reduce(results)
        }

    /**
     * True as soon as any of the same eight children that downloadStatus checks can play or be
     * downloaded.
     */
    override val canSync: Boolean
        get() = videoInfo?.canPlay == true || audioInfo?.canPlay == true || meditationAudioInfo?.canPlay == true || affirmationsAudioInfo?.canPlay == true || briansNotes?.canDownload == true || bonusOne?.canDownload == true || bonusTwo?.canPlay == true || bonusThree?.canPlay == true

    @Ignore
    private var cachedCompleted: MyList? = null
    override val completed: MyList?
        get() {
            if (cachedCompleted == null) {
                // Uses the Realm that manages this object, or falls back to realmOf(this) for an
                // object that is not managed.
                val realm = realm ?: realmOf(this)
                val compositeId = MyList.compositeId(id, MyListFilter.Complete)
                // Matches on the primary-key field that the Realm schema reports for MyList, using
                // the id combined with the Complete filter.
                cachedCompleted = realm.where(MyList::class.java).equalTo(realm.schema[MyList::class.java.simpleName]!!.primaryKey, compositeId).findFirst()
            }
            return cachedCompleted
        }

    @Ignore
    private var cachedFavorited: MyList? = null
    override val favorited: MyList?
        get() {
            if (cachedFavorited == null) {
                val realm = realm ?: realmOf(this)
                val compositeId = MyList.compositeId(id, MyListFilter.Favorite)
                cachedFavorited = realm.where(MyList::class.java).equalTo(realm.schema[MyList::class.java.simpleName]!!.primaryKey, compositeId).findFirst()
            }
            return cachedFavorited
        }

    /**
     * Counts only the extras: the host-notes PDF, the meditation and affirmations audio, and the
     * three bonuses. The main video and audio do not count here.
     */
    val hasMoreGoodies: Boolean
        get() {
            return briansNotes?.canDownload == true || meditationAudioInfo?.canPlay == true || affirmationsAudioInfo?.canPlay == true || bonusOne?.canDownload == true || bonusTwo?.canPlay == true || bonusThree?.canPlay == true
        }

    @Ignore
    private var cachedSavedForLater: MyList? = null
    /**
     * Same lazy lookup as completed and favorited, but with the Save filter.
     */
    override val savedForLater: MyList?
        get() {
            if (cachedSavedForLater == null) {
                val realm = realm ?: realmOf(this)
                val compositeId = MyList.compositeId(id, MyListFilter.Save)
                cachedSavedForLater = realm.where(MyList::class.java).equalTo(realm.schema[MyList::class.java.simpleName]!!.primaryKey, compositeId).findFirst()
            }
            return cachedSavedForLater
        }
    /**
     * Sums only the main video and the three main audio children. PDFs and bonus items add
     * nothing, and a null child adds zero.
     */
    override val fileSize: Long
        get() {
            var fileSize: Long = 0
            if (videoInfo != null) {
                fileSize += videoInfo!!.fileSize
            }
            if (audioInfo != null) {
                fileSize += audioInfo!!.fileSize
            }
            if (meditationAudioInfo != null) {
                fileSize += meditationAudioInfo!!.fileSize
            }
            if (affirmationsAudioInfo != null) {
                fileSize += affirmationsAudioInfo!!.fileSize
            }
            return fileSize
        }
    /**
     * Takes the mean of the progress values from the same children that downloadStatus uses, on a
     * 0–100 scale.
     */
    override val downloadProgress: Int
        get() {
            var results = arrayOf<Double>()
            if (audioInfo?.canPlay == true) results = results + audioInfo!!.downloadProgress.toDouble()
            if (videoInfo?.canPlay == true) results = results + videoInfo!!.downloadProgress.toDouble()
            if (meditationAudioInfo?.canPlay == true) results = results + meditationAudioInfo!!.downloadProgress.toDouble()
            if (affirmationsAudioInfo?.canPlay == true) results = results + affirmationsAudioInfo!!.downloadProgress.toDouble()
            if (briansNotes?.canDownload == true) results = results + briansNotes!!.downloadProgress.toDouble()
            if (bonusOne?.canDownload == true) results = results + bonusOne!!.downloadProgress.toDouble()
            if (bonusTwo?.canPlay == true) results = results + bonusTwo!!.downloadProgress.toDouble()
            if (bonusThree?.canPlay == true) results = results + bonusThree!!.downloadProgress.toDouble()
            // With two children at 40 and 80, the sum 120 divided by 200 gives 0.6, times 100
            // gives 60. With no usable children the division is 0/0, which is NaN, and toInt turns
            // NaN into 0.
            return (results.sum() / (results.size * 100) * 100).toInt()
        }
}
