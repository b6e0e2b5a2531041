/*
 * Follows the coach program from the coach tab down to one session, and checks what a signed-out
 * user sees when tapping that session's video. texts flattens every non-empty TextView under a
 * view, depth first, into a list that the tests compare with the expected section and session
 * titles.
 */
package app.coach.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.coach.CoachProgramActivity
import me.optimize.idle
import me.optimize.post.PostActivity
import me.optimize.post.moduleSession.ModuleSessionActivity
import me.optimize.signIn
import me.optimize.ui.activities.MainActivity
import me.optimize.ui.activities.WebBrowserActivity
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The coach account of the seed holds classes I and III; a tall screen shows the whole list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class CoachProgramFragmentTest : AppTest() {

    /**
     * Children are visited in order and empty texts are dropped, so blank labels do not shift the
     * comparison.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * Group titles in display order; both the main screen's coach tab and the coach program screen
     * must show exactly these.
     */
    private val sections = listOf("Theory", "Mastery Series", "Coach Training", "Coach Archive",
        "Practice", "Mastery Practices", "Coaching Tools", "Mastery", "Live Coaching", "Luminary Coaching")

    /**
     * The intent a session row is expected to start; its extras are compared as strings with those
     * of the started intent.
     */
    private fun sessionIntent() = Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java)
        .putExtra("post_id", "603").putExtra("post_type", "luminary-session")

    /**
     * The title loads asynchronously, so it is polled until it matches.
     */
    private fun PostActivity.waitForTitle() = waitFor { findViewById<TextView>(R.id.titleTextView)?.text.toString() == "Luminary: Ada Quill" }

    @Test
    fun coachTabListsTheSectionsAndASectionOpensItsSessions() {
        signIn("coach@example.com", "coach-pass")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the main looper run until the coach tab has built its list.
        idle()
        val list = main.findViewById<ExpandableListView>(R.id.expandableListView)
        assertEquals(sections, texts(list))
        assertEquals(sections, texts(Robolectric.buildActivity(CoachProgramActivity::class.java).setup().get().findViewById(R.id.expandableListView)))

        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it) == listOf("Luminary Coaching") }.performClick()
        // Tapping the group row starts the sessions screen.
        val sessionsIntent = shadowOf(main).nextStartedActivity
        assertEquals(ModuleSessionActivity::class.java.name, sessionsIntent.component!!.className)
        val sessions = Robolectric.buildActivity(ModuleSessionActivity::class.java, sessionsIntent).setup().get()
        val rows = sessions.findViewById<RecyclerView>(R.id.recyclerView)
        // Sessions load asynchronously; containsAll lets the rows hold other texts as well.
        waitFor { texts(rows).containsAll(listOf("Luminary: Ada Quill", "Luminary: Elena Voss")) }

        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val post = shadowOf(sessions).nextStartedActivity
        // Comparing the bundles' string forms checks both keys and values.
        assertEquals(sessionIntent().extras.toString(), post.extras.toString())
        Robolectric.buildActivity(PostActivity::class.java, post).setup().get().waitForTitle()
    }

    @Test
    fun signedOutTheSessionVideoShowsTheCoachProgramDialog() {
        // No signIn here, so the video button is tapped by a signed-out user.
        val post = Robolectric.buildActivity(PostActivity::class.java, sessionIntent()).setup().get()
        post.waitForTitle()
        post.findViewById<View>(R.id.playVideoButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's sign-up button opens the coach letter page in the in-app browser and closes
        // the dialog.
        dialog.findViewById<View>(R.id.signup_button).performClick()
        val letter = shadowOf(post).nextStartedActivity
        assertEquals(WebBrowserActivity::class.java.name, letter.component!!.className)
        assertEquals("https://www.brightpath.example/coach-letter", letter.getStringExtra("url"))
        assertFalse(dialog.isShowing)
    }
}
