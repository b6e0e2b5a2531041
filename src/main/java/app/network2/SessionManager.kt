package app.network2

import app.account.PreferencesStore
import app.logging.ReleaseTree
import app.notification.PushTokenRegistrar
import app.storage.CredentialsClearer
import app.storage.PreferencesCredentialsStore
import io.intercom.android.sdk.Intercom
import me.optimize.data.model.Account
import me.optimize.features.signup.MembershipErrorInfo
import java.util.UUID

class SessionManager(
    private val credentialsStore: PreferencesCredentialsStore,
    private val sharedPreferencesProvider: PreferencesStore
) : Session {

    var intercom: PushTokenRegistrar? = null

    override val lock = Object()

    override val accessToken: String?
        get()=credentialsStore.accessToken

    override fun setAccessToken(token: String) {
        credentialsStore.accessToken=token
    }

    override val account: Account?
        get() = sharedPreferencesProvider.account

    override fun setAccount(account: Account) {
        sharedPreferencesProvider.saveAccount(account)
        ReleaseTree.sessionId = account.id.toString()

        intercom?.register(null)
    }


    override fun logout2() {
        sharedPreferencesProvider.clearAccount()
        clearCredentials()
        Intercom.client().logout()

        intercom?.unregister(null)

        ReleaseTree.sessionId = UUID.randomUUID().toString()
    }

    override fun hasStoredCredentials()=credentialsStore.hasAccessToken()

    override fun clearCredentials() {
        CredentialsClearer.clearCredentials(credentialsStore)
    }

    override fun setPassword(password: String) {
        credentialsStore.password=password
    }

    override val membershipError: MembershipErrorInfo?
        get() = sharedPreferencesProvider.membershipError
}
