package app.model

/**
 * What the sign-up form collects for a new account; AccountRepository.createAccount sends it.
 */
class AccountModel(
    val first_name: String,
    val last_name: String,
    val email: String,
    val password: String
)
