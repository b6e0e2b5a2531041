/*
 * Tests ReadNoteActivity reading note 201 from the server. read() signs in, starts the activity
 * with a "post_id" extra and waits until the RecyclerView has items and laid-out rows. Row
 * contents are checked by binding a fresh holder through the screen's own adapter, which reads
 * rows off screen without scrolling. show() and scrolledTo() drive the real layout instead, for
 * cases where a click or a scroll position matters. The tests cover the order of sections, the
 * contents and back-to-top scrolling, the footer's link, tag and share menu, and the mini player
 * alongside the login dialog after an expired session.
 */
package me.optimize.post.read

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.service.media.MediaBrowserService
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoginDialogFragment
import app.account.UserAccountEvent
import eventbus.EventBus
import java.util.concurrent.TimeUnit
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.tags.TagActivity
import me.optimize.media.MediaPlaybackService
import me.optimize.signIn
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** ReadNoteActivity started as NoteLauncher.readNote starts it, reading the note from the server. */
@RunWith(RobolectricTestRunner::class)
class ReadNoteActivityTest : AppTest() {

    /**
     * Every caller is signed in, because this helper calls signIn() itself.
     */
    private fun read(id: String = "201"): Pair<ReadNoteActivity, RecyclerView> {
        signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ReadNoteActivity::class.java).putExtra("post_id", id)
        val activity = Robolectric.buildActivity(ReadNoteActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        return activity to list
    }

    /** The texts a row shows, bound by the screen's own adapter. */
    private fun RecyclerView.row(position: Int): String {
        val adapter = adapter!!
        // A new holder is created and bound, leaving the list's own rows untouched. The texts
        // therefore reflect only what binding sets.
        val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return texts(holder.itemView)
    }

    /**
     * Each text is trimmed and followed by "|". Row 5, for example, reads "Tiny|One percent a
     * day|".
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString().trim() + "|"
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /** Brings a row on screen and returns its view. */
    private fun RecyclerView.show(position: Int): View {
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        // scrollToPositionWithOffset only takes effect on the next layout pass, so the wait lasts
        // until a holder exists for the position.
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Lets the smooth scroll run frame by frame until [position] is the top row. */
    private fun RecyclerView.scrolledTo(position: Int) = waitFor {
        // Each pass advances the main looper by 16 ms, about one frame, letting the smooth scroll
        // move a step. The loop ends once the first visible row equals position.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == position
    }

    @Test
    fun theNoteIsReadFromTheServerWithItsSectionsInOrder() {
        val (_, list) = read()
        // The adapter's view types are layout resource ids, so their entry names list the layout
        // used by each row, in order.
        val layouts = (0 until list.adapter!!.itemCount).map { list.resources.getResourceEntryName(list.adapter!!.getItemViewType(it)) }
        assertEquals(listOf("view_read_note_header", "view_read_note_title_section", "view_read_note_intro_blurb",
            "view_read_note_sidebar", "view_big_ideas_title", "big_idea_list_item", "big_idea_list_item",
            "big_idea", "view_read_note_sidebar", "view_read_note_sidebar", "big_idea", "view_read_note_sidebar",
            "view_read_note_author", "view_read_note_footer", "author_item", "author_item", "view_read_note_back_to_top"), layouts)
        assertEquals("Small Steps|How little habits make big lives|by Ada Quill|Small things, done daily, become great things.|", list.row(1))
        assertEquals("Ada Quill shows how small steps compound.|", list.row(2))
        assertEquals("Tiny|One percent a day|", list.row(5))
        assertEquals("Loop|Do, notice, adjust|", list.row(6))
        // Row 7 is the first big idea, and its text continues past the part checked, hence
        // startsWith.
        assertTrue(list.row(7).startsWith("Tiny Gains|Small things, done daily, become great things.|Improve a little each day."))
        assertEquals("Begin before you feel ready.|Ada Quill|", list.row(9))
        assertTrue(list.row(10).startsWith("The Practice Loop|"))
        assertTrue(list.row(14).contains("Ada Quill|Ada Quill writes about daily practice."))
    }

    @Test
    fun contentsTapLandsOnItsBigIdeaAndBackToTopOnTheFirstRow() {
        val (_, list) = read()
        // Row 6 is the second contents entry. Tapping it smooth-scrolls until row 10, the second
        // big idea, is at the top.
        list.show(6).performClick()
        list.scrolledTo(10)
        assertTrue(list.row(10).startsWith("The Practice Loop|"))

        // Row 16 is the last row, view_read_note_back_to_top; its button scrolls back to row 0.
        list.show(16).findViewById<View>(R.id.scroll_to_top_button).performClick()
        list.scrolledTo(0)
    }

    @Test
    fun footerLinksTagsAndShareMenu() {
        val (activity, list) = read()
        // Row 13 is view_read_note_footer, which holds the connect button and the tags.
        val footer = list.show(13)
        footer.findViewById<View>(R.id.connect_button).performClick()
        val connect = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, connect.action)
        assertEquals("https://ada.example.org", connect.dataString)

        footer.findViewById<ViewGroup>(R.id.tags_container).getChildAt(0).performClick()
        val tag = shadowOf(activity).nextStartedActivity
        assertEquals(TagActivity::class.java.name, tag.component!!.className)
        assertEquals("801", tag.getStringExtra("id"))

        shadowOf(activity).clickMenuItem(R.id.share)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Only the start of the share text is fixed; what follows the title is not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Check out the PhilosophersNote: \"Small Steps\""))
    }

    @Test
    fun theMiniPlayerShowsWhileAudioPlaysAndAnExpiredSessionAsksForTheLogin() {
        // What the playback service does while it plays: it runs, answers browsers, and its
        // notification is posted.
        val app = RuntimeEnvironment.getApplication()
        // create() only runs onCreate; the service is never started. Registering its binder makes
        // any bind to this component receive the service's browser interface.
        val service = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaPlaybackService::class.java),
            service.onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        // The running flag is shared beyond this test, so the finally block clears it even when an
        // assertion fails.
        MediaPlaybackService.ServiceController.markRunning()
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(8376, NotificationCompat.Builder(app, "optimize").setSmallIcon(R.mipmap.ic_launcher).build())
        try {
            val (activity, _) = read()
            val mini = activity.supportFragmentManager.findFragmentById(R.id.audioPlayerMiniContainer)!!
            assertTrue(mini.isVisible)

            // An Expired account event posted on the EventBus while the screen is open makes it
            // show LoginDialogFragment.
            EventBus.post(UserAccountEvent.Expired())
            waitFor { activity.supportFragmentManager.findFragmentByTag(LoginDialogFragment.getTag()) != null }
        } finally {
            MediaPlaybackService.ServiceController.markStopped()
        }
    }
}
