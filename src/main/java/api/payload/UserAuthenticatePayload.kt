package api.payload

/**
 * Holds a login name and password as two read-only fields.
 */
data class UserAuthenticatePayload(
        val loginName: String,
        val password: String)
