package app.account

/**
 * What the sign-up form collects to create an account.
 */
data class AccountModel(
    val firstName: String,
    val lastName: String,
    val email: String,
    val password: String
)
