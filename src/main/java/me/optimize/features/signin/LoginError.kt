/*
 * Lists the login form faults: blank username, blank password or a malformed email.
 */
package me.optimize.features.signin

enum class LoginError {
    EMPTY_USERNAME,
    EMPTY_PASSWORD,
    EMAIL_INVALID
}
