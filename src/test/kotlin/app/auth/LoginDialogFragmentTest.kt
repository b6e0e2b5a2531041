/*
 * Drives the login dialog that appears once the server forgets the session token and refuses the
 * main screen's requests. Each test builds that state with expiredSession, waits for the dialog
 * under the tag "LoginDialog", and then checks it across recreation, a fresh login or a logout.
 */
package app.auth

import android.app.Dialog
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.onboarding.OnboardingActivity
import me.optimize.signIn
import me.optimize.ui.activities.MainActivity
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The session-expired login dialog as the main screen opens it: log in again, or log out. */
@RunWith(RobolectricTestRunner::class)
class LoginDialogFragmentTest : AppTest() {
    /** Signs in, lets the server forget the token and opens the main screen, whose feed gets a 403. */
    private fun expiredSession(): ActivityController<MainActivity> {
        signIn()
        // Resetting the server after signIn keeps the local token but makes the server refuse it.
        BackendServer.reset()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun loginDialog(main: MainActivity): LoginDialogFragment {
        // The dialog is added after the refused request returns, so the lookup is polled before
        // the cast.
        waitFor { main.supportFragmentManager.findFragmentByTag("LoginDialog") != null }
        return main.supportFragmentManager.findFragmentByTag("LoginDialog") as LoginDialogFragment
    }

    private fun expiredSessionDialog(): Pair<MainActivity, Dialog> {
        val main = expiredSession().get()
        return main to loginDialog(main).requireDialog()
    }

    @Test
    fun aRotatedDialogStaysUncancelableWithWhatWasTyped() {
        val controller = expiredSession()
        loginDialog(controller.get()).requireDialog().findViewById<EditText>(R.id.usernameEditText).setText("member@example.com")
        // Recreation rebuilds the activity and the dialog fragment; the typed email must survive
        // it, and the dialog must still be uncancelable.
        controller.recreate()
        val fragment = loginDialog(controller.get())
        assertEquals(false, fragment.isCancelable)
        assertEquals("member@example.com", fragment.requireDialog().findViewById<EditText>(R.id.usernameEditText).text.toString())
    }

    @Test
    fun expiredSessionLogsInAgain() {
        val (main, dialog) = expiredSessionDialog()
        val staleToken = App.appComponent.session.accessToken
        // A tap with empty fields leaves the dialog open.
        dialog.findViewById<TextView>(R.id.loginDialogButton).performClick()
        assertEquals(true, dialog.isShowing)

        dialog.findViewById<EditText>(R.id.usernameEditText).setText("member@example.com")
        dialog.findViewById<EditText>(R.id.passwordEditText).setText("member-pass")
        dialog.findViewById<TextView>(R.id.loginDialogButton).performClick()
        waitFor { !dialog.isShowing }
        // A new token shows a real login took place, not reuse of the old session.
        assertNotEquals(staleToken, App.appComponent.session.accessToken)
        assertEquals("member@example.com", App.appComponent.session.account!!.email)
        assertEquals(false, main.isFinishing)
    }

    @Test
    fun logoutFromTheDialogOpensOnboardingInANewTask() {
        val (main, dialog) = expiredSessionDialog()
        dialog.findViewById<TextView>(R.id.logoutDialogButton).performClick()
        assertNull(App.appComponent.session.account)
        assertEquals(false, App.appComponent.session.hasStoredCredentials())
        val onboarding = shadowOf(main).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, onboarding.component!!.className)
        // NEW_TASK with CLEAR_TASK empties the old task, so back cannot return to the signed-out
        // main screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, onboarding.flags)
        assertEquals(true, main.isFinishing)
    }
}
