/*
 * Tests the three screens LauncherActivity routes to: the sign-up form on a fresh install,
 * MainActivity when an account is stored, and LoginActivity with a banner when a membership
 * submission error is stored. launch() checks that the launcher finishes itself, then builds
 * whichever activity the launcher started.
 */
package me.optimize.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import app.auth.LoginFragment
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.fragment
import me.optimize.features.signin.LoginActivity
import me.optimize.features.signup.CreateAccountActivity
import me.optimize.features.signup.CreateAccountFragment
import me.optimize.features.signup.MembershipErrorInfo
import me.optimize.features.signup.MembershipPlan
import me.optimize.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher's three routes, started as the manifest starts the program (App, then LAUNCHER). */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest : AppTest() {
    /** Starts the LAUNCHER activity and then the screen it opened; the launcher finishes itself. */
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The package's launch intent comes from the package manager, so the activity started is
        // the one the manifest marks as LAUNCHER.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        assertEquals(true, launcher.isFinishing)
        val next: Intent = shadowOf(launcher).nextStartedActivity
        // Class.forName loads the activity the launcher chose. asSubclass throws if that component
        // is not an Activity.
        return Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
    }

    @Test
    fun freshInstallShowsTheSignUpForm() {
        val screen = launch()
        assertEquals(CreateAccountActivity::class.java, screen.javaClass)
        assertEquals(View.VISIBLE, screen.fragment<CreateAccountFragment>().binding!!.createAccountButton.visibility)
        // After the fresh launch, the first-run flag reads false.
        assertEquals(false, App.appComponent.preferences.isFirstRun)
    }

    @Test
    fun storedAccountOpensMain() {
        signIn()
        assertEquals(MainActivity::class.java, launch().javaClass)
    }

    @Test
    fun storedMembershipErrorOpensLoginWithItsBanner() {
        signIn()
        // The error wraps the signed-in account. Its toString form is stored under the key the
        // launcher checks, and commit writes it synchronously before launch() reads it.
        val info = MembershipErrorInfo(App.appComponent.session.account!!, MembershipPlan.ANNUAL, "order-7", "purchase-token-7", IllegalStateException("submission refused"))
        RuntimeEnvironment.getApplication().getSharedPreferences("OPTIMIZE_SHARED_PREFERENCES", Context.MODE_PRIVATE)
            .edit().putString("MEMBERSHIP_SUBMISSION_ERROR", info.toString()).commit()

        val screen = launch()
        assertEquals(LoginActivity::class.java, screen.javaClass)
        val form = screen.fragment<LoginFragment>().binding!!
        assertEquals(View.VISIBLE, form.errorView.visibility)
        // The banner shows the membership_submission_failed string, not the stored exception
        // message.
        assertEquals(screen.getString(R.string.membership_submission_failed), form.errorView.text.toString())
    }
}
