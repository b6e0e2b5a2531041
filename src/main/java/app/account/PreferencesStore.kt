/*
 * Persists app settings and the cached account in one SharedPreferences file. Selected string
 * values pass through EncryptedPreferences on the way in and out. Writes use apply, so later reads
 * see each change at once while it reaches disk asynchronously. Per-list sync dates are kept under
 * keys built from each list's handle.
 */
package app.account

import android.content.SharedPreferences
import app.mylist.MyListFilter
import app.security.EncryptedPreferences
import app.tracking.Clock
import com.google.gson.Gson
import me.optimize.data.model.Account
import me.optimize.features.signup.MembershipErrorInfo
import timber.log.Timber
import java.util.Date

class PreferencesStore(
        private val sharedPreferences: SharedPreferences,
        private val secureEncryption: EncryptedPreferences,
        private val gson: Gson
) {

    /**
     * Reads true until markFirstRunDone has written false.
     */
    val isFirstRun: Boolean
        get() = sharedPreferences.getBoolean("IS_FIRST_RUN", true)

    var versionCode: Long
        get() = sharedPreferences.getLong("VERSION_CODE", 0L)
        set(value) = sharedPreferences.edit().putLong("VERSION_CODE", value).apply()

    val membershipError: MembershipErrorInfo?
        get() {
            val jsonString: String = sharedPreferences.getString("MEMBERSHIP_SUBMISSION_ERROR", "") ?: ""
            return MembershipErrorInfo.fromJson2(jsonString)
        }

    fun hasKey(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    /**
     * The default is encrypted too, so a missing key and a stored value take the same decrypt
     * path. A null default is encrypted as an empty string. Any decrypt failure is logged and
     * returns null.
     */
    fun getDecrypted(key: String, defaultValue: String?): String? {
        val encryptedDefaultValue = secureEncryption.encrypt(defaultValue ?: "")
        val encryptedValue = sharedPreferences.getString(key, encryptedDefaultValue) ?: encryptedDefaultValue
        return try {
            secureEncryption.decrypt(encryptedValue)
        } catch (e: Exception) {
            Timber.e("Decryption failed: ${e.localizedMessage}")
            null
        }
    }

    fun putEncrypted(key: String, value: String) {
        sharedPreferences.edit().putString(key, secureEncryption.encrypt(value)).apply()
    }

    fun remove(key: String) {
        sharedPreferences.edit().run {
            remove(key)
            apply()
        }

    }

    fun getLastSyncDate(list: MyListFilter): Date {
        val key = syncKey(list.handle)
        // A list that was never synced reads as synced at the current Clock time, not at epoch
        // zero.
        val timestamp = sharedPreferences.getLong(key, Clock.now().time)
        return Date(timestamp)
    }

    fun setLastSyncDate(list: MyListFilter, lastSyncDate: Date) {
        val key = syncKey(list.handle)
        sharedPreferences.edit().putLong(key, lastSyncDate.time).apply()
    }

    fun saveAccount(account: Account) {
        sharedPreferences.edit()
                .putString("USER_ACCOUNT", gson.toJson(account))
                .apply()
    }

    /**
     * Returns null when nothing was saved. Otherwise Gson rebuilds the Account from the JSON
     * written by saveAccount.
     */
    fun getAccount(): Account? {
        val json = sharedPreferences.getString("USER_ACCOUNT", null) ?: return null
        return gson.fromJson(json, Account::class.java)
    }

    fun clearAccount() {
        sharedPreferences.edit()
                .remove("USER_ACCOUNT")
                .apply()
    }

    fun markFirstRunDone() {
        sharedPreferences.edit()
            .putBoolean("IS_FIRST_RUN", false)
            .apply()
    }

    companion object {
        /**
         * For the handle "favorites" this yields "MYLIST_LAST_SYNC_favorites", giving one key per
         * list.
         */
        private fun syncKey(handle: String): String {
            return "MYLIST_LAST_SYNC_$handle"
        }
    }
}
