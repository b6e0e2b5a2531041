/*
 * A Robolectric test of the profile form. It opens the screen with a signed-in member, submits a
 * change behind a password dialog, and checks both the server's account record and how the screen
 * reports each result. Snackbars are counted as they are added to the content view, and Updated
 * account events through an EventBus test observer. The same local submit helper runs twice: once
 * refused with a wrong password, then accepted.
 */
package profile

import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.account.UserAccountEvent
import backend.BackendServer
import com.google.android.material.snackbar.Snackbar
import eventbus.EventBus
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.profile.ManageProfileActivity
import me.optimize.signIn
import me.optimize.snackbarText
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Manage profile: the form prefilled from the account, confirmed by password, sent to the server. */
@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest : AppTest() {
    @Test
    fun updatesTheProfileAndTellsEachResultOnce() {
        signIn()
        // As the menu's Profile entry opens it.
        val screen = Robolectric.buildActivity(ManageProfileActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ManageProfileActivity::class.java)).setup().get()
        val rows = screen.findViewById<RecyclerView>(R.id.update_details_recycler_view)
        // The fields are read from laid-out rows in order: first name, last name, email.
        val fields = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<EditText>(R.id.inputField) }
        assertEquals(listOf("Mia", "Member", "member@example.com"), fields.map { it.text.toString() })
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, fields[2].inputType)

        val snackbars = mutableListOf<View>()
        // Each Snackbar layout added under the content view is recorded, so the count shows how
        // many times a result was reported.
        screen.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { if (child is Snackbar.SnackbarLayout) snackbars.add(child) }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        // A test observer counts the Updated account events from here on.
        val events = EventBus.observe<UserAccountEvent.Updated>().test()

        /** Submits the form with [password] typed into the confirmation dialog. */
        fun submit(password: String) {
            screen.findViewById<View>(R.id.submit_button).performClick()
            // The dialog fragment is added asynchronously after the submit click, so it must be
            // awaited.
            waitFor { screen.supportFragmentManager.findFragmentByTag("PasswordDialog") != null }
            val dialog = (screen.supportFragmentManager.findFragmentByTag("PasswordDialog") as DialogFragment).requireDialog()
            dialog.findViewById<View>(R.id.confirmButton).performClick()
            // An empty password is refused on the device with a toast, and the dialog stays open
            // for the second click.
            assertEquals("Password is empty.", ShadowToast.getTextOfLatestToast())
            dialog.findViewById<EditText>(R.id.passwordEditText).setText(password)
            dialog.findViewById<View>(R.id.confirmButton).performClick()
            // The wait ends only when the dialog has closed and at least one snackbar has
            // appeared.
            waitFor { screen.supportFragmentManager.findFragmentByTag("PasswordDialog") == null && snackbars.isNotEmpty() }
            waitFor(1) { true }
        }

        // The server refuses a wrong password: the error is shown once and nothing changes.
        fields[0].setText("Amelia")
        submit("wrong-pass")
        assertEquals(1, snackbars.size)
        // The server answers 400 when the password does not match the account's.
        assertEquals(true, screen.snackbarText()!!.contains("HTTP 400"))
        // The refused submit left the server's first name as "Mia".
        assertEquals("Mia", BackendServer.account("member@example.com")!!["firstName"])

        // The first message times out before the second submit, as it would for a user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        snackbars.clear()
        submit("member-pass")
        assertEquals(1, snackbars.size)
        assertEquals(screen.getString(R.string.successful_update), screen.snackbarText())
        assertEquals("Amelia", BackendServer.account("member@example.com")!!["firstName"])
        // Exactly one Updated event arrives: none from the refused submit, one from the accepted
        // one.
        events.assertValueCount(1)
        events.dispose()
    }
}
