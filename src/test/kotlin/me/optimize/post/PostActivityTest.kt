/*
 * Drives PostActivity through each post type it can show. It opens the activity with "post_id" and
 * "post_type" extras, then waits until the fragment in R.id.fragmentContainer makes a chosen view
 * visible, because loading from the BackendServer finishes asynchronously. Helper functions read
 * texts and related lists out of that fragment's view. They also check that a play button started
 * VideoPlayerActivity with a given video id. Further tests cover the download-link callback, the
 * share menu, tag navigation into TagActivity across recreation, and the path taken when the
 * server no longer accepts the session token.
 */
package me.optimize.post

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoginDialogFragment
import app.feed.VimeoVideoCallback
import com.vimeo.networking.model.Video
import com.vimeo.networking.model.VideoFile
import backend.BackendServer
import me.optimize.AppTest
import me.optimize.R
import me.optimize.data.model.ModuleSession
import me.optimize.data.model.PostType
import me.optimize.features.tags.TagActivity
import me.optimize.media.video.VideoPlayerActivity
import me.optimize.post.read.ReadNoteActivity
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
import org.robolectric.shadows.ShadowDialog

/** Each detail kind opened through PostActivity (post_id, post_type) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PostActivityTest : AppTest() {

    /**
     * shownId must be a view that the layout for this type defines. Otherwise the waitFor
     * condition is never met.
     */
    private fun open(id: String, type: String, shownId: Int): PostActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java)
            .putExtra("post_id", id).putExtra("post_type", type)
        val activity = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get()
        // content() is null until the fragment is attached and its view created, which is why
        // every step uses safe calls.
        waitFor { activity.content()?.findViewById<View>(shownId)?.visibility == View.VISIBLE }
        return activity
    }

    /**
     * Only the fragment's view is searched, so views in the activity's own layout outside the
     * container are not found.
     */
    private fun PostActivity.content(): View? =
        supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.view

    /**
     * This throws a NullPointerException rather than failing an assertion when the fragment view
     * or the id is missing.
     */
    private fun PostActivity.text(id: Int) = content()!!.findViewById<TextView>(id).text.toString()

    private fun PostActivity.click(id: Int) = content()!!.findViewById<View>(id).performClick()

    /** The texts shown in a related list once its rows are laid out. */
    private fun PostActivity.related(id: Int): String {
        val list = content()!!.findViewById<RecyclerView>(id)
        // The wait needs both adapter items and laid-out children. The adapter can report items
        // before layout has created any rows, and texts would then return an empty string.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        return texts(list)
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a newline. A
     * row holding a title and a subtitle yields "Small Steps\nHow little habits make big lives\n";
     * views that are neither text nor groups add nothing.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is android.view.ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /**
     * Takes the next started activity off the shadow's queue. Each call therefore checks the
     * earliest start not yet read, and returns its video id extra.
     */
    private fun PostActivity.videoStarted(): String {
        val next = shadowOf(this).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, next.component!!.className)
        return next.getStringExtra(VideoPlayerActivity.videoIdExtra)!!
    }

    @Test
    fun plusOneShowsItsFieldsAndRelatedPostsAndPlaysItsVideo() {
        signIn()
        // The plus-one layout uses snake_case ids while the other types use camelCase, so each
        // test waits on the id its own layout defines.
        val activity = open("101", "plus-one", R.id.title_text_view)
        assertEquals("Tiny Gains #101", activity.text(R.id.title_text_view))
        assertEquals("A short lesson for a better day", activity.text(R.id.subtitle_text_view))
        assertEquals("Get one percent better today.", activity.text(R.id.content_text_view).trim())
        val related = activity.related(R.id.related_content_recycler_view)
        // The collected texts are passed as the assertion message, so a failure shows what the
        // list actually held.
        assertTrue(related, "Small Steps" in related && "Mastering Mornings" in related)
        activity.click(R.id.play_video_button)
        assertEquals("video_101_plus_one", activity.videoStarted())
    }

    @Test
    fun noteShowsItsFieldsAndOpensTheReader() {
        signIn()
        val activity = open("201", "philosophers-notes", R.id.titleTextView)
        assertEquals("Small Steps", activity.text(R.id.titleTextView))
        assertEquals("How little habits make big lives", activity.text(R.id.subtitleTextView))
        assertEquals("by Ada Quill", activity.text(R.id.authorTextView))
        assertEquals("Small things, done daily, become great things.", activity.text(R.id.quoteTextView))
        assertEquals("Connect with Ada", activity.text(R.id.connect_button))
        activity.click(R.id.read_button)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ReadNoteActivity::class.java.name, next.component!!.className)
        assertEquals("201", next.getStringExtra("post_id"))
    }

    @Test
    fun masterClassShowsItsFieldsAndPlaysTheTeaserWhenLoggedOut() {
        // No signIn here: while logged out, the master class plays its teaser video id.
        val activity = open("301", "master-class", R.id.titleTextView)
        assertEquals("Mastering Mornings", activity.text(R.id.titleTextView))
        assertEquals("Build a morning that works", activity.text(R.id.subtitleTextView))
        assertEquals("A master class on mornings.", activity.text(R.id.descriptionTextView))
        activity.click(R.id.playVideoButton)
        assertEquals("video_301_master_class_teaser", activity.videoStarted())
    }

    @Test
    fun interviewIsFetchedAndShowsItsFieldsRelatedNoteAndVideo() {
        // The interview loads and plays without a signed-in account.
        val activity = open("401", "interview", R.id.titleTextView)
        assertEquals("Ada Quill on Small Steps", activity.text(R.id.titleTextView))
        assertEquals("with Ada Quill", activity.text(R.id.authorTextView))
        assertEquals("How Ada builds habits.", activity.text(R.id.descriptionTextView))
        assertTrue(activity.related(R.id.related_content_recycler_view).contains("Small Steps"))
        activity.click(R.id.play_video_button)
        assertEquals("video_401_interview", activity.videoStarted())
    }

    @Test
    fun coachSessionShowsItsFieldsRelatedListsAndPlaysItsVideo() {
        // The coach session is opened by a different account than the default signIn() uses.
        signIn("coach@example.com", "coach-pass")
        val activity = open("601", "coach-session", R.id.titleTextView)
        assertEquals("Coaching Foundations", activity.text(R.id.titleTextView))
        assertEquals("Module 1", activity.text(R.id.subtitleTextView))
        assertTrue(activity.related(R.id.recyclerPlusOnes).contains("Tiny Gains"))
        assertTrue(activity.related(R.id.recyclerPhilosophersNotes).contains("Small Steps"))
        assertTrue(activity.related(R.id.recyclerMasterClasses).contains("Mastering Mornings"))
        activity.click(R.id.playVideoButton)
        assertEquals("video_601_coach_session", activity.videoStarted())
    }

    @Test
    fun aSessionsListenPlaysItsVideosOnlyDownloadWhenThereIsOne() {
        // The activity is built but not set up. The callback is given it to start the player from,
        // and the started intent is then read from its shadow.
        val screen = Robolectric.buildActivity(PostActivity::class.java).get()
        val video = Video().apply { download = arrayListOf(VideoFile().apply { link = "http://media.example/one.mp4" }) }
        // The video carries exactly one download file. That file's link comes through as the
        // source URL extra of the started activity.
        VimeoVideoCallback(ModuleSession(PostType.LiveCoaching), screen, Video::class.java).success(video)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals("http://media.example/one.mp4", next.getStringExtra("me.optimize.android.media.source_url"))
    }

    @Test
    fun shareOffersTheStoredPostsShareText() {
        val activity = open("301", "master-class", R.id.titleTextView)
        // clickMenuItem reaches the share item because setup() inside open() has already created
        // the options menu.
        shadowOf(activity).clickMenuItem(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The expected text embeds the base address returned by BackendServer.start(), so it is
        // built at run time.
        assertEquals("Check out the MasterClass: \"Mastering Mornings\" ${BackendServer.start()}/classes101/mastering-mornings",
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aTagTapOpensTheTagsFeed() {
        val activity = open("201", "philosophers-notes", R.id.titleTextView)
        val tags = activity.content()!!.findViewById<android.view.ViewGroup>(R.id.tags_container)
        // The first child of the tags container is the first tag; its tap carries that tag's id
        // "801".
        tags.getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TagActivity::class.java.name, next.component!!.className)
        assertEquals("801", next.getStringExtra("id"))

        // The intent the tap produced is used to build TagActivity, so the tag id arrives exactly
        // as the tap sent it.
        val controller = Robolectric.buildActivity(TagActivity::class.java, next).setup()
        val tagActivity = controller.get()
        assertEquals("Habits", tagActivity.supportActionBar!!.title.toString())
        val feed = tagActivity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        val list = feed.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount > 0 }
        assertTrue(texts(list).contains("Small Steps"))

        // After a rotation the title and the back arrow are there again.
        val bar = controller.recreate().get().supportActionBar!!
        assertEquals("Habits", bar.title.toString())
        // Masking with DISPLAY_HOME_AS_UP checks only that bit, leaving the other display options
        // free to vary.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
    }

    @Test
    fun aRefusedTokenOpensTheLoginDialog() {
        signIn()
        // Resetting the server after signIn leaves the app holding a token the server no longer
        // accepts. Loading post 102 is then refused, which brings up LoginDialogFragment and makes
        // the error text visible.
        BackendServer.reset()
        val intent = Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java)
            .putExtra("post_id", "102").putExtra("post_type", "plus-one")
        val activity = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get()
        waitFor { activity.supportFragmentManager.findFragmentByTag(LoginDialogFragment.getTag()) != null }
        assertEquals(View.VISIBLE, activity.content()!!.findViewById<View>(R.id.errorTextView).visibility)
    }
}
