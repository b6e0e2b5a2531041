/*
 * Holds one coaching or module session as a Realm object, filled either from raw JSON through map
 * or from a typed payload through the payload overload of createOrUpdate. Computed properties work
 * out sync eligibility, total file size, combined download status and average progress from the
 * attached audio, video and Q&A video infos, counting only media whose canPlay is true. The
 * favorited, completed and saved-for-later entries are looked up on demand and kept in
 * non-persisted fields. Mapping first sets the id, title, dates and link, then branches on post
 * type. Title, subtitle and video thumbnail must be set before the audio record and asset defaults
 * are built, because those values are copied into them. Each related-post list is also mirrored
 * into a MixedFeed that is saved through RealmStore.
 */
package me.optimize.data.model

import com.google.gson.JsonObject

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

import app.content.payload.PostPayload
import app.content.payload.RelatedContentPayload
import app.content.payload.SessionPayload
import app.mylist.MyListFilter
import app.tracking.Clock
import app.tracking.getJsonObject
import app.realm.realmOf
import app.realm.RealmStore
import me.optimize.feed.model.MixedFeed

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class ModuleSession : RealmObject, MediaPost {

    /**
     * The id is the lookup key that createOrUpdate(json) queries with equalTo("id", id); mapping
     * JSON with an existing id updates that row rather than adding another.
     */
    @PrimaryKey
    final override var id: String
    /**
     * Stored as the raw string so Realm can persist and query it (see postTypeRawValueField); the
     * type getter turns it back into a PostType.
     */
    var postTypeRawValue: String
    var slug: String
    final override var date: Date
    var modifiedDate: Date
    final override var title: String
    final override var subtitle: String
    final override var description: String
    final override var shareURL: String
    var number: Int = 0
    final override var sessionDate: Date
    final override var sessionTime: Date
    final override var videoThumbnailURL: String
    final override var videoInfo: VideoInfo?
    final override var qaVideoThumbnailURL: String
    final override var qaVideoInfo: VideoInfo?
    final override var audioInfo: AudioInfo?
    final override var assets: RealmList<AssetInfo>
    /**
     * These four flags are only set by the non-LiveCoaching branch of map, and each falls back to
     * false when its acf key is absent.
     */
    override var isUpcoming: Boolean = false
    override var isComingSoon: Boolean = false
    override var isLive: Boolean = false
    override var isFree: Boolean = false

    /**
     * Exposes this object as a RealmObject to code that only sees the MediaPost side.
     */
    override val realmObject: RealmObject get() = this

    /**
     * Throws IllegalArgumentException whenever PostType.fromString returns null for the stored raw
     * value.
     */
    override val type: PostType
        get() = PostType.fromString(this.postTypeRawValue)
            ?: throw IllegalArgumentException("PostType $postTypeRawValue isn't valid")

    /**
     * The list thumbnail is the video thumbnail, which map may already have given a "?w=500"
     * suffix.
     */
    override val thumbnailURL get() = this.videoThumbnailURL

    // My-list entries, looked up once by their composite primary key
    @Ignore
    private var cachedFavorited: MyList? = null

    @Ignore
    private var cachedCompleted: MyList? = null

    @Ignore
    private var cachedSavedForLater: MyList? = null

    /**
     * A lookup that finds nothing leaves the cache null, so the query runs again on the next
     * access until an entry exists.
     */
    override val favorited: MyList?
        get() {
            if (cachedFavorited == null) {
                // Uses the Realm this object is managed by; for an unmanaged instance it falls
                // back to realmOf(this).
                val realm = realm ?: realmOf(this)

                // The key combines this session's id with the Favorite filter, so one session can
                // have separate MyList rows per filter.
                val favoritedPrimaryKey =
                    MyList.compositeId(this.id, MyListFilter.Favorite)
                val query = realm.where(MyList::class.java)
                // The primary key field name is read from the schema instead of being written out;
                // the !! throws if MyList is missing from the schema.
                val primaryKeyFieldName =
                    realm.schema.get(MyList::class.java.simpleName)!!.primaryKey
                cachedFavorited = query.equalTo(primaryKeyFieldName, favoritedPrimaryKey).findFirst()
            }
            return cachedFavorited
        }

    /**
     * Same lazy lookup as favorited, keyed with the Complete filter.
     */
    override val completed: MyList?
        get() {
            if (cachedCompleted == null) {
                val realm = realm ?: realmOf(this)

                val completedPrimaryKey = MyList.compositeId(this.id, MyListFilter.Complete)
                val query = realm.where(MyList::class.java)
                val primaryKeyFieldName =
                    realm.schema.get(MyList::class.java.simpleName)!!.primaryKey
                cachedCompleted = query.equalTo(primaryKeyFieldName, completedPrimaryKey).findFirst()
            }
            return cachedCompleted
        }

    /**
     * Same lazy lookup as favorited, keyed with the Save filter.
     */
    override val savedForLater: MyList?
        get() {
            if (cachedSavedForLater == null) {
                val realm = realm ?: realmOf(this)

                val savedForLaterPrimaryKey = MyList.compositeId(this.id, MyListFilter.Save)
                val query = realm.where(MyList::class.java)
                val primaryKeyFieldName =
                    realm.schema.get(MyList::class.java.simpleName)!!.primaryKey
                cachedSavedForLater = query.equalTo(primaryKeyFieldName, savedForLaterPrimaryKey).findFirst()
            }
            return cachedSavedForLater
        }

    /**
     * Requires the session not to be upcoming and either the main video or the audio to be
     * playable; the Q&A video is not considered here.
     */
    override val canSync: Boolean
        get()= this.isUpcoming == false && (this.videoInfo?.canPlay == true ||
                        this.audioInfo?.canPlay == true)

    /**
     * Missing infos count as zero bytes, so with video 300 and audio 100 and no Q&A video the
     * total is 400.
     */
    override val fileSize: Long
        get() = (this.videoInfo?.fileSize ?: 0L) +
                (this.qaVideoInfo?.fileSize ?: 0L) +
                (this.audioInfo?.fileSize ?: 0L)

    /**
     * Only playable media contribute a status; the collected statuses are combined by
     * DownloadStatus.reduce.
     */
    override val downloadStatus: DownloadStatus get() {
        // Filled in the order audio, video, Q&A video.
        var status = emptyArray<DownloadStatus>()

        if (this.audioInfo?.canPlay == true) {
            status += this.audioInfo!!.downloadStatus
        }
        if (this.videoInfo?.canPlay == true) {
            status += this.videoInfo!!.downloadStatus
        }
        if (this.qaVideoInfo?.canPlay == true) {
            status += this.qaVideoInfo!!.downloadStatus
        }

        return DownloadStatus.reduce(status)
    }

    // Average progress over the playable media
    override val downloadProgress: Int get() {
        // Only media whose canPlay is true add a value, in the same order as downloadStatus.
        var progress = emptyArray<Double>()

        if (this.audioInfo?.canPlay == true) {
            progress += this.audioInfo!!.downloadProgress.toDouble()
        }
        if (this.videoInfo?.canPlay == true) {
            progress += this.videoInfo!!.downloadProgress.toDouble()
        }
        if (this.qaVideoInfo?.canPlay == true) {
            progress += this.qaVideoInfo!!.downloadProgress.toDouble()
        }

        // Dividing by size times 100 and multiplying by 100 gives the mean, e.g. audio 50 and
        // video 100 give 150 / 200 * 100 = 75. With no playable media the sum 0 over size 0 gives
        // NaN, which toInt turns into 0.
        return (progress.sum() / (progress.size * 100) * 100).toInt()
    }

    // Related Feeds
    final override var relatedPhilosophersNotes: RealmList<Post>

    /**
     * Filled by map from the acf lists or by storeRelated from the payload; the same Post objects
     * are also added to the matching MixedFeed.
     */
    final override var relatedPlusOnes: RealmList<Post>
    final override var relatedMasterClasses: RealmList<Post>

    /**
     * Feed ids are this id plus a fixed suffix, e.g. id "42" gives "42-PhilosophersNotes", so each
     * session owns its own three related feeds.
     */
    override val relatedPhilosophersNotesFeedId: String
        get() = "${this.id}-PhilosophersNotes"

    override val relatedPlusOnesFeedId: String
        get() = "${this.id}-PlusOnes"

    override val relatedMasterClassesFeedId: String
        get() = "${this.id}-MasterClasses"

    /**
     * Realm needs a no-argument constructor; it sets every non-null field to an empty string, the
     * current time or a fresh empty container so nothing is left uninitialised.
     */
    constructor() : super() {
        this.id = ""
        this.postTypeRawValue = ""
        this.slug = ""
        this.date = Date()
        this.modifiedDate = Date()
        this.title = ""
        this.subtitle = ""
        this.description = ""
        this.shareURL = ""
        this.sessionDate = Date()
        this.sessionTime = Date()
        this.videoThumbnailURL = ""
        // The media infos start as fresh empty objects rather than null, so the null-safe checks
        // in the computed properties see them until mapping replaces them.
        this.videoInfo = VideoInfo()
        this.qaVideoThumbnailURL = ""
        this.qaVideoInfo = VideoInfo()
        this.audioInfo = AudioInfo()
        this.assets = RealmList()
        this.relatedPhilosophersNotes = RealmList()
        this.relatedPlusOnes = RealmList()
        this.relatedMasterClasses = RealmList()
    }

    /**
     * Only sets the raw type; all other fields keep the defaults from the no-argument constructor.
     */
    constructor(type: PostType) : this() {
        this.postTypeRawValue = type.rawValue
    }

    companion object {
        /**
         * Field name for Realm queries that filter sessions by type.
         */
        val postTypeRawValueField = "postTypeRawValue"

        /**
         * The three formats are shared by every mapping call in the companion.
         */
        private val dateTimeFormat: SimpleDateFormat
        private val dateFormat: SimpleDateFormat
        private val timeFormat: SimpleDateFormat

        /**
         * Each format uses a fixed locale so month names and AM/PM markers parse the same whatever
         * the device locale is.
         */
        init {
            this.dateTimeFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            // Matches session dates such as "March 5, 2020".
            this.dateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)
            // Matches start times such as "7:30 PM"; only the time of day is parsed, so the date
            // part comes from the parser's defaults.
            this.timeFormat = SimpleDateFormat("h:mm a", Locale.US)
        }

        /**
         * Accepts the id under either "ID" or "id".
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun createOrUpdate(json: JsonObject, type: PostType): ModuleSession {
            val id = (json.get("ID") ?: json.get("id")).asString
            // If a stored session already has this id it is reused, so fields the JSON does not
            // touch keep their stored values.
            val rows = RealmStore.query(ModuleSession()) { equalTo("id", id) }
            // No match means a fresh instance with constructor defaults is filled.
            if (rows.isEmpty()) {
                return this.map(ModuleSession(), json, type)
            } else {
                return this.map(rows.first(), json, type)
            }
        }

        /**
         * Mutates and returns the given session; a date that fails to parse surfaces as the
         * declared ParseException.
         */
        @Throws(ParseException::class)
        fun map(moduleSession: ModuleSession, json: JsonObject, postType: PostType): ModuleSession {
            // "ID" takes precedence over "id" when both are present.
            val id = (json.get("ID") ?: json.get("id")).asString
            moduleSession.id = id

            moduleSession.postTypeRawValue = postType.rawValue
            // The title is either an object holding a "rendered" string or a plain string; both
            // end up cleaned through Clock.clean.
            val title =
                (if (json.get("title") is JsonObject) json.getAsJsonObject("title").get("rendered") else json.get(
                    "title"
                )).asString
            moduleSession.title = Clock.clean(title)

            // Numeric ids double as the session number, e.g. "123" gives 123, and a non-numeric id
            // gives 0.
            moduleSession.number = moduleSession.id.toIntOrNull() ?: 0

            val slug = json.get("slug").asString
            moduleSession.slug = Clock.clean(slug)

            // The timestamp pattern has no zone, so it is read in the parser's default time zone;
            // Clock.minDate is the fallback when no date comes back.
            var dt = dateTimeFormat.parse(json.get("date").asString)
            if (dt == null) {
                dt = Clock.minDate
            }
            moduleSession.date = dt

            // Same parsing and fallback for the modified timestamp.
            var mdt = dateTimeFormat.parse(json.get("modified").asString)
            if (mdt == null) {
                mdt = Clock.minDate
            }
            moduleSession.modifiedDate = mdt

            moduleSession.shareURL = json.get("link").asString


            // Without an "acf" object the session keeps only the base fields set above; subtitle,
            // description, media and assets keep their previous or default values.
            val acf = json.getJsonObject("acf") ?: return moduleSession

            // LiveCoaching reads its own keys such as summary, vimeo_id and assets; every other
            // type reads the session_* keys.
            when (postType) {
                // This branch sets only the description, thumbnail, video and assets, leaving
                // subtitle, session date and time, flags, Q&A video, audio and related lists
                // unchanged.
                PostType.LiveCoaching -> {
                    // After Clock.clean, paragraph, bold and italic tags are removed by plain
                    // string replacement; any other markup stays.
                    var description = acf.get("summary").asString
                    description = Clock.clean(description)
                    description = description.replace("<p>", "")
                    description = description.replace("</p>", "")
                    description = description.replace("<strong>", "")
                    description = description.replace("</strong>", "")
                    description = description.replace("<i>", "")
                    description = description.replace("</i>", "")
                    moduleSession.description = description

                    // The width suffix is added only to a non-empty URL, e.g. "img.jpg" becomes
                    // "img.jpg?w=500", while an empty value stays empty.
                    var videoThumbnailURL = acf.get("video_thumbnail").asString
                    moduleSession.videoThumbnailURL = videoThumbnailURL
                    if (moduleSession.videoThumbnailURL.length > 0) {
                        videoThumbnailURL += "?w=500"
                        moduleSession.videoThumbnailURL = videoThumbnailURL
                    }

                    // VideoInfo.createOrUpdate receives the post id and type, the vimeo id and a
                    // type label, all packed into this JSON object.
                    val videoDic = JsonObject()
                    videoDic.addProperty("post_id", moduleSession.id)
                    videoDic.addProperty("post_type", postType.rawValue)
                    videoDic.addProperty("vimeo_id", acf.get("vimeo_id").asString)
                    videoDic.addProperty("type", "coach_session")

                    moduleSession.videoInfo = VideoInfo.createOrUpdate(videoDic)

                    // add assets
                    moduleSession.assets.removeAll { true }

                    // Assets were cleared just above, so mapping again replaces the list instead
                    // of appending; a missing, null or primitive value leaves it empty.
                    if (acf.has("assets")) {
                        val json_assets =
                            acf.get("assets")
                        if (json_assets != null && !json_assets.isJsonNull && !json_assets.isJsonPrimitive) {
                            val jsonArray = json_assets.asJsonArray

                            for (jsonElement in jsonArray) {
                                val asset_json = jsonElement.asJsonObject

                                val assetTitle = asset_json.get("asset_title").asString
                                val assetUrl = asset_json.get("asset_url").asString
                                val assetIcon = asset_json.get("asset_icon").asString

                                // Entries with an empty title or URL are skipped before any
                                // AssetInfo is created.
                                if (assetTitle.length <= 0) {
                                    continue
                                }
                                if (assetUrl.length <= 0) {
                                    continue
                                }

                                // Assets are tied to this session through its id and post type.
                                val asset = AssetInfo.createOrUpdate(
                                    assetTitle,
                                    assetUrl,
                                    assetIcon,
                                    moduleSession.id,
                                    postType
                                )
                                // Assets whose content type is Unknown are dropped from the list.
                                if (asset.type == ContentType.Unknown) {
                                    continue
                                }
                                // Playable assets without their own thumbnail or subtitle borrow
                                // the session's thumbnail, already carrying any width suffix, and
                                // its title.
                                if (asset.mediaType == MediaType.Video || asset.mediaType == MediaType.Audio) {
                                    if (asset.thumbnailUrl.length == 0) {
                                        asset.thumbnailUrl = moduleSession.videoThumbnailURL
                                    }
                                    if (asset.subtitle.length == 0) {
                                        asset.subtitle = moduleSession.title
                                    }
                                }
                                // Only assets that passed every check above are added, in JSON
                                // order.
                                moduleSession.assets.add(asset)
                            }
                        }
                    }
                }
                else -> {
                    // Subtitle and description are cleaned but, unlike the LiveCoaching summary,
                    // keep their HTML tags.
                    var subtitle = acf.get("session_subtitle").asString
                    subtitle = Clock.clean(subtitle)
                    moduleSession.subtitle = subtitle

                    var description = acf.get("session_description").asString
                    description = Clock.clean(description)
                    moduleSession.description = description

                    // A missing or empty session_date stores Clock.minDate; a non-empty value must
                    // match the "MMMM d, yyyy" pattern.
                    val session_date = acf.get("session_date")

                    val rawDate = session_date?.asString ?: ""
                    if (rawDate.isNotEmpty()) {
                        var dt = dateFormat.parse(rawDate)
                        if (dt == null) {
                            dt = Clock.minDate
                        }
                        moduleSession.sessionDate = dt

                    } else {
                        moduleSession.sessionDate = Clock.minDate
                    }

                    val session_time = acf.get("session_start_time")

                    // The start time follows the same rule as the date: empty gives Clock.minDate,
                    // otherwise it is parsed with the "h:mm a" pattern.
                    val rawTime = session_time?.asString ?: ""

                    if (rawTime.isNotEmpty()) {
                        var time = timeFormat.parse(rawTime)
                        if (time == null) {
                            time = Clock.minDate
                        }
                        moduleSession.sessionTime = time
                    } else {
                        moduleSession.sessionTime = Clock.minDate
                    }
                    // Each flag is read as a JSON boolean, and an absent key gives false.
                    moduleSession.isUpcoming = acf.get("session_is_upcoming")?.asBoolean
                        ?: false
                    moduleSession.isComingSoon = acf.get("session_is_coming_soon")?.asBoolean
                        ?: false
                    moduleSession.isLive = acf.get("session_is_live")?.asBoolean ?: false
                    moduleSession.isFree =
                        acf.get("session_is_free")?.asBoolean ?: false

                    // video stuff

                    val videoThumbnailURL =
                        acf.get("session_video_thumbnail")?.asString ?: ""
                    // An empty thumbnail stays empty; a non-empty one gets "?w=500" appended.
                    moduleSession.videoThumbnailURL = videoThumbnailURL
                    if (moduleSession.videoThumbnailURL.length > 0) {
                        moduleSession.videoThumbnailURL += "?w=500"
                    }

                    // The main video is always rebuilt from session_video with the "coach_session"
                    // label.
                    val videoDic = JsonObject()
                    videoDic.addProperty("post_id", moduleSession.id)
                    videoDic.addProperty("post_type", postType.rawValue)
                    videoDic.addProperty("vimeo_id", acf.get("session_video").asString)
                    videoDic.addProperty("type", "coach_session")
                    moduleSession.videoInfo = VideoInfo.createOrUpdate(videoDic)

                    // The Q&A thumbnail gets the same width suffix rule as the main thumbnail.
                    val qaVideoThumbnailURL =
                        acf.get("session_qa_video_thumbnail")?.asString ?: ""
                    moduleSession.qaVideoThumbnailURL = qaVideoThumbnailURL
                    if (moduleSession.qaVideoThumbnailURL.length > 0) {
                        moduleSession.qaVideoThumbnailURL += "?w=500"
                    }

                    // Without session_qa_video the existing Q&A video info is kept unchanged.
                    if (acf.has("session_qa_video")) {
                        val qaVideoDic = JsonObject()
                        qaVideoDic.addProperty("post_id", moduleSession.id)
                        qaVideoDic.addProperty("post_type", postType.rawValue)
                        qaVideoDic.addProperty("vimeo_id", acf.get("session_qa_video").asString)
                        qaVideoDic.addProperty("type", "coach_session_qa")
                        moduleSession.qaVideoInfo = VideoInfo.createOrUpdate(qaVideoDic)
                    }

                    // audio

                    val audioDic = JsonObject()
                    // The audio record copies the title, subtitle and suffixed thumbnail set
                    // above, so those lines have to run first.
                    audioDic.addProperty("post_id", moduleSession.id)
                    audioDic.addProperty("post_type", postType.rawValue)
                    audioDic.addProperty("title", moduleSession.title)
                    audioDic.addProperty("subtitle", moduleSession.subtitle)
                    audioDic.addProperty("author", "")
                    audioDic.addProperty("thumbnail_url", moduleSession.videoThumbnailURL)
                    audioDic.addProperty("type", "coach_session")
                    // The audio source is the session_mp3 value.
                    audioDic.addProperty("source_url", acf.get("session_mp3").asString)
                    moduleSession.audioInfo = AudioInfo.createOrUpdate(audioDic)

                    // add assets
                    moduleSession.assets.removeAll { true }
                    // Same filtering and defaults as the LiveCoaching asset loop, read from
                    // session_assets.
                    if (acf.has("session_assets")) {
                        val json_assets =
                            acf.get("session_assets")
                        if (json_assets != null && !json_assets.isJsonNull && !json_assets.isJsonPrimitive) {
                            val jsonArray = json_assets.asJsonArray

                            for (jsonElement in jsonArray) {
                                val asset_json = jsonElement.asJsonObject

                                val assetTitle = asset_json.get("asset_title").asString
                                val assetUrl = asset_json.get("asset_url").asString
                                val assetIcon = asset_json.get("asset_icon").asString

                                if (assetTitle.length <= 0) {
                                    continue
                                }
                                if (assetUrl.length <= 0) {
                                    continue
                                }

                                val asset = AssetInfo.createOrUpdate(
                                    assetTitle,
                                    assetUrl,
                                    assetIcon,
                                    moduleSession.id,
                                    postType
                                )
                                if (asset.type == ContentType.Unknown) {
                                    continue
                                }
                                if (asset.mediaType == MediaType.Video || asset.mediaType == MediaType.Audio) {
                                    if (asset.thumbnailUrl.length == 0) {
                                        asset.thumbnailUrl = moduleSession.videoThumbnailURL
                                    }
                                    if (asset.subtitle.length == 0) {
                                        asset.subtitle = moduleSession.title
                                    }
                                }
                                moduleSession.assets.add(asset)
                            }
                        }
                    }

                    // Related Philosopher Notes
                    moduleSession.relatedPhilosophersNotes.removeAll { true }
                    // Each related list is cleared first; an absent, null or primitive value
                    // leaves it empty and saves no feed.
                    if (acf.has("session_pnotes")) {
                        val json_list = acf.get("session_pnotes")
                        // A present array builds the feed even when it is empty, so an empty feed
                        // is then saved.
                        if (json_list != null && !json_list.isJsonNull && !json_list.isJsonPrimitive) {

                            val postIds = json_list.asJsonArray
                            // The feed is keyed by relatedPhilosophersNotesFeedId, so each session
                            // has its own feed.
                            val postFeed =
                                MixedFeed.createRelatedToPostFeed(moduleSession.relatedPhilosophersNotesFeedId)

                            for (idJson in postIds) {
                                val postId = idJson.asString
                                // Each id becomes a Post with its type slug, and the same Post
                                // goes into both the session list and the feed.
                                val post = Post(postId, "philosophers-notes")
                                moduleSession.relatedPhilosophersNotes.add(post)
                                postFeed.posts.add(
                                    post
                                )
                            }
                            // The feed is saved on its own, separately from the session.
                            RealmStore.save(postFeed)
                        }
                    }

                    // Same pattern for plus-one posts, keyed by relatedPlusOnesFeedId.
                    moduleSession.relatedPlusOnes.removeAll { true }
                    if (acf.has("session_plus_ones")) {
                        val json_list = acf.get("session_plus_ones")
                        if (json_list != null && !json_list.isJsonNull && !json_list.isJsonPrimitive) {

                            val postIds = json_list.asJsonArray
                            val postFeed =
                                MixedFeed.createRelatedToPostFeed(moduleSession.relatedPlusOnesFeedId)

                            for (idJson in postIds) {
                                val postId = idJson.asString
                                val post = Post(postId, "plus-one")
                                moduleSession.relatedPlusOnes.add(post)
                                postFeed.posts.add(post)
                            }
                            RealmStore.save(postFeed)
                        }
                    }

                    // Same pattern for master-class posts, keyed by relatedMasterClassesFeedId.
                    moduleSession.relatedMasterClasses.removeAll { true }
                    if (acf.has("session_master_classes")) {
                        val json_list = acf.get("session_master_classes")
                        if (json_list != null && !json_list.isJsonNull && !json_list.isJsonPrimitive) {

                            val postIds = json_list.asJsonArray
                            val postFeed =
                                MixedFeed.createRelatedToPostFeed(moduleSession.relatedMasterClassesFeedId)

                            for (idJson in postIds) {
                                val postId = idJson.asString
                                val post = Post(postId, "master-class")
                                moduleSession.relatedMasterClasses.add(post)
                                postFeed.posts.add(post)
                            }
                            RealmStore.save(postFeed)
                        }
                    }
                }
            }
            return moduleSession
        }

        /**
         * Unlike the JSON overload, this one does not look up an existing row; it always builds a
         * new unmanaged session.
         */
        fun createOrUpdate(payload: PostPayload<SessionPayload>, postType: PostType): ModuleSession {
            // Starting from constructor defaults means any field the payload leaves unset keeps an
            // empty or current-time value.
            val session = ModuleSession()
            session.id = payload.id.toString()

            // Post.store is given the id and post type before any other fields are filled.
            Post.store(session.id, postType)
            session.date = payload.postDate
            session.postTypeRawValue = postType.rawValue
            session.title = payload.title

            // A null URL becomes an empty share link.
            session.shareURL = payload.url ?: ""
            // Numeric ids give the session number, and anything else gives 0.
            session.number = session.id.toIntOrNull() ?: 0
            session.date = payload.postDate

            // When fields is null only the base values above are set and no media, assets or
            // related feeds are built.
            payload.fields?.let { fields ->
                session.subtitle = fields.subtitle
                session.description = fields.previewDescription?.let { Clock.clean(it) } ?: ""
                // A missing legacy date falls back to Clock.minDate; sessionTime is not set from
                // the payload.
                session.sessionDate = fields.legacyDateTime ?: Clock.minDate

                // Stored as given; no width suffix is added here, unlike in map.
                session.videoThumbnailURL = fields.videoThumbnail
                val videoDic = JsonObject()
                videoDic.addProperty("post_id", session.id)
                videoDic.addProperty("post_type", postType.rawValue)
                videoDic.addProperty("vimeo_id", fields.videoId)
                videoDic.addProperty("type", "coach_session")
                session.videoInfo = VideoInfo.createOrUpdate(videoDic)

                // Without an mp3 the default empty AudioInfo from the constructor is kept.
                fields.mp3?.let { mp3 ->
                    val audioDic = JsonObject()
                    audioDic.addProperty("post_id", session.id)
                    audioDic.addProperty("post_type", postType.rawValue)
                    audioDic.addProperty("title", session.title)
                    audioDic.addProperty("subtitle", session.subtitle)
                    audioDic.addProperty("author", "")
                    audioDic.addProperty("thumbnail_url", session.videoThumbnailURL)
                    audioDic.addProperty("type", "coach_session")
                    audioDic.addProperty("source_url", mp3)
                    session.audioInfo = AudioInfo.createOrUpdate(audioDic)
                }

                // Same asset filtering and defaults as map: entries with an empty title or URL,
                // and Unknown types, are skipped.
                session.assets.removeAll { true }
                fields.additionalAssets?.forEach { asset ->
                    if (asset.title.isEmpty() || asset.url.isEmpty()) {
                        // Returns from this lambda only, so the loop moves on to the next asset.
                        return@forEach
                    }
                    val newAsset =
                        AssetInfo.createOrUpdate(asset.title, asset.url, asset.icon, session.id, postType)
                    if (newAsset.type == ContentType.Unknown) {
                        return@forEach
                    }

                    // Playable assets borrow the session thumbnail and title when their own are
                    // empty.
                    if (newAsset.mediaType == MediaType.Video || newAsset.mediaType == MediaType.Audio) {
                        if (newAsset.thumbnailUrl.isEmpty()) {
                            newAsset.thumbnailUrl = session.videoThumbnailURL
                        }
                        if (newAsset.subtitle.isEmpty()) {
                            newAsset.subtitle = session.title
                        }
                    }
                    session.assets.add(newAsset)
                }

                // Related feeds, as map builds them from the acf lists: saved only when the list is
                // given.
                fun storeRelated(related: List<RelatedContentPayload>?, posts: RealmList<Post>, feedId: String, postType: String) {
                    // A null list leaves the target list untouched and saves nothing, while an
                    // empty list still saves an empty feed.
                    related ?: return
                    // The feed id ties the feed to this session.
                    val postFeed = MixedFeed.createRelatedToPostFeed(feedId)
                    for (relatedPost in related) {
                        // Numeric payload ids are turned into strings so they match the string ids
                        // used by map.
                        val post = Post(relatedPost.id.toString(), postType)
                        posts.add(post)
                        postFeed.posts.add(post)
                    }
                    // The feed is saved here, independently of whether the session itself is
                    // saved.
                    RealmStore.save(postFeed)
                }
                // Each call pairs a payload list with the matching session list, its feed id and
                // the type slug used by map.
                storeRelated(fields.relatedPhilosophersnotes, session.relatedPhilosophersNotes, session.relatedPhilosophersNotesFeedId, "philosophers-notes")
                storeRelated(fields.related1S, session.relatedPlusOnes, session.relatedPlusOnesFeedId, "plus-one")
                storeRelated(fields.related101Classes, session.relatedMasterClasses, session.relatedMasterClassesFeedId, "master-class")
            }

            // The returned session is unmanaged; nothing in this method saves it.
            return session
        }
    }
}
