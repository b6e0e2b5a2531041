// Stands in for the account side of the app's backend (api/ApiV3.kt's account/... endpoints and
// api/ApiAuthenticator.kt's oauth/token): accounts, access tokens, each user's lists, push tokens
// and password-reset mails, held in memory and started from the seed file's accounts.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.security.SecureRandom

/** A refusal the API answers with its error shape, {"error": message}, and this HTTP status. */
internal class ApiError(val status: Int, message: String) : Exception(message)

internal class Accounts(private val seed: JsonArray, private val content: Content) {

    class Account(
        val userId: Int,
        val username: String,
        var email: String,
        var password: String,
        var firstName: String,
        var lastName: String,
        val member: Boolean,
        val coachLevel: Int,
        val coachClasses: List<String>,
        val lists: Map<String, MutableList<String>>
    ) {
        val pushTokens = mutableListOf<String>()
        val isCoach: Boolean get() = coachLevel > 0
    }

    companion object {
        /** The list handles of the app's MyListFilter, with their titles. */
        val listTitles = linkedMapOf("faves" to "Favorites", "completed" to "Completed", "savedForLater" to "Saved for Later")
    }

    private val random = SecureRandom()
    val accounts = mutableListOf<Account>()
    private val tokens = HashMap<String, Account>()
    private val refreshTokens = HashMap<String, Account>()
    val resetMails = mutableListOf<String>()

    init {
        reset()
    }

    /** Back to the seed's accounts and lists; every token is forgotten. */
    fun reset() {
        accounts.clear()
        tokens.clear()
        refreshTokens.clear()
        resetMails.clear()
        seed.forEach { element ->
            val json = element.asJsonObject
            val lists = listTitles.keys.associateWith { handle ->
                json.getAsJsonObject("lists")?.getAsJsonArray(handle)?.map { it.asString }?.toMutableList() ?: mutableListOf()
            }
            accounts.add(Account(
                json["userId"].asInt, json["username"].asString, json["email"].asString, json["password"].asString,
                json["firstName"].asString, json["lastName"].asString, json["member"]?.asBoolean ?: false,
                json["coachLevel"]?.asInt ?: 0, json.getAsJsonArray("coachClasses")?.map { it.asString } ?: listOf(), lists
            ))
        }
    }

    fun byEmail(email: String): Account? = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun byLogin(loginName: String): Account? =
        byEmail(loginName) ?: accounts.firstOrNull { it.username == loginName.trim() }

    /** The account the token was issued to; 403 for a missing or unknown token. */
    fun authorized(token: String?): Account =
        token?.let { tokens[it] } ?: throw ApiError(403, "A valid access token is required")

    fun isKnownToken(token: String) = tokens.containsKey(token)

    /** A new account (PUT account/user); it has no membership until one is bought. */
    fun create(email: String, firstName: String, lastName: String, password: String): Account {
        if (!email.contains("@")) throw ApiError(400, "A valid email address is required")
        if (password.isEmpty()) throw ApiError(400, "A password is required")
        if (byEmail(email) != null) throw ApiError(409, "An account with this email already exists")
        val account = Account(
            (accounts.maxOfOrNull { it.userId } ?: 1000) + 1, email.trim(), email.trim(), password, firstName, lastName,
            false, 0, listOf(), listTitles.keys.associateWith { mutableListOf() }
        )
        accounts.add(account)
        return account
    }

    /** Checks the credentials and issues a new access token for the account. */
    fun login(loginName: String, password: String): Pair<Account, String> {
        val account = byLogin(loginName)?.takeIf { it.password == password }
            ?: throw ApiError(401, "Invalid login name or password")
        return account to issueToken(account)
    }

    /** oauth/token: a password or refresh_token grant gives an AccessToken. */
    fun grant(body: JsonObject): JsonObject {
        fun field(vararg names: String) = names.firstNotNullOfOrNull { body[it]?.takeIf { v -> v.isJsonPrimitive }?.asString }
        val account = when (field("grant_type")) {
            "password" -> byLogin(field("username", "loginName") ?: "")?.takeIf { it.password == field("password") }
            "refresh_token" -> field("refresh_token")?.let { refreshTokens.remove(it) }
            else -> throw ApiError(400, "unsupported_grant_type")
        } ?: throw ApiError(400, "invalid_grant")
        val refreshToken = newToken()
        refreshTokens[refreshToken] = account
        return JsonObject().apply {
            addProperty("access_token", issueToken(account))
            // expires_in says 3600 seconds, but here an access token stays in tokens until
            // reset(). An OAuth 2.0 server stops accepting an access token once its lifetime has
            // passed; this stub never does.
            addProperty("expires_in", 3600)
            addProperty("token_type", "Bearer")
            addProperty("scope", "user")
            addProperty("refresh_token", refreshToken)
        }
    }

    /** POST account/user: the password confirms the change; the email must stay free. */
    fun updateProfile(account: Account, body: JsonObject) {
        val userId = body["userId"]?.asInt
        if (userId != account.userId) throw ApiError(403, "The profile belongs to another user")
        if (body["password"]?.asString != account.password) throw ApiError(400, "The password is not correct")
        val email = body["email"]?.asString?.trim() ?: ""
        if (!email.contains("@")) throw ApiError(400, "A valid email address is required")
        byEmail(email)?.let { if (it !== account) throw ApiError(409, "An account with this email already exists") }
        account.email = email
        account.firstName = body["firstName"]?.asString ?: account.firstName
        account.lastName = body["lastName"]?.asString ?: account.lastName
    }

    /** Records the reset mail for a known login name; false for an unknown one. */
    fun sendPasswordReset(loginName: String): Boolean {
        val account = byLogin(loginName) ?: return false
        resetMails.add(account.email)
        return true
    }

    fun list(account: Account, handle: String): MutableList<String> =
        account.lists[handle] ?: throw ApiError(404, "No list named $handle")

    /** A list as ContentReference: id, title, reference, handle and the post ids it holds. */
    fun listReference(account: Account, handle: String): JsonObject {
        val items = list(account, handle)
        return JsonObject().apply {
            addProperty("id", account.userId * 10 + listTitles.keys.indexOf(handle))
            addProperty("title", listTitles.getValue(handle))
            addProperty("reference", "${account.userId}/$handle")
            addProperty("handle", handle)
            add("itemIds", JsonArray().apply { items.forEach { add(it) } })
        }
    }

    /** The user as UserPayload, with the token it is known by. */
    fun userPayload(account: Account, token: String?): JsonObject {
        val coachClasses = JsonArray().apply { account.coachClasses.forEach { slug -> content.coachClass(slug)?.let(::add) } }
        val fields = JsonObject().apply {
            add("userMembership", if (account.member) access(account, "member") else JsonNull.INSTANCE)
            addProperty("userManualMembershipLifetime", false)
            addProperty("applePayMembership", false)
            add("userCoach", if (account.isCoach) access(account, "coach") else JsonNull.INSTANCE)
            add("coachClass", coachClasses)
            addProperty("coachLevel", if (account.isCoach) account.coachLevel.toString() else null)
            addProperty("userManualCoachLifetime", false)
            addProperty("legacyId", null as String?)
        }
        return JsonObject().apply {
            addProperty("userId", account.userId)
            addProperty("appUserId", "app-${account.userId}")
            addProperty("username", account.username)
            addProperty("firstName", account.firstName)
            addProperty("lastName", account.lastName)
            addProperty("email", account.email)
            addProperty("customerId", "customer-${account.userId}")
            addProperty("isActiveMember", account.member)
            addProperty("isActiveCoach", account.isCoach)
            addProperty("coachLevel", account.coachLevel)
            addProperty("coachLevelCompleted", false)
            add("availableCoachContent", JsonArray().apply {
                if (account.isCoach) Content.kinds.filter { it.defaults == "session" }.forEach { add(it.section) }
            })
            add("completedItemIds", JsonArray().apply { list(account, "completed").forEach { add(it) } })
            add("fields", fields)
            addProperty("token", token)
        }
    }

    /** UserPayload.ContentAccess of an active subscription. */
    private fun access(account: Account, access: String) = JsonObject().apply {
        listOf("suspended", "refunded", "canceled", "expired", "paused", "incomplete", "trialing").forEach { addProperty(it, false) }
        addProperty("active", true)
        addProperty("cancelable", true)
        addProperty("summary", "Active")
        addProperty("access", access)
        addProperty("orderId", "order-${account.userId}-$access")
        addProperty("subscriptionInterval", "year")
        addProperty("status", "active")
        addProperty("type", "subscription")
    }

    private fun issueToken(account: Account): String = newToken().also { tokens[it] = account }

    private fun newToken(): String = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
