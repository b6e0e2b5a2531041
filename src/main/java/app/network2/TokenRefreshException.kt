package app.network2

/**
 * Thrown when an access token could not be refreshed.
 */
class TokenRefreshException(message: String) : Exception(message)
