/*
 * Removes both the stored password and the access token from any ClearableCredentials, password
 * first.
 */
package app.storage

fun ClearableCredentials.clearCredentials() {
    clearPassword()
    clearAccessToken()
}
