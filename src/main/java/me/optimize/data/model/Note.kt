/*
 * A Realm model for a note post, built by createOrUpdate from a server payload that fills scalar
 * fields, child audio and video info, authors, big ideas and tags. Computed properties derive sync
 * ability, download status, progress and file size from the audio and video children, and render
 * the HTML text fields into spannables. The list getters look up MyList rows by composite id, in
 * this object's realm or in one from realmOf, and keep any row they find in fields that are not
 * persisted.
 */
package me.optimize.data.model

import android.os.Build
import android.text.Html
import android.text.SpannableString
import com.google.gson.JsonObject
import app.realm.realmOf
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.where
import app.mylist.MyListFilter
import app.content.payload.PhilosophersNotePayloadFields
import app.content.payload.PostPayload
import app.tracking.Clock
import app.tracking.SpanUtils
import java.util.ArrayList
import java.util.Date

open class Note : RealmObject(), MediaItem2 {

    /**
     * createOrUpdate sets this from the payload id as a string. The three list getters build their
     * composite ids from it.
     */
    @PrimaryKey
    override var id: String = ""

    override var date: Date = Date()

    override var title: String = ""

    override var subtitle: String = ""

    override var shareURL: String = ""

    var description: String = ""

    var introQuote: String = ""

    var introSidebarQuote: String = ""

    var thumbnailURLString: String = ""

    var introBlurb: String = ""

    var amazonURL: String = ""

    var authors = RealmList<Author>()

    var bigIdeas = RealmList<BigIdea>()

    @Ignore
    private var cachedFavorited: MyList? = null
    @Ignore
    private var cachedSavedForLater: MyList? = null
    @Ignore
    private var cachedCompleted: MyList? = null

    /**
     * The Tag objects persist here. tags copies their names into a new list on every read.
     */
    var tagsBackingStore = RealmList<Tag>()
    val tags: ArrayList<String>
        get() {
            val result = ArrayList<String>()
            for (tag in tagsBackingStore) {
                result.add(tag.name)
            }
            return result
        }

    var audioInfo: AudioInfo? = AudioInfo()
    var videoInfo: VideoInfo? = VideoInfo()
    var teaserVideoInfo: VideoInfo? = VideoInfo()

    var bigIdeasCount = 0
    /**
     * bigIdeasCount counts only big ideas that arrived with copywriting. For example, 3 big ideas
     * with 2 copywritten gives 2 != 3, so the result is false. With no big ideas, 0 == 0 gives
     * true.
     */
    val hasAllContent get() = bigIdeasCount == bigIdeas.size

    override val thumbnailURL: String
        get() = thumbnailURLString

    override val type: PostType
        get() = PostType.Note

    override val canSync: Boolean
        get() {
            // A null child counts the same as one that cannot play.
            if (videoInfo?.canPlay == true) {
                return true
            }

            if (audioInfo?.canPlay == true) {
                return true
            }

            return false
        }

    override val downloadStatus: DownloadStatus
        get() {
            // Only playable children contribute, audio before video. reduce can receive an empty
            // array when neither child plays.
            var statuses: Array<DownloadStatus> = emptyArray()

            audioInfo?.let {
                if (it.canPlay) {
                    statuses += it.downloadStatus
                }
            }

            videoInfo?.let {
                if (it.canPlay) {
                    statuses += it.downloadStatus
                }
            }

            return DownloadStatus.reduce(statuses)
        }

    val introQuoteSpannableString: SpannableString
        get() {
            return getAsSpannable(introQuote)
        }

    val introSidebarQuoteSpannable: SpannableString
        get() {
            return getAsSpannable(introSidebarQuote)
        }

    val introBlurbSpannableString: SpannableString
        get() {
            return getAsSpannable(introBlurb)
        }

    override val downloadProgress: Int
        get() {
            // The children's progress values are averaged as percentages. For example, video 40
            // and audio 80 give 120 / (2 * 100) * 100 = 60. With nothing playable, 0.0 / 0 is NaN,
            // and NaN.toInt() returns 0.
            var progresses: Array<Double> = emptyArray()

            videoInfo?.let {
                if (it.canPlay) {
                    progresses += it.downloadProgress.toDouble()
                }
            }

            audioInfo?.let {
                if (it.canPlay) {
                    progresses += it.downloadProgress.toDouble()
                }
            }

            val total = progresses.sum()
            val avg = (total / (progresses.size * 100)) * 100

            return avg.toInt()
        }

    override val favorited: MyList?
        get() {
            if (cachedFavorited == null) {
                // A managed note queries its own realm. An unmanaged one gets a realm from
                // realmOf.
                val realm = realm ?: realmOf(this)
                val compositeId = MyList.compositeId(id, MyListFilter.Favorite)
                // The primary key field name is read from the schema rather than written out. The
                // !! throws if MyList is absent from the schema.
                cachedFavorited = realm.where<MyList>()
                    .equalTo(
                        realm.schema[MyList::class.java.simpleName]!!.primaryKey,
                        compositeId
                    )
                    .findFirst()
            }

            return cachedFavorited
        }

    override val completed: MyList?
        get() {
            // This follows the same lookup-and-cache pattern as favorited, with the Complete
            // filter.
            if (cachedCompleted == null) {
                val realm = realm ?: realmOf(this)
                val compositeId = MyList.compositeId(id, MyListFilter.Complete)
                cachedCompleted = realm.where<MyList>()
                    .equalTo(
                        realm.schema[MyList::class.java.simpleName]!!.primaryKey,
                        compositeId
                    )
                    .findFirst()
            }

            return cachedCompleted
        }

    override val savedForLater: MyList?
        get() {
            // This follows the same pattern again, with the Save filter.
            if (cachedSavedForLater == null) {
                val realm = realm ?: realmOf(this)
                val compositeId = MyList.compositeId(id, MyListFilter.Save)
                cachedSavedForLater = realm.where<MyList>()
                    .equalTo(
                        realm.schema[MyList::class.java.simpleName]!!.primaryKey,
                        compositeId
                    )
                    .findFirst()
            }

            return cachedSavedForLater
        }

    override val fileSize: Long
        get() {
            // Unlike the status and progress getters, this adds both sizes whether or not the
            // child can play. A null child adds 0.
            return (videoInfo?.fileSize ?: 0L) + (audioInfo?.fileSize ?: 0L)
        }

    private fun getAsSpannable(str: String): SpannableString {
        // API 24 and later use the flags overload, and older releases fall back to the
        // single-argument call. Each getter that uses this method parses the HTML again on every
        // read.
        val spannableString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SpannableString(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY))
        } else {
            SpannableString(Html.fromHtml(str))
        }

        // Both SpanUtils passes act on this same instance, which is then returned.
        SpanUtils.shrinkDoubleNewlines(spannableString)
        SpanUtils.replaceUrlSpans(spannableString)

        return spannableString
    }

    val primaryAuthor: Author
        get() {
            // An empty list yields a fresh Author that is not stored anywhere, rather than null.
            return if (authors.isNotEmpty()) {
                authors[0]!!
            } else {
                Author()
            }
        }

    val allAuthorsFormattedString: String
        get() {
            // Two authors give "A & B", and three give "A , B & C", spacing before the comma
            // included. Any other count, including 0, 1 or 4 or more, falls back to the primary
            // author's name alone.
            if (authors.size == 2) {
                return "${authors[0]!!.fullName} & ${authors[1]!!.fullName}"
            }

            if (authors.size == 3) {
                return "${authors[0]!!.fullName} , ${authors[1]!!.fullName} & ${authors[2]!!.fullName}"
            }

            return primaryAuthor.fullName
        }

    override fun toString(): String {
        return "Note { id = $id, title = $title, subtitle = $subtitle, description = $description, introQuote = $introQuote, introSidebarQuote = $introSidebarQuote, thumbnailURLString = $thumbnailURLString, introBlurb = $introBlurb, amazonURL = $amazonURL, shareURL = $shareURL }"
    }

    companion object {
        fun createOrUpdate(payload: PostPayload<PhilosophersNotePayloadFields>): Note {

            // Each call builds a new unmanaged Note. Its realm stays null, so the list getters on
            // it go through realmOf.
            val note = Note().apply {
                // id must be set first, because Post.store and both child payloads below read it.
                id = payload.id.toString()
                Post.store(id, PostType.Note)
                date = payload.postDate
                title = payload.title
                shareURL = payload.url ?: ""

                // When fields is null, only id, date, title and shareURL are set, and every other
                // property keeps its default.
                payload.fields?.let { fields ->
                    subtitle = fields.subtitle
                    description = fields.previewDescription?.let { Clock.clean(it) } ?: ""
                    thumbnailURLString = fields.coverImage
                    amazonURL = fields.amazonUrl ?: ""

                    // videoInfo is replaced only when a video id is present. Otherwise the default
                    // VideoInfo() stays.
                    fields.pntvVideoId?.let {
                        val videoPayload = JsonObject()
                        videoPayload.addProperty("post_id", id)
                        videoPayload.addProperty("post_type", PostType.Note.rawValue)
                        videoPayload.addProperty("vimeo_id", it)
                        videoPayload.addProperty("type", "note")
                        videoInfo = VideoInfo.createOrUpdate(videoPayload)
                    }

                    // This first pass fills names only, so the audio payload below has an author
                    // name. The list is emptied first so repeated entries cannot pile up.
                    authors.removeAll { true }

                    fields.relatedAuthor.forEach { rAuthor ->
                        val author = Author().apply {
                            id = rAuthor.id.toString()
                            fullName = rAuthor.title
                        }

                        authors.add(author)
                    }

                    fields.mp3?.let {
                        val audioPayload = JsonObject()
                        audioPayload.addProperty("post_id", id)
                        audioPayload.addProperty("post_type", PostType.Note.rawValue)
                        audioPayload.addProperty("title", title)
                        audioPayload.addProperty("subtitle", subtitle)
                        // primaryAuthor reads the authors filled above.
                        audioPayload.addProperty("author", primaryAuthor.fullName)
                        audioPayload.addProperty("type", "note")
                        audioPayload.addProperty("thumbnail_url", thumbnailURLString)
                        audioPayload.addProperty("source_url", it)
                        audioInfo = AudioInfo.createOrUpdate(audioPayload)
                    }

                    fields.featuredQuote?.let {
                        introQuote = Clock.clean(it)
                    }
                    // Unlike introQuote and description, the blurb is stored without Clock.clean.
                    introBlurb = fields.copywriting ?: ""

                    // The quote text is preferred. Failing that, the title of the quote's first
                    // related author is used, and failing both, an empty string.
                    fields.relatedQuotes.firstOrNull()?.let {
                        introSidebarQuote =
                            it.fields?.quote ?: it.fields?.relatedAuthor?.firstOrNull()?.title
                                    ?: ""
                    }

                    // Authors are rebuilt with their full details
                    authors.removeAll { true }

                    fields.relatedAuthor.forEach { rAuthor ->
                        val author = Author().apply {
                            id = rAuthor.id.toString()
                            fullName = rAuthor.title
                            bio = Clock.clean(rAuthor.fields?.bio ?: "")
                            avatarURL = rAuthor.fields?.authorImage ?: ""
                            connectURL = rAuthor.fields?.websiteUrl ?: ""
                            firstName = rAuthor.fields?.firstName ?: ""
                            lastName = rAuthor.fields?.lastName ?: ""
                        }

                        authors.add(author)
                    }

                    // The count and the list are reset together, so hasAllContent compares only
                    // this payload's big ideas.
                    bigIdeasCount = 0
                    bigIdeas.removeAll { true }

                    fields.relatedBigIdeas.forEach {
                        val bigIdea = BigIdea().apply {
                            id = it.id.toString()
                            title = it.title
                            subtitle = it.fields?.subtitle ?: ""
                            shortTitle = it.fields?.shortTitle ?: ""
                        }

                        bigIdea.quote = it.fields?.featuredQuote ?: ""

                        // Only big ideas that carry copywriting add to bigIdeasCount. The others
                        // are still added with empty content.
                        it.fields?.copywriting?.let { copywriting ->
                            bigIdea.content = copywriting
                            bigIdeasCount++
                        }

                        // Each sidebar quote takes its text from the quote field, falling back to
                        // the entry title. Its author comes from quoteAuthor, then the first
                        // related author's title, then an empty string.
                        it.fields?.relatedQuotes?.forEach { relatedQuote ->
                            val quote = SidebarQuote(
                                relatedQuote.id.toString(),
                                relatedQuote.fields?.quote ?: relatedQuote.title,
                                relatedQuote.fields?.quoteAuthor ?: relatedQuote.fields?.relatedAuthor?.firstOrNull()?.title ?: ""
                            )

                            bigIdea.sidebarQuotes.add(quote)
                        }

                        bigIdeas.add(bigIdea)
                    }

                    // A null tags list leaves the store empty after this clear.
                    tagsBackingStore.removeAll { true }

                    fields.tags?.forEach { rTag ->
                        val tagId = rTag.id.toString()
                        val tagTitle = rTag.title

                        // Tags with blank titles are dropped, so tags never yields a blank name.
                        if (tagTitle.isNotBlank()) {
                            tagsBackingStore.add(Tag(tagId, tagTitle))
                        }
                    }
                }
            }

            return note
        }
    }
}
