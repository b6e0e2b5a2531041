package api.payload

/**
 * Holds email, both names and password; the name fields use snake_case.
 */
data class UserCreatePayload(
        val email: String,
        val first_name: String,
        val last_name: String,
        val password: String)
