// Stands in for the app's backend servers: the REST API under /api/v3/ (api/ApiV3.kt and
// api/ApiAuthenticator.kt), the remote-features file (/flags-v1.json, app/features/
// RemoteFeaturesProvider.kt), Vimeo's /videos/{id} (vimeo-networking's VimeoClient) and the media
// files the content names. An in-process HTTP server on 127.0.0.1 with a free port, serving the
// seed file beside it and in-memory accounts; the system property optimize.server holds its root.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.function.Function

object BackendServer {
    /** The setting the app reads its server root from. */
    const val PROPERTY = "optimize.server"

    /**
     * Where the running server is kept for the whole JVM: Robolectric loads this class once per
     * sandbox, so the server sits behind a JDK type every class loader shares.
     */
    private const val INSTANCE_KEY = "backend.BackendServer.instance"

    /**
     * Starts the server the first time it is called in this JVM (later calls find it running),
     * sets the system property optimize.server to its root URL and returns that root,
     * http://127.0.0.1:<port> without a trailing slash.
     */
    @JvmStatic
    fun start(): String = synchronized(System.getProperties()) {
        val root = (instance() ?: launch()).apply(listOf("root")) as String
        System.setProperty(PROPERTY, root)
        root
    }

    /** Accounts, tokens, lists, push tokens, reset mails and features back to the seed. */
    @JvmStatic
    fun reset() {
        call("reset")
    }

    /** Serves the remote feature [name] (a flag of /flags-v1.json) as [value] until the next reset. */
    @JvmStatic
    fun setFeature(name: String, value: Boolean) {
        call("setFeature", name, value.toString())
    }

    /** The post ids in a user's list ("faves", "completed", "savedForLater"), in the list's order. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun listItems(email: String, handle: String): List<String> = call("listItems", email, handle) as List<String>

    /** The push-notification tokens registered for a user. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun pushTokens(email: String): List<String> = call("pushTokens", email) as List<String>

    /** The emails of the accounts a password-reset mail was sent for, oldest first. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun passwordResetMails(): List<String> = call("passwordResetMails") as List<String>

    /** A user's profile (userId, email, firstName, lastName), or null for an email no account has. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun account(email: String): Map<String, Any>? = call("account", email) as Map<String, Any>?

    @Suppress("UNCHECKED_CAST")
    private fun instance() = System.getProperties()[INSTANCE_KEY] as Function<List<String>, Any?>?

    private fun call(vararg args: String): Any? =
        (synchronized(System.getProperties()) { instance() } ?: throw IllegalStateException("BackendServer is not started"))
            .apply(args.toList())

    private fun launch(): Function<List<String>, Any?> {
        val server = Server()
        System.getProperties()[INSTANCE_KEY] = server
        return server
    }

    private class Server : Function<List<String>, Any?> {
        private val gson: Gson = GsonBuilder().create()
        private val media = HashMap<String, ByteArray?>()
        private val seed = JsonParser.parseString(resource("seed.json")!!.toString(Charsets.UTF_8)).asJsonObject
        private val content = Content(seed, ::mediaFile)
        private val accounts = Accounts(seed.getAsJsonArray("accounts"), content)
        private val features = HashMap<String, Boolean>()
        private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        private val root = "http://127.0.0.1:${http.address.port}"

        init {
            http.executor = Executors.newFixedThreadPool(4) { Thread(it, "backend-server").apply { isDaemon = true } }
            http.createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            // Started from a daemon thread, so the server's own dispatcher thread is one too and
            // never keeps the JVM alive.
            Thread { http.start() }.apply { isDaemon = true; start(); join() }
        }

        /** The test-facing views, called across class loaders with JDK types only. */
        override fun apply(args: List<String>): Any? = synchronized(this) {
            when (args[0]) {
                "root" -> root
                "reset" -> { accounts.reset(); features.clear() }
                "setFeature" -> { features[args[1]] = args[2].toBoolean() }
                "listItems" -> accounts.byEmail(args[1])?.lists?.get(args[2])?.toList() ?: listOf<String>()
                "pushTokens" -> accounts.byEmail(args[1])?.pushTokens?.toList() ?: listOf<String>()
                "passwordResetMails" -> accounts.resetMails.toList()
                "account" -> accounts.byEmail(args[1])?.let {
                    mapOf("userId" to it.userId, "email" to it.email, "firstName" to it.firstName, "lastName" to it.lastName)
                }
                else -> throw IllegalArgumentException(args[0])
            }
        }

        private fun resource(name: String): ByteArray? =
            BackendServer::class.java.getResourceAsStream("/backend/$name")?.use { it.readBytes() }

        private fun mediaFile(name: String): ByteArray? = synchronized(media) {
            if (name.split('/').any { it.isEmpty() || it == "." || it == ".." }) return null
            media.getOrPut(name) { resource("media/$name") }
        }

        private fun handle(exchange: HttpExchange) {
            val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            try {
                when {
                    path == listOf("flags-v1.json") -> json(exchange, 200, synchronized(this) {
                        content.features.deepCopy().apply { features.forEach { (name, value) -> addProperty(name, value) } }
                    })
                    // A request for /videos/{id} is answered whatever its method, and no access
                    // token is checked, unlike Vimeo's API, which refuses requests without a valid
                    // token.
                    path.size == 2 && path[0] == "videos" ->
                        json(exchange, 200, content.video(path[1], root) ?: throw ApiError(404, "The requested video could not be found"))
                    path.size >= 2 && path[0] == "media" -> serveMedia(exchange, path.drop(1).joinToString("/"))
                    path.size > 2 && path[0] == "api" && path[1] == "v3" -> {
                        val result = synchronized(this) { api(exchange, path.drop(2)) }
                        json(exchange, 200, result)
                    }
                    else -> throw ApiError(404, "Not found")
                }
            } catch (e: ApiError) {
                json(exchange, e.status, JsonObject().apply { addProperty("error", e.message) })
            } catch (e: Exception) {
                json(exchange, 500, JsonObject().apply { addProperty("error", e.toString()) })
            }
        }

        /** Answers one /api/v3/ request; refusals are thrown as ApiError. */
        private fun api(exchange: HttpExchange, path: List<String>): JsonElement {
            val method = exchange.requestMethod
            val query = query(exchange)
            val include = (query["include"] ?: "relatedBigIdeas,relatedQuotes,relatedAuthor").split(',').map { it.trim() }.toSet()
            fun route(vararg parts: String) = path.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
            fun user() = accounts.authorized(token(exchange))
            fun success(value: Boolean = true) = JsonObject().apply { addProperty("success", value) }
            fun methods(vararg allowed: String) {
                if (method !in allowed) throw ApiError(405, "$method is not allowed here")
            }

            // Content is served without a token, but a token that is sent must be valid.
            fun checkToken() = token(exchange)?.let { if (!accounts.isKnownToken(it)) throw ApiError(403, "The access token is not valid") }

            return when {
                route("oauth", "token") -> { methods("POST"); accounts.grant(body(exchange)) }
                route("account", "login") -> {
                    methods("POST")
                    val body = body(exchange)
                    val (account, token) = accounts.login(string(body, "loginName"), string(body, "password"))
                    accounts.userPayload(account, token)
                }
                route("account", "send-password-reset-email") -> {
                    methods("POST")
                    if (accounts.sendPasswordReset(string(body(exchange), "loginName"))) success()
                    else success(false).apply { addProperty("error", "No account was found for that login name") }
                }
                route("account", "user") -> when (method) {
                    "PUT" -> {
                        val body = body(exchange)
                        val account = accounts.create(string(body, "email"), string(body, "first_name"), string(body, "last_name"), string(body, "password"))
                        accounts.userPayload(account, null)
                    }
                    "GET" -> accounts.userPayload(user(), token(exchange))
                    "POST" -> { accounts.updateProfile(user(), body(exchange)); success() }
                    else -> throw ApiError(405, "$method is not allowed here")
                }
                route("account", "user", "dashboard") -> {
                    methods("GET"); checkToken()
                    JsonObject().apply { add("dailyWisdom", content.featured(root)) }
                }
                route("account", "user", "lists", "*") -> {
                    methods("GET", "POST")
                    val account = user()
                    val handle = path[3]
                    if (method == "POST") {
                        val items = accounts.list(account, handle)
                        val elementId = string(body(exchange), "elementId")
                        if (elementId.toIntOrNull()?.let { content.post(it) } == null) throw ApiError(404, "No post with id $elementId")
                        if (elementId !in items) items.add(0, elementId)
                    }
                    accounts.listReference(account, handle)
                }
                route("account", "user", "lists", "*", "items") && method == "GET" -> {
                    val ids = accounts.list(user(), path[3])
                    val posts = ids.mapNotNull { id -> id.toIntOrNull()?.let { content.post(it) } }
                    content.listing(posts, page(query), perPage(query), include, root)
                }
                route("account", "user", "lists", "*", "*") -> {
                    methods("DELETE")
                    val account = user()
                    if (!accounts.list(account, path[3]).remove(path[4])) throw ApiError(404, "Post ${path[4]} is not in the list")
                    accounts.listReference(account, path[3])
                }
                route("account", "user", "push-notifications", "token") -> {
                    methods("POST")
                    val account = user()
                    val token = string(body(exchange), "token")
                    if (token !in account.pushTokens) account.pushTokens.add(token)
                    success()
                }
                route("account", "user", "push-notifications", "token", "delete") -> {
                    methods("POST")
                    // The app signs out before it unregisters (SessionManager.logout), so no access
                    // token comes with it: the device token alone names what to delete.
                    val token = string(body(exchange), "token")
                    val account = accounts.accounts.firstOrNull { token in it.pushTokens }
                        ?: throw ApiError(404, "The device token is not registered")
                    account.pushTokens.remove(token)
                    success()
                }
                route("search") -> {
                    methods("GET")
                    checkToken()
                    val sections = (query["section"] ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    val kinds = if (sections.isEmpty()) Content.kinds else content.kindsForSections(sections)
                    val scores = content.search(query["search"] ?: "", content.postsOf(kinds))
                    val found = content.postsOf(kinds).filter { it.id in scores }
                    val order = query["order"] ?: "score"
                    val sorted = content.sorted(found, order, scores) ?: throw ApiError(400, "Unknown order $order")
                    content.listing(sorted, page(query), perPage(query), include, root)
                }
                route("announcements") -> {
                    methods("GET")
                    checkToken()
                    val announcements = content.sorted(content.postsOf(listOf(kind("announcements"))), "postDate desc")!!
                    content.listing(announcements, 1, maxOf(announcements.size, 1), include, root)
                }
                route("*") -> {
                    methods("GET")
                    checkToken()
                    val order = query["order"] ?: "postDate desc"
                    val posts = content.sorted(content.postsOf(listOf(kind(path[0]))), order) ?: throw ApiError(400, "Unknown order $order")
                    content.listing(posts, page(query), perPage(query), include, root)
                }
                route("*", "*") -> {
                    methods("GET")
                    checkToken()
                    val kind = kind(path[0])
                    val post = path[1].toIntOrNull()?.let { content.post(it) }?.takeIf { it.kind == kind }
                        ?: throw ApiError(404, "No ${kind.path} post with id ${path[1]}")
                    content.payload(post, include, root)
                }
                else -> throw ApiError(404, "Not found")
            }
        }

        private fun kind(path: String) = content.kindForPath(path) ?: throw ApiError(404, "No content type $path")

        /** The access token the app sends in x-access-token (or as a Bearer authorization). */
        private fun token(exchange: HttpExchange): String? =
            exchange.requestHeaders.getFirst("x-access-token")
                ?: exchange.requestHeaders["Authorization"]?.firstOrNull { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

        private fun query(exchange: HttpExchange): Map<String, String> =
            (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val name = it.substringBefore('=')
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }

        private fun page(query: Map<String, String>): Int = number(query, "page", 1)

        private fun perPage(query: Map<String, String>): Int = number(query, "per_page", 20)

        private fun number(query: Map<String, String>, name: String, default: Int): Int {
            val value = query[name] ?: return default
            return value.toIntOrNull()?.takeIf { it >= 1 } ?: throw ApiError(400, "$name must be a positive number")
        }

        private fun body(exchange: HttpExchange): JsonObject = try {
            JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            throw ApiError(400, "The request body is not a JSON object")
        }

        private fun string(body: JsonObject, name: String): String =
            body[name]?.takeIf { it.isJsonPrimitive }?.asString ?: throw ApiError(400, "$name is required")

        private fun json(exchange: HttpExchange, status: Int, element: JsonElement) {
            val bytes = gson.toJson(element).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }

        /** A media file with its Content-Length; a "Range: bytes=a-b" request gets that part (206). */
        private fun serveMedia(exchange: HttpExchange, name: String) {
            val bytes = mediaFile(name) ?: throw ApiError(404, "No media file $name")
            val type = when (name.substringAfterLast('.')) {
                "mp3" -> "audio/mpeg"
                "mp4" -> "video/mp4"
                "pdf" -> "application/pdf"
                "png" -> "image/png"
                "txt" -> "text/plain; charset=utf-8"
                else -> "application/octet-stream"
            }
            exchange.responseHeaders.set("Content-Type", type)
            exchange.responseHeaders.set("Accept-Ranges", "bytes")
            var start = 0
            var end = bytes.size - 1
            var status = 200
            val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range") ?: "")
            if (range != null) {
                val (from, to) = range.destructured
                if (from.isEmpty()) start = maxOf(0, bytes.size - (to.toIntOrNull() ?: 0))
                else { start = from.toInt(); if (to.isNotEmpty()) end = minOf(end, to.toInt()) }
                if (start > end) {
                    exchange.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
                    exchange.sendResponseHeaders(416, -1)
                    return
                }
                status = 206
                exchange.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
            }
            val length = end - start + 1
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.set("Content-Length", length.toString())
                exchange.sendResponseHeaders(status, -1)
                return
            }
            exchange.sendResponseHeaders(status, length.toLong())
            exchange.responseBody.write(bytes, start, length)
        }
    }
}
