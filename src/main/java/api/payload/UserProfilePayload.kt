package api.payload

/**
 * Holds a numeric user id plus names, email and password.
 */
data class UserProfilePayload(
        val userId: Int,
        val firstName: String,
        val lastName: String,
        val email: String,
        val password: String)
