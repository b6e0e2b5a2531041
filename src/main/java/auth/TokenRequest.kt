package auth

/**
 * The body of POST oauth/token: the grant type and the credentials it needs.
 */
data class TokenRequest(
    val grant_type: String,
    val refresh_token: String,
    val client_id: String,
    val client_secret: String
)
