/*
 * Defines the login state the network layer depends on: access token, account, stored credentials,
 * membership error, and a lock object that callers synchronize on.
 */
package app.network2

import me.optimize.data.model.Account
import me.optimize.features.signup.MembershipErrorInfo

interface Session {
    val accessToken: String?
    fun setAccessToken(token: String)

    val account: Account?
    fun setAccount(account: Account)

    fun logout()
    fun hasStoredCredentials(): Boolean
    fun clearCredentials()
    /**
     * AccessTokenInterceptor and TokenAuthenticator both synchronize on this object, so their
     * token reads and writes never interleave.
     */
    val lock: Any
    fun setPassword(password: String)
    val membershipError: MembershipErrorInfo?
}
