package api.payload

/**
 * A read-only holder for a single login name, compared by value.
 */
data class UserPasswordResetPayload(
        val loginName: String)
