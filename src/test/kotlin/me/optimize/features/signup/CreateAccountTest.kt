package me.optimize.features.signup

import android.content.Intent
import android.view.View
import app.binding.CreateAccountBinding
import backend.BackendServer
import com.google.firebase.analytics.FirebaseAnalytics
import io.intercom.android.sdk.Intercom
import me.optimize.App
import me.optimize.AppTest
import me.optimize.fragment
import me.optimize.ui.activities.MainActivity
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateAccountTest : AppTest() {
    /**
     * Builds the activity through its lifecycle to resumed; the default intent carries none of the
     * SKU, ORDER_ID or TOKEN extras.
     */
    private fun start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity::class.java)) =
        Robolectric.buildActivity(CreateAccountActivity::class.java, intent).setup().get()

    /**
     * All four fields are set before the click, so validation sees every value at once; an empty
     * string leaves a field blank.
     */
    private fun CreateAccountBinding.fill(firstName: String, email: String, password: String, confirmation: String) {
        firstNameField.setText(firstName)
        emailField.setText(email)
        passwordField.setText(password)
        passwordConfirmationField.setText(confirmation)
        createAccountButton.performClick()
    }

    @Test
    fun createsTheAccountAndOpensMain() {
        // As SubscriptionSuccessActivity opens it after a purchase.
        val intent = Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity::class.java)
            .putExtra("SKU", MembershipPlan.ANNUAL.sku).putExtra("ORDER_ID", "order-9").putExtra("TOKEN", "purchase-token-9")
        val activity = start(intent)
        activity.fragment<CreateAccountFragment>().binding!!.fill("Nora", "nora@example.com", "long-enough-pass", "long-enough-pass")

        // peekNextStartedActivity does not consume the intent, so the nextStartedActivity call
        // below still finds it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(true, activity.isFinishing)
        // The new account must reach four places: the server record, the app session, the Intercom
        // registration and the analytics user id, which must equal the session account's id.
        assertEquals("Nora", BackendServer.account("nora@example.com")!!["firstName"])
        val account = App.appComponent.session.account!!
        assertEquals("nora@example.com", account.email)
        assertEquals("nora@example.com", Intercom.client().registration!!.email)
        val analytics = FirebaseAnalytics.getInstance(activity)
        assertEquals(account.id.toString(), analytics.userId)
        // single fails unless sign_up was logged exactly once.
        assertEquals(1L, analytics.loggedEvents.single { it.name == "sign_up" }.params!!.getLong("success"))
    }

    @Test
    fun formErrorsAndTheServersRefusal() {
        val activity = start()
        val form = activity.fragment<CreateAccountFragment>().binding!!
        // An empty first name, an invalid email, a short password and a confirmation that differs.
        form.fill("", "nora@", "short", "shorter")
        waitFor { true }
        assertEquals("First name is blank.", form.firstNameFieldLayout.error)
        assertEquals("Email is not in a valid format", form.emailFieldLayout.error)
        assertEquals("Password should be more than 10 characters.", form.passwordFieldLayout.error)
        assertEquals("Password confirmation mismatch.", form.passwordConfirmationFieldLayout.error)
        assertNull(BackendServer.account("nora@"))

        // A valid form for an email the server already knows: its answer shows under the form.
        form.fill("Mia", "member@example.com", "long-enough-pass", "long-enough-pass")
        // The earlier email error is cleared as soon as the form is valid, before the server has
        // answered.
        assertNull(form.emailFieldLayout.error)
        waitFor { form.errorView.visibility == View.VISIBLE }
        assertEquals(true, form.errorView.text.startsWith("An account with this email already exists"))
        // After the refusal the button is enabled again, no screen has started and the session
        // holds no account.
        assertEquals(true, form.createAccountButton.isEnabled)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(App.appComponent.session.account)
    }
}
