/*
 * Lets callers wipe the stored password and the access token independently.
 */
package app.storage

/**
 * Stored credentials that can be cleared, one kind at a time.
 */
interface ClearableCredentials {
    fun clearPassword()

    fun clearAccessToken()
}
