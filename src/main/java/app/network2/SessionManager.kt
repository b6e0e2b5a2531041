/*
 * Implements Session by delegating credentials to a credentials store and account and membership
 * data to a preferences store. It also ties the log session id and push-token registration to
 * login and logout.
 */
package app.network2

import app.account.PreferencesStore
import app.logging.ReleaseTree
import app.notification.PushTokenRegistrar
import app.storage.clearCredentials
import app.storage.PreferencesCredentialsStore
import io.intercom.android.sdk.Intercom
import me.optimize.data.model.Account
import me.optimize.features.signup.MembershipErrorInfo
import java.util.UUID

class SessionManager(
    private val credentialsStore: PreferencesCredentialsStore,
    private val sharedPreferencesProvider: PreferencesStore
) : Session {

    /**
     * Assigned after construction. While null, push-token registration and unregistration are
     * skipped.
     */
    var pushTokenRegistrar: PushTokenRegistrar? = null

    /**
     * Created once per instance. Every caller must use this same instance as the lock.
     */
    override val lock = Object()

    override val accessToken: String?
        get()=credentialsStore.accessToken

    override fun setAccessToken(token: String) {
        credentialsStore.setAccessToken(token)
    }

    override val account: Account?
        get() = sharedPreferencesProvider.getAccount()

    override fun setAccount(account: Account) {
        sharedPreferencesProvider.saveAccount(account)
        // Log entries carry the account id as their session id from this point on.
        ReleaseTree.setSessionId(account.id.toString())

        pushTokenRegistrar?.register(null)
    }


    override fun logout() {
        sharedPreferencesProvider.clearAccount()
        clearCredentials()
        Intercom.client().logout()

        pushTokenRegistrar?.unregister(null)

        // A fresh random id means log entries written after logout are not tied to the previous
        // account.
        ReleaseTree.setSessionId(UUID.randomUUID().toString())
    }

    /**
     * Only the presence of an access token is checked. A stored password alone does not count.
     */
    override fun hasStoredCredentials()=credentialsStore.hasAccessToken()

    override fun clearCredentials() {
        credentialsStore.clearCredentials()
    }

    override fun setPassword(password: String) {
        credentialsStore.setPassword(password)
    }

    override val membershipError: MembershipErrorInfo?
        get() = sharedPreferencesProvider.membershipError
}
