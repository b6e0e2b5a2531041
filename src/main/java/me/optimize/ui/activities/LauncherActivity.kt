/*
 * Routes app start to one screen and finishes itself. Before routing, it asks Play services to
 * make itself available if the check fails. It also saves each of four feed records into the Realm
 * store when a query finds none. A stored membership error sends the user to login. Otherwise a
 * missing account leads to account creation and an existing account to the main screen. The
 * first-run flag is marked done after that screen is started.
 */
package me.optimize.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import app.realm.RealmStore
import me.optimize.App
import me.optimize.feed.model.InterviewFeed
import me.optimize.feed.model.MasterClassFeed
import me.optimize.feed.model.NoteFeed
import me.optimize.feed.model.PlusOneFeed
import me.optimize.features.signin.LoginActivity
import me.optimize.features.signup.CreateAccountActivity

class LauncherActivity : AppCompatActivity() {

    //region Android Lifecycle

    private fun checkPlayServices() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val code = googleApiAvailability.isGooglePlayServicesAvailable(this)
        // Any result other than SUCCESS triggers the platform's resolution flow. onResume repeats
        // the check when the user returns.
        if (code != ConnectionResult.SUCCESS) {
            googleApiAvailability.makeGooglePlayServicesAvailable(this)
        }
    }

    private fun seedFeeds() {
        // Querying before saving means a later launch finds the stored record and adds no
        // duplicate.
        if (RealmStore.query(PlusOneFeed()).isEmpty())
            RealmStore.save(PlusOneFeed())
        if (RealmStore.query(NoteFeed()).isEmpty())
            RealmStore.save(NoteFeed())
        if (RealmStore.query(MasterClassFeed()).isEmpty())
            RealmStore.save(MasterClassFeed())
        if (RealmStore.query(InterviewFeed()).isEmpty())
            RealmStore.save(InterviewFeed())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkPlayServices()
        seedFeeds()
        // Option 1: app is freshly installed so start account creation flow
        // Option 2: session expired so start login flow
        // Option 3: app is already installed and session is valid so skip to main
        val appReference = App
        val preferencesStore = appReference.appComponent.preferences
        val account = preferencesStore.getAccount()
        val isFirstRun = preferencesStore.isFirstRun
        val sessionExpiredError = appReference.appComponent.preferences.membershipError
        // The error wins over the account, so a user with both an error and an account is still
        // sent to login.
        var launchIntent: Intent? = if (sessionExpiredError == null) {
            null // member session is valid
        } else Intent(this, LoginActivity::class.java)
        if (launchIntent == null) { // member session is valid
            launchIntent = if (account == null) { // app was freshly installed
                Intent(this, CreateAccountActivity::class.java)
            } else Intent(this, MainActivity::class.java) // app was already installed
        }
        startActivity(launchIntent)
        appReference.appComponent.preferences.markFirstRunDone()
        finish()
    }

    override fun onResume() {
        super.onResume()
        checkPlayServices()
    }

    //endregion
}
