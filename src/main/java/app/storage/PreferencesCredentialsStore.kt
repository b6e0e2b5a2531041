/*
 * Keeps the password and the access token in a PreferencesStore under fixed keys. Values are
 * written through putEncrypted, the token is read back through getDecrypted, and the clear methods
 * remove the keys.
 */
package app.storage

import app.account.PreferencesStore

class PreferencesCredentialsStore(
        sharedPreferencesProvider: PreferencesStore
) : ClearableCredentials {
    private val preferences: PreferencesStore = sharedPreferencesProvider

    val accessToken: String?
        get() = preferences.getDecrypted("accessToken", null)

    override fun clearAccessToken() {
        preferences.remove("accessToken")
    }

    override fun clearPassword() {
        preferences.remove("password")
    }

    /**
     * Checks only that the key exists, without reading or decrypting the stored value.
     */
    fun hasAccessToken(): Boolean {
        return preferences.hasKey("accessToken")
    }

    fun setAccessToken(token: String) {
        preferences.putEncrypted("accessToken", token)
    }

    fun setPassword(password: String) {
        preferences.putEncrypted("password", password)
    }
}
