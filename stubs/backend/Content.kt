// Stands in for the content side of the app's backend (api/ApiV3.kt's listings, posts, search,
// announcements and dashboard, and Vimeo's /videos/{id}): the seed file's posts turned into the
// JSON the app's payload classes (app/content/payload) and the models' createOrUpdate readers take.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

internal class Content(private val seed: JsonObject, private val media: (String) -> ByteArray?) {

    /**
     * A post kind as the API names it: the raw value in the app's post types, the section a post
     * carries, the path component of its listing, the relations its fields hold, and under which
     * field a related post of each kind goes.
     */
    class Kind(
        val raw: String,
        val section: String,
        val path: String,
        val relations: List<String>,
        val relatedKeys: Map<String, String>,
        val defaults: String = raw
    )

    class Post(val id: Int, val kind: Kind, val title: String, val date: Instant, val seedIndex: Int, val json: JsonObject)

    companion object {
        private val sessionRelated = mapOf(
            "plus-one" to "related1S",
            "philosophers-notes" to "relatedPhilosophersnotes",
            "master-class" to "related101Classes"
        )
        private val sessionRelations = listOf("relatedAuthor", "tags")

        val kinds = listOf(
            Kind("plus-one", "plusOnes", "plus-ones", listOf("relatedAuthor", "tags"),
                mapOf("philosophers-notes" to "relatedPhilosophersnote", "master-class" to "related101Class")),
            Kind("philosophers-notes", "philosophersnotes", "philosophersnotes",
                listOf("relatedAuthor", "relatedQuotes", "relatedBigIdeas", "tags"),
                mapOf("philosophers-notes" to "relatedPhilosophersnotes")),
            Kind("master-class", "classes101", "classes101", listOf("relatedAuthor", "tags"), mapOf()),
            Kind("interview", "interviews", "interviews", listOf("relatedAuthor", "tags"),
                mapOf("philosophers-notes" to "relatedPhilosophersnotes")),
            Kind("announcement", "announcements", "announcements", listOf(), mapOf()),
            Kind("coach-session", "masterySeriesVideos", "mastery-series-videos", sessionRelations, sessionRelated, "session"),
            Kind("luminary-session", "luminarySessions", "luminary-sessions", sessionRelations, sessionRelated, "session"),
            Kind("q-and-a", "liveCoachings", "live-coachings", sessionRelations, sessionRelated, "session"),
            Kind("coaching-tools", "coachingTools", "coaching-tools", sessionRelations, sessionRelated, "session"),
            Kind("coach-practice", "coachPractices", "coach-practices", sessionRelations, sessionRelated, "session"),
            Kind("coach-training", "coachTrainingVideos", "coach-training-videos", sessionRelations, sessionRelated, "session")
        )

        /** The seed's relation names and the payload fields they fill. */
        private val relationSeedKeys = mapOf(
            "relatedAuthor" to "author",
            "relatedQuotes" to "quotes",
            "relatedBigIdeas" to "bigIdeas",
            "tags" to "tags"
        )

        /** Fields of a post that name a Vimeo video. */
        private val videoKeys = listOf("videoId", "nonMemberVideoId", "pntvVideoId")

        fun slug(title: String): String =
            title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

        fun uid(id: Int): String = UUID.nameUUIDFromBytes("entry-$id".toByteArray()).toString()
    }

    private val entryDate = "2020-01-01T00:00:00Z"
    private val tags = seed.getAsJsonArray("tags").associate { it.asJsonObject["id"].asInt to it.asJsonObject }
    private val authors = seed.getAsJsonArray("authors").associate { it.asJsonObject["id"].asInt to it.asJsonObject }
    private val quotes = seed.getAsJsonArray("quotes").associate { it.asJsonObject["id"].asInt to it.asJsonObject }
    private val bigIdeas = seed.getAsJsonArray("bigIdeas").associate { it.asJsonObject["id"].asInt to it.asJsonObject }
    val coachClasses = seed.getAsJsonArray("coachClasses").map { it.asJsonObject }

    val posts: List<Post> = seed.getAsJsonArray("posts").mapIndexed { index, element ->
        val json = element.asJsonObject
        val kind = kinds.first { it.raw == json["kind"].asString }
        Post(json["id"].asInt, kind, json["title"].asString, Instant.parse(json["date"].asString), index, json)
    }
    private val postsById = posts.associateBy { it.id }

    /** Every video a post names, with the title of the post that names it. */
    private val videos: Map<String, String> = LinkedHashMap<String, String>().also { videos ->
        posts.forEach { post ->
            val fields = fields(post)
            videoKeys.forEach { key -> fields[key]?.takeIf { it.isJsonPrimitive }?.let { videos.putIfAbsent(it.asString, post.title) } }
            fields["class101AdditionalAsset2"]?.asJsonArray?.forEach { asset ->
                videos.putIfAbsent(asset.asJsonObject["videoId"].asString, asset.asJsonObject["title"].asString)
            }
        }
    }

    val features: JsonObject get() = seed.getAsJsonObject("features")

    fun post(id: Int): Post? = postsById[id]

    fun kindForPath(path: String): Kind? = kinds.firstOrNull { it.path == path }

    fun kindsForSections(sections: Collection<String>): List<Kind> = kinds.filter { it.section in sections }

    fun postsOf(kinds: Collection<Kind>): List<Post> = posts.filter { it.kind in kinds }

    /**
     * Orders posts by "<field> <asc|desc>" (postDate or title), "recommended" (the seed's order)
     * or, for search results, "score". Null for an order the API does not know.
     */
    fun sorted(posts: List<Post>, order: String, scores: Map<Int, Int> = mapOf()): List<Post>? {
        val byDate = compareByDescending<Post> { it.date }
        val comparator: Comparator<Post> = when (order.trim().lowercase()) {
            "postdate desc" -> byDate
            "postdate asc", "postdate" -> compareBy { it.date }
            "title asc", "title" -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.title }
            "title desc" -> compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.title }
            "recommended" -> compareBy { it.seedIndex }
            "score" -> compareByDescending<Post> { scores[it.id] ?: 0 }.then(byDate)
            else -> return null
        }
        return posts.sortedWith(comparator)
    }

    /**
     * Posts whose text holds every word of the query (case ignored), with a score: a word in the
     * title counts 3, in a tag or author name 2, elsewhere 1.
     */
    fun search(query: String, posts: List<Post>): Map<Int, Int> {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val scores = LinkedHashMap<Int, Int>()
        posts.forEach { post ->
            val fields = fields(post)
            val title = post.title.lowercase()
            val names = (ids(post, "tags").mapNotNull { tags[it]?.get("title")?.asString } +
                ids(post, "author").mapNotNull { authors[it]?.let(::authorName) }).joinToString(" ").lowercase()
            val text = listOf("subtitle", "previewDescription", "copywriting", "interviewee", "announcementCopywriting")
                .mapNotNull { fields[it]?.takeIf { value -> value.isJsonPrimitive }?.asString }.joinToString(" ").lowercase()
            var score = 0
            for (word in words) {
                val wordScore = (if (word in title) 3 else 0) + (if (word in names) 2 else 0) + (if (word in text) 1 else 0)
                if (wordScore == 0) return@forEach
                score += wordScore
            }
            scores[post.id] = score
        }
        return scores
    }

    /** One page of posts as a ListingPayload: data and meta.pagination. */
    fun listing(posts: List<Post>, page: Int, perPage: Int, include: Set<String>, root: String): JsonObject {
        val pageItems = posts.drop((page - 1) * perPage).take(perPage)
        val data = JsonArray().apply { pageItems.forEach { add(payload(it, include, root)) } }
        return JsonObject().apply {
            add("data", data)
            add("meta", JsonObject().apply { add("pagination", pagination(posts.size, pageItems.size, perPage, page)) })
        }
    }

    fun pagination(total: Int, count: Int, perPage: Int, page: Int): JsonObject = JsonObject().apply {
        addProperty("total", total)
        addProperty("count", count)
        addProperty("per_page", perPage)
        addProperty("current_page", page)
        addProperty("total_pages", (total + perPage - 1) / perPage)
    }

    /** A post as PostPayload: the envelope, and fields with the relations include asks for in full. */
    fun payload(post: Post, include: Set<String>, root: String): JsonObject {
        val fields = fields(post)
        post.kind.relations.forEach { relation ->
            val ids = ids(post, relationSeedKeys.getValue(relation))
            fields.add(relation, JsonArray().apply { ids.forEach { id -> entry(relation, id, include, root)?.let(::add) } })
        }
        post.kind.relatedKeys.values.toSet().forEach { key -> fields.add(key, JsonArray()) }
        ids(post, "related").forEach { id ->
            val related = postsById[id] ?: return@forEach
            val key = post.kind.relatedKeys[related.kind.raw] ?: return@forEach
            fields.getAsJsonArray(key).add(reference(id, related.title))
        }
        return absolute(envelope(post.id, post.title, post.json["date"].asString, post.kind.section, fields,
            "$root/${post.kind.path}/${slug(post.title)}"), root) as JsonObject
    }

    /** The dashboard's featured posts (PostFeaturedPayload): references with their images. */
    fun featured(root: String): JsonArray = JsonArray().apply {
        seed.getAsJsonArray("dashboard").mapNotNull { postsById[it.asInt] }.forEach { post ->
            val fields = fields(post)
            val image = JsonObject().apply {
                add("videoThumbnail", fields["videoThumbnail"])
                add("coverImage", fields["coverImage"])
                add("authorImage", ids(post, "author").firstOrNull()?.let { authors[it]?.get("authorImage") })
            }
            add(absolute(JsonObject().apply {
                addProperty("id", post.id)
                addProperty("section", post.kind.section)
                addProperty("uri", "${post.kind.path}/${slug(post.title)}")
                addProperty("title", post.title)
                add("fields", image)
            }, root))
        }
    }

    /** A coach class as UserPayload.CoachClass, or null for a slug the seed does not hold. */
    fun coachClass(slug: String): JsonObject? {
        val coachClass = coachClasses.firstOrNull { it["slug"].asString == slug } ?: return null
        val id = coachClass["id"].asInt
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("uid", uid(id))
            addProperty("contentType", "coachClass")
            addProperty("title", coachClass["title"].asString)
            addProperty("slug", slug)
            addProperty("status", "live")
            addProperty("postDate", coachClass["date"].asString)
            addProperty("section", "coachClasses")
            addProperty("sectionName", "Coach Classes")
            addProperty("type", "coachClasses")
        }
    }

    /**
     * Vimeo's video object for an id a post names, with its download renditions (VideoFile: quality,
     * type, width, height, link, size, md5), or null for an id no post names.
     */
    fun video(id: String, root: String): JsonObject? {
        val name = videos[id] ?: return null
        val files = JsonArray()
        // Every video gets the same renditions: those entries of the seed's videoFiles whose media
        // file exists. Vimeo, by contrast, lists each video's own files.
        seed.getAsJsonArray("videoFiles").forEach { element ->
            val file = element.asJsonObject
            val bytes = media(file["file"].asString.removePrefix("media/")) ?: return@forEach
            files.add(JsonObject().apply {
                addProperty("quality", file["quality"].asString)
                addProperty("type", "video/mp4")
                addProperty("width", file["width"].asInt)
                addProperty("height", file["height"].asInt)
                addProperty("link", "$root/${file["file"].asString}")
                addProperty("size", bytes.size.toLong())
                addProperty("md5", MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) })
            })
        }
        val largest = files.lastOrNull()?.asJsonObject
        return JsonObject().apply {
            addProperty("uri", "/videos/$id")
            addProperty("name", name)
            addProperty("link", "$root/videos/$id")
            // Every video reports the single length the seed holds in videoSeconds, unlike Vimeo,
            // where duration is each video's own length in seconds.
            addProperty("duration", seed["videoSeconds"].asInt)
            addProperty("width", largest?.get("width")?.asInt ?: 0)
            addProperty("height", largest?.get("height")?.asInt ?: 0)
            addProperty("status", "available")
            add("files", files)
            add("download", files.deepCopy())
        }
    }

    /** The kind's default fields overlaid with the post's own. */
    private fun fields(post: Post): JsonObject {
        val fields = seed.getAsJsonObject("defaults").getAsJsonObject(post.kind.defaults)?.deepCopy() ?: JsonObject()
        post.json.getAsJsonObject("fields")?.entrySet()?.forEach { (key, value) -> fields.add(key, value.deepCopy()) }
        return fields
    }

    private fun ids(post: Post, key: String): List<Int> = post.json.getAsJsonArray(key)?.map { it.asInt } ?: listOf()

    private fun authorName(author: JsonObject) = "${author["firstName"].asString} ${author["lastName"].asString}"

    /**
     * A related entry: a tag (TagPayload), or an author, quote or big idea, in full (PostPayload with
     * its own relations as include asks) when include names the relation, else a reference.
     */
    private fun entry(relation: String, id: Int, include: Set<String>, root: String): JsonObject? {
        if (relation == "tags") {
            val tag = tags[id] ?: return null
            val title = tag["title"].asString
            return JsonObject().apply {
                addProperty("id", id)
                addProperty("uid", uid(id))
                addProperty("title", title)
                addProperty("slug", slug(title))
            }
        }
        val (title, section, fields) = when (relation) {
            "relatedAuthor" -> {
                val author = authors[id] ?: return null
                Triple(authorName(author), "authors", author.deepCopy().apply { remove("id") })
            }
            "relatedQuotes" -> {
                val quote = quotes[id] ?: return null
                val authorId = quote["author"].asInt
                Triple(quote["quote"].asString, "quotes", JsonObject().apply {
                    addProperty("quote", quote["quote"].asString)
                    add("relatedAuthor", JsonArray().apply { entry("relatedAuthor", authorId, include, root)?.let(::add) })
                    addProperty("quoteAuthor", authors[authorId]?.let(::authorName) ?: "")
                })
            }
            else -> {
                val bigIdea = bigIdeas[id] ?: return null
                Triple(bigIdea["title"].asString, "bigIdeas", bigIdea.deepCopy().apply {
                    remove("id")
                    remove("title")
                    val quoteIds = remove("quotes")?.asJsonArray?.map { it.asInt } ?: listOf()
                    add("relatedQuotes", JsonArray().apply { quoteIds.forEach { entry("relatedQuotes", it, include, root)?.let(::add) } })
                })
            }
        }
        if (relation !in include) return reference(id, title)
        return envelope(id, title, entryDate, section, fields, null)
    }

    private fun reference(id: Int, title: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("uid", uid(id))
        addProperty("title", title)
    }

    private fun envelope(id: Int, title: String, date: String, section: String, fields: JsonObject, url: String?) =
        JsonObject().apply {
            addProperty("id", id)
            addProperty("uid", uid(id))
            addProperty("modified", date)
            addProperty("title", title)
            addProperty("slug", slug(title))
            addProperty("url", url)
            addProperty("status", "live")
            add("fields", fields)
            addProperty("postDate", date)
            addProperty("section", section)
            addProperty("type", section)
        }

    /** Media paths the seed holds relative ("media/...") made absolute URLs under the root. */
    private fun absolute(element: JsonElement, root: String): JsonElement = when {
        element.isJsonObject -> element.asJsonObject.apply { entrySet().forEach { it.setValue(absolute(it.value, root)) } }
        element.isJsonArray -> element.asJsonArray.apply { for (i in 0 until size()) set(i, absolute(get(i), root)) }
        element.isJsonPrimitive && element.asJsonPrimitive.isString && element.asString.startsWith("media/") ->
            JsonPrimitive("$root/${element.asString}")
        else -> element
    }
}
