/*
 * Supplies a PreferencesStore built from one private SharedPreferences file, an
 * EncryptedPreferences wrapping that same file, and a new Gson.
 */
package app.di

import dagger.Module
import dagger.Provides
import android.content.Context
import app.account.PreferencesStore
import com.google.gson.Gson
import app.security.EncryptedPreferences

@Module
class PreferencesModule(
        private val context: Context
) {

    @Provides
    fun providePreferences() : PreferencesStore {

        val preferences = context.getSharedPreferences("OPTIMIZE_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        // The encrypted wrapper and the plain store share the same SharedPreferences instance.
        val encryptedPreferences = EncryptedPreferences(context, "PREFERENCES_PASSWORD", preferences)

        return PreferencesStore(preferences, encryptedPreferences, Gson())
    }

}
