/*
 * CoachSession is a Realm-stored media post that is filled from a JSON object and reports combined
 * download state across its media. createOrUpdate finds a stored session by id, or starts a new
 * one, and hands it to map. map copies the top-level and "acf" fields and builds VideoInfo,
 * AudioInfo and AssetInfo children through their own createOrUpdate calls. It then rebuilds the
 * three related-post lists and saves a matching MixedFeed for each. The computed properties merge
 * playable media and downloadable assets into one size, status and progress, and the MyList
 * lookups are cached lazily on the instance.
 */
package me.optimize.data.model

import androidx.annotation.Keep
import com.google.gson.JsonObject
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.where
import me.optimize.feed.model.MixedFeed
import me.optimize.features.coach.CoachClass
import app.mylist.MyListFilter
import app.realm.query
import app.realm.realmOf
import app.realm.save
import app.tracking.Clock
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Keep
open class CoachSession : RealmObject(), MediaPost {
    /**
     * createOrUpdate queries on this key to reuse an existing row. It stays "" until map copies it
     * from the JSON.
     */
    @PrimaryKey
    override var id: String = ""
    override var date: Date = Date()
    override var title: String = ""
    override var subtitle: String = ""
    var slug: String = ""
    override var description: String = ""
    override var shareURL: String = ""
    /**
     * The enum is stored by name. The default lower-case "i" still resolves to CoachClass.I
     * because the getter upper-cases it first.
     */
    var sessionClassRaw: String = "i"
    override var isUpcoming: Boolean = false
    override var isLive: Boolean = false
    override var isFree: Boolean = false
    override var sessionDate: Date = Date()
    override var sessionTime: Date = Date()
    override var videoThumbnailURL: String = ""
    /**
     * Starts non-null, but map always replaces it with the result of VideoInfo.createOrUpdate.
     */
    override var videoInfo: VideoInfo? = VideoInfo()
    override var qaVideoThumbnailURL: String = ""
    override var qaVideoInfo: VideoInfo? = VideoInfo()
    override var assets: RealmList<AssetInfo> = RealmList()
    override var audioInfo: AudioInfo? = AudioInfo()
    override var relatedPhilosophersNotes: RealmList<Post> = RealmList()
    override var relatedPlusOnes: RealmList<Post> = RealmList()
    override var relatedMasterClasses: RealmList<Post> = RealmList()
    /**
     * A null lookup result is queried again on every access, because only a non-null value stays
     * cached.
     */
    private var cachedCompleted: MyList? = null
    private var cachedFavorited: MyList? = null
    private var cachedSavedForLater: MyList? = null

    // Falls back to class I when no raw value is stored
    val sessionClass: CoachClass
        get() = if (sessionClassRaw.isBlank()) {
            // Any other non-blank value must be a CoachClass constant name in either case (the
            // default "i" is class I), or valueOf throws IllegalArgumentException.
            CoachClass.I
        } else CoachClass.valueOf(sessionClassRaw.uppercase(Locale.ROOT))

    override val type: PostType
        get() = PostType.CoachMastery

    override val realmObject: RealmObject get() = this

    /**
     * Media sizes count whether or not they are playable, while assets count only when canDownload
     * is true. For example, video 100 plus missing QA video 0 plus audio 50 plus downloadable
     * assets 20 and 30 gives 200.
     */
    override val fileSize: Long
        get() {
            val videoFileSize = videoInfo?.fileSize ?: 0L
            val qaVideoFileSize = qaVideoInfo?.fileSize ?: 0L
            val audioFileSize = audioInfo?.fileSize ?: 0L
            val assetsFileSize = assets.filter { it.canDownload }.map { it.fileSize.toLong() }.sum()

            return videoFileSize + qaVideoFileSize + audioFileSize + assetsFileSize
        }

    /**
     * Only playable media and downloadable assets contribute statuses, so a session with none of
     * them passes an empty array to DownloadStatus.reduce.
     */
    override val downloadStatus: DownloadStatus
        get() {
            var allStatuses = arrayOf<DownloadStatus>()
            if (audioInfo?.canPlay == true) allStatuses += audioInfo!!.downloadStatus
            if (videoInfo?.canPlay == true) allStatuses += videoInfo!!.downloadStatus
            if (qaVideoInfo?.canPlay == true) allStatuses += qaVideoInfo!!.downloadStatus
            assets.filter { it.canDownload }.map { it.downloadStatus }.apply { allStatuses += this }

            return DownloadStatus.reduce(allStatuses)
        }

    /**
     * Averages the percentages of the same items that downloadStatus uses. Two items at 100 and 50
     * give 150 / (2 * 100) * 100 = 75. With no items the result is 0/0 = NaN, which toInt turns
     * into 0.
     */
    override val downloadProgress: Int
        get() {
            var allProgress = arrayOf<Double>()
            if (audioInfo?.canPlay == true) allProgress += audioInfo!!.downloadProgress.toDouble()
            if (videoInfo?.canPlay == true) allProgress += videoInfo!!.downloadProgress.toDouble()
            if (qaVideoInfo?.canPlay == true) allProgress += qaVideoInfo!!.downloadProgress.toDouble()
            assets.filter { it.canDownload }.map { it.downloadProgress.toDouble() }.apply { allProgress += this }

            return ((allProgress.sum() / (allProgress.size * 100)) * 100).toInt()
        }

    override val thumbnailURL: String
        get() = videoThumbnailURL

    /**
     * An upcoming session never syncs. Otherwise it needs a playable main video or audio track,
     * and the QA video and assets do not count.
     */
    override val canSync: Boolean
        get() = when {
            isUpcoming -> false
            videoInfo?.canPlay == true -> true
            audioInfo?.canPlay == true -> true
            else -> false
        }

    /**
     * An unmanaged instance has no realm, so realmOf(this) supplies one. The filter field name
     * comes from the schema's primary key for MyList, and the `!!` throws if MyList is missing
     * from the schema.
     */
    override val completed: MyList?
        get() {
            if (cachedCompleted == null) {
                val realm = this.realm ?: realmOf(this)
                // The key combines this session's id with the Complete filter, so id must be set
                // before the first access.
                val compositeId = MyList.compositeId(id, MyListFilter.Complete)
                cachedCompleted = realm.where<MyList>().equalTo(realm.schema[MyList::class.java.simpleName]!!.primaryKey, compositeId).findFirst()
            }

            return cachedCompleted
        }

    override val favorited: MyList?
        get() {
            if (cachedFavorited == null) {
                val realm = this.realm ?: realmOf(this)
                // Same lookup as completed, but keyed with the Favorite filter.
                val compositeId = MyList.compositeId(id, MyListFilter.Favorite)
                cachedFavorited = realm.where<MyList>().equalTo(realm.schema[MyList::class.java.simpleName]!!.primaryKey, compositeId).findFirst()
            }

            return cachedFavorited
        }

    override val savedForLater: MyList?
        get() {
            if (cachedSavedForLater == null) {
                val realm = this.realm ?: realmOf(this)
                // Same lookup again, but keyed with the Save filter.
                val compositeId = MyList.compositeId(id, MyListFilter.Save)
                cachedSavedForLater = realm.where<MyList>().equalTo(realm.schema[MyList::class.java.simpleName]!!.primaryKey, compositeId).findFirst()
            }

            return cachedSavedForLater
        }

    /**
     * map uses this as the id of the related feed it saves. For example, id "42" gives
     * "42-PhilosophersNotes".
     */
    override val relatedPhilosophersNotesFeedId: String
        get() = "$id-PhilosophersNotes"

    override val relatedPlusOnesFeedId: String
        get() = "$id-PlusOnes"

    override val relatedMasterClassesFeedId: String
        get() = "$id-MasterClasses"

    /**
     * Reads and writes isUpcoming, so changing either one changes both.
     */
    override var isComingSoon: Boolean
        get() = isUpcoming
        set(value) {
            isUpcoming = value
        }

    /**
     * Stores the enum name, which the sessionClass getter reads back through valueOf.
     */
    fun setSessionClass(sessionClass: CoachClass) {
        sessionClassRaw = sessionClass.name
    }

    companion object {
        /**
         * Parses a full English month name, the day, and a four-digit year for the acf session
         * date.
         */
        val dateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)
        /**
         * Parses a 12-hour clock with an AM/PM marker, so the resulting Date carries only the time
         * of day.
         */
        val timeFormat = SimpleDateFormat("h:mm a", Locale.US)
        /**
         * The pattern has no zone field, so the value is read in the formatter's default time
         * zone.
         */
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

        @JvmStatic
        @Throws(ParseException::class)
        fun createOrUpdate(json: JsonObject): CoachSession {
            // "ID" wins over "id". If both are absent, asString is called on null and throws.
            val id = (json["ID"] ?: json["id"]).asString
            // Reuses the first stored match, or else starts a fresh instance. map saves only the
            // related feeds, not the session itself.
            val existing = CoachSession().query { equalTo("id", id) }
            val sessionToUpdate = if (existing.isEmpty()) CoachSession() else existing.first()
            return map(sessionToUpdate, json)
        }

        @JvmStatic
        @Throws(ParseException::class)
        fun createOrUpdate(coachClass: CoachClass, json: JsonObject): CoachSession {
            val id = (json["ID"] ?: json["id"]).asString
            val existing = CoachSession().query { equalTo("id", id) }
            val sessionToUpdate = if (existing.isEmpty()) CoachSession() else existing.first()
            // map never writes sessionClassRaw, so the class set here survives mapping.
            sessionToUpdate.setSessionClass(coachClass)
            return map(sessionToUpdate, json)
        }

        @Throws(ParseException::class)
        fun map(coachSession: CoachSession, json: JsonObject): CoachSession {
            // Most fields come from acf. A missing acf key makes its asString or asBoolean call
            // throw.
            val acf = json.getAsJsonObject("acf")

            // The title may be a plain value or an object whose text sits under "rendered".
            val rawTitle = if (json["title"] !is JsonObject) {
                json["title"]
            } else {
                json.getAsJsonObject("title")["rendered"]
            }

            coachSession.id = (json["ID"] ?: json["id"]).asString
            // Text fields go through Clock.clean, while URLs are stored as given.
            coachSession.title = Clock.clean(rawTitle.asString)
            coachSession.subtitle = Clock.clean(acf["session_subtitle"].asString)
            coachSession.slug = Clock.clean(json["slug"].asString)
            coachSession.description = Clock.clean(acf["session_description"].asString)
            coachSession.shareURL = json["link"].asString
            // A date that does not match dateTimeFormat throws ParseException, which is declared
            // on the callers.
            coachSession.date = dateTimeFormat.parse(json["date"].asString)

            val sessionDate = acf["session_date"].asString
            // An empty string keeps the previous value, or the construction time on a new
            // instance.
            if (sessionDate.isNotEmpty()) {
                coachSession.sessionDate = dateFormat.parse(sessionDate)
            }

            val sessionTime = acf["session_start_time"].asString
            if (sessionTime.isNotEmpty()) {
                coachSession.sessionTime = timeFormat.parse(sessionTime)
            }

            coachSession.isUpcoming = acf["session_is_upcoming"].asBoolean
            coachSession.isLive = acf["session_is_live"].asBoolean
            coachSession.isFree = acf["session_is_free"].asBoolean
            coachSession.videoThumbnailURL = acf["session_video_thumbnail"].asString
            // The suffix goes onto the value just read from JSON, so remapping never doubles it.
            if (coachSession.videoThumbnailURL.isNotEmpty()) {
                coachSession.videoThumbnailURL += "?w=500"
            }

            // The "type" tag separates this main video from the QA video below, which shares the
            // same post_id.
            coachSession.videoInfo = VideoInfo.createOrUpdate(JsonObject().apply {
                addProperty("post_id", coachSession.id)
                addProperty("post_type", PostType.CoachMastery.rawValue)
                addProperty("vimeo_id", acf["session_video"].asString)
                addProperty("type", "coach_session")
            })

            coachSession.qaVideoThumbnailURL = acf["session_qa_video_thumbnail"].asString
            if (coachSession.qaVideoThumbnailURL.isNotEmpty()) {
                coachSession.qaVideoThumbnailURL += "?w=500"
            }

            coachSession.qaVideoInfo = VideoInfo.createOrUpdate(JsonObject().apply {
                addProperty("post_id", coachSession.id)
                addProperty("post_type", PostType.CoachMastery.rawValue)
                addProperty("vimeo_id", acf["session_qa_video"].asString)
                addProperty("type", "coach_session_qa")
            })

            // Uses title, subtitle and the already-suffixed thumbnail, so those must be assigned
            // before this step.
            coachSession.audioInfo = AudioInfo.createOrUpdate(JsonObject().apply {
                addProperty("post_id", coachSession.id)
                addProperty("post_type", PostType.CoachMastery.rawValue)
                addProperty("title", coachSession.title)
                addProperty("subtitle", coachSession.subtitle)
                addProperty("author", "")
                addProperty("thumbnail_url", coachSession.videoThumbnailURL)
                addProperty("type", "coach_session")
                addProperty("source_url", acf["session_mp3"].asString)
            })

            // Drop previously stored entries before reading them again from the JSON
            coachSession.assets.removeAll { true }

            when {
                // Only an array is read. A null or primitive value leaves the asset list empty.
                acf.has("session_assets") -> acf["session_assets"]?.let { assets ->
                    if (!assets.isJsonNull && !assets.isJsonPrimitive) {
                        assets.asJsonArray.forEach { jsonElement ->
                            val asset = jsonElement.asJsonObject
                            val assetTitle = asset["asset_title"].asString
                            val assetURL = asset["asset_url"].asString
                            val assetIcon = asset["asset_icon"].asString

                            // Entries with a blank title or URL are skipped.
                            if (assetTitle.isNotEmpty() && assetURL.isNotEmpty()) {
                                val assetInfo = AssetInfo.createOrUpdate(assetTitle, assetURL, assetIcon, coachSession.id, PostType.CoachMastery)
                                if (assetInfo.type == ContentType.Unknown) {
                                    // Skips only this entry, like continue, and moves on to the
                                    // next asset.
                                    return@forEach
                                }

                                // Video and audio assets without their own thumbnail or subtitle
                                // take the session's thumbnail and title.
                                if (assetInfo.mediaType == MediaType.Video || assetInfo.mediaType == MediaType.Audio) {
                                    if (assetInfo.thumbnailUrl.isEmpty()) {
                                        assetInfo.thumbnailUrl = coachSession.videoThumbnailURL
                                    }

                                    if (assetInfo.subtitle.isEmpty()) {
                                        assetInfo.subtitle = coachSession.title
                                    }
                                }

                                coachSession.assets.add(assetInfo)
                            }
                        }
                    }
                }
            }

            // Each related list is cleared and rebuilt, so ids dropped from the JSON disappear
            // from the session.
            coachSession.relatedPhilosophersNotes.removeAll { true }

            when {
                acf.has("session_pnotes") -> acf["session_pnotes"]?.let { jsonElement ->
                    if (!jsonElement.isJsonNull && !jsonElement.isJsonPrimitive) {
                        // Each id becomes a Post in the "philosophers-notes" section and is added
                        // to both the session list and this feed, which is saved after the loop.
                        val feed = MixedFeed.createRelatedToPostFeed(coachSession.relatedPhilosophersNotesFeedId)
                        jsonElement.asJsonArray.forEach { related ->
                            Post(related.asString, "philosophers-notes").apply {
                                coachSession.relatedPhilosophersNotes.add(this)
                                feed.posts.add(this)
                            }
                        }

                        feed.save()
                    }
                }
            }

            coachSession.relatedPlusOnes.removeAll { true }

            when {
                acf.has("session_plus_ones") -> acf["session_plus_ones"]?.let { jsonElement ->
                    if (!jsonElement.isJsonNull && !jsonElement.isJsonPrimitive) {
                        // Same rebuild as above, using the "plus-one" section and
                        // relatedPlusOnesFeedId.
                        val feed = MixedFeed.createRelatedToPostFeed(coachSession.relatedPlusOnesFeedId)
                        jsonElement.asJsonArray.forEach { related ->
                            Post(related.asString, "plus-one").apply {
                                coachSession.relatedPlusOnes.add(this)
                                feed.posts.add(this)
                            }
                        }

                        feed.save()
                    }
                }
            }

            coachSession.relatedMasterClasses.removeAll { true }

            when {
                acf.has("session_master_classes") -> acf["session_master_classes"]?.let { jsonElement ->
                    if (!jsonElement.isJsonNull && !jsonElement.isJsonPrimitive) {
                        // Same rebuild again, using the "master-class" section and
                        // relatedMasterClassesFeedId.
                        val feed = MixedFeed.createRelatedToPostFeed(coachSession.relatedMasterClassesFeedId)
                        jsonElement.asJsonArray.forEach { related ->
                            Post(related.asString, "master-class").apply {
                                coachSession.relatedMasterClasses.add(this)
                                feed.posts.add(this)
                            }
                        }

                        feed.save()
                    }
                }
            }

            // Returns the same instance that was passed in, now updated.
            return coachSession
        }
    }
}
