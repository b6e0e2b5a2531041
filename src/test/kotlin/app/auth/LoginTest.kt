/*
 * Covers the login screen reached from sign-up, the login form's checks in purchase mode, and the
 * forgot-password screen, all against BackendServer. follow builds each next screen from the
 * intent the previous activity started, so its extras reach the new screen as they would in the
 * app. submit fills the LoginFragment form and taps login; invalid fields stop the request before
 * it is sent.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import app.binding.EmailFormBinding
import backend.BackendServer
import com.google.firebase.analytics.FirebaseAnalytics
import io.intercom.android.sdk.Intercom
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.signin.ForgotPasswordActivity
import me.optimize.features.signin.LoginActivity
import me.optimize.features.signup.CreateAccountActivity
import me.optimize.features.signup.CreateAccountFragment
import me.optimize.fragment
import me.optimize.idle
import me.optimize.snackbarText
import me.optimize.ui.activities.MainActivity
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Log in (LoginActivity/LoginFragment) and forgot password, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    /** Starts the screen [from] opened last, as the system would. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(type.name, next.component!!.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    private fun LoginFragment.submit(email: String, password: String) = binding!!.run {
        emailField.setText(email)
        passwordField.setText(password)
        loginButton.performClick()
    }

    @Test
    fun signInFromTheSignUpScreenOpensMain() {
        val signUp = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()
        signUp.fragment<CreateAccountFragment>().binding!!.signInButton.performClick()
        val login = follow(signUp, LoginActivity::class.java)
        login.fragment<LoginFragment>().submit("member@example.com", "member-pass")

        // Login finishes asynchronously; peek leaves the intent in place for the next line to
        // take.
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags)
        val account = App.appComponent.session.account!!
        assertEquals("Mia", account.firstName)
        // A successful login also registers the email with the messaging SDK, sets the analytics
        // user id to the account id and logs exactly one login event.
        assertEquals("member@example.com", Intercom.client().registration!!.email)
        val analytics = FirebaseAnalytics.getInstance(login)
        assertEquals(account.id.toString(), analytics.userId)
        assertEquals(1, analytics.loggedEvents.count { it.name == "login" })
        // The network log is at basic level: no body, neither the password sent nor the account returned.
        val log = ShadowLog.getLogsForTag("RemoteLog").map { it.msg }
        assertTrue(log.any { "account/login" in it } && log.none { "member-pass" in it || "Mia" in it })
    }

    @Test
    fun purchaseModeWithFormErrorsAndAWrongPassword() {
        // As SubscriptionSuccessActivity opens it after a purchase.
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra("SKU", "optimize_annual_plan").putExtra("ORDER_ID", "order-3").putExtra("TOKEN", "purchase-token-3")
        // The purchase extras are passed on as the fragment's arguments, as the ORDER_ID check
        // shows.
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        val fragment = login.fragment<LoginFragment>()
        val form = fragment.binding!!
        assertEquals("order-3", fragment.requireArguments().getString("ORDER_ID"))
        assertEquals(View.GONE, form.errorView.visibility)

        // Both fields empty: the email's later error wins; nothing is sent.
        fragment.submit("", "")
        assertEquals(login.getString(R.string.email_is_invalid), form.emailFieldLayout.error)
        assertEquals(login.getString(R.string.password_is_empty), form.passwordFieldLayout.error)
        // Any field error also sets the shared error text under the form.
        assertEquals(login.getString(R.string.login_error), form.errorView.text.toString())

        // A filled password clears its error, while an address with no domain is still refused.
        fragment.submit("member", "member-pass")
        assertEquals(login.getString(R.string.email_is_invalid), form.emailFieldLayout.error)
        assertNull(form.passwordFieldLayout.error)

        // The server refuses a wrong password; its own text is shown.
        fragment.submit("member@example.com", "wrong-pass")
        // The error text is hidden as soon as the request starts and shown again with the server's
        // reply.
        assertEquals(View.GONE, form.errorView.visibility)
        waitFor { form.errorView.visibility == View.VISIBLE }
        assertEquals(true, form.errorView.text.startsWith("Invalid login name or password"))
        // After a refusal the button is enabled again, no session is stored and no screen is
        // opened.
        assertEquals(true, form.loginButton.isEnabled)
        assertNull(App.appComponent.session.account)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun forgotPasswordSendsTheResetMail() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.fragment<LoginFragment>().binding!!.forgotPasswordButton.performClick()
        val screen = follow(login, ForgotPasswordActivity::class.java)
        // EmailFormBinding.bind finds the form's views inside the fragment's view.
        val form = EmailFormBinding.bind(screen.fragment<ForgotPasswordFragment>().requireView())

        // An address with no domain is refused locally, before any request is made.
        form.emailField.setText("member@")
        form.submitButton.performClick()
        assertEquals("Email is not in a valid format.", form.emailFieldLayout.error)

        form.emailField.setText("member@example.com")
        form.submitButton.performClick()
        waitFor { screen.snackbarText() != null }
        assertEquals("Reset password email has been sent.", screen.snackbarText())
        // The server records one reset mail per accepted request, so only the valid address
        // appears.
        assertEquals(listOf("member@example.com"), BackendServer.passwordResetMails())

        // An unknown address does reach the server, and the server's own text follows the "Reset
        // password failed: " prefix.
        form.emailField.setText("nobody@example.com")
        form.submitButton.performClick()
        waitFor { screen.snackbarText()?.startsWith("Reset password failed") == true }
        assertEquals("Reset password failed: No account was found for that login name.", screen.snackbarText())
    }

    @Test
    fun aResetReplyAfterTheFormWentToTheBackStackIsDropped() {
        val screen = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        val form = EmailFormBinding.bind(screen.fragment<ForgotPasswordFragment>().requireView())
        val errors = mutableListOf<Throwable>()
        // Errors that could not be delivered to a subscriber reach this global handler; collecting
        // them lets the test require that there are none.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        // Trampoline runs the io work on the calling thread, so the request is sent before the
        // fragment is replaced.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        form.emailField.setText("member@example.com")
        form.submitButton.performClick()
        // The reply waits on the main looper while another screen covers the form.
        screen.supportFragmentManager.run { beginTransaction().replace(R.id.fragmentContainer, Fragment()).addToBackStack(null).commit(); executePendingTransactions() }
        // Idling delivers the reply while the form sits on the back stack.
        idle()
        // Resets both hooks so later tests get the default schedulers and error handling.
        RxJavaPlugins.reset()
        assertEquals(listOf<Throwable>(), errors)
        assertEquals(listOf("member@example.com"), BackendServer.passwordResetMails())
    }
}
