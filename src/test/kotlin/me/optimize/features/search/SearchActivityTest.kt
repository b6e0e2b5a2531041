/*
 * Drives SearchActivity and its SearchFragment against BackendServer. A query fills the results
 * count and a paged list, scrolling to the end loads the next page, and the results are stored in
 * the Realm MixedFeed with the search feed's id. The tests cover the empty query and a query with
 * no results. They also cover 403 refusals, which open the login dialog on the first page but show
 * an error row on a later one. Further cases are a term handed to the fragment, a first page asked
 * for again after the screen stops, and a query that outlives recreation while a new screen starts
 * empty.
 */
package me.optimize.features.search

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoginDialogFragment
import app.search.SearchFragment
import backend.BackendServer
import io.realm.Realm
import me.optimize.AppTest
import me.optimize.R
import me.optimize.data.model.FeedType
import me.optimize.feed.model.MixedFeed
import me.optimize.idle
import me.optimize.post.PostActivity
import me.optimize.signIn
import me.optimize.ui.activities.MainActivity
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import viewholders.ProgressTitleViewHolder

/** The search screen against the backend stand-in: "lesson" matches the 24 +1s, 20 a page. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest : AppTest() {

    /**
     * Opens the screen with a plain intent, signed in only if the test signed in first.
     */
    private fun open(): ActivityController<SearchActivity> =
        Robolectric.buildActivity(SearchActivity::class.java, Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java)).setup()

    private fun SearchActivity.search(text: String, action: Int = EditorInfo.IME_ACTION_SEARCH) {
        // Sets the text and fires the given editor action, as the keyboard's action key would; the
        // action is IME_ACTION_SEARCH unless told otherwise.
        findViewById<EditText>(R.id.search_edit_text).apply { setText(text); onEditorAction(action) }
    }

    private val SearchActivity.count get() = findViewById<TextView>(R.id.results_count_text_view).text.toString()
    private val SearchActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Reads the posts of the stored search feed; !! fails if no search has stored that feed yet.
     */
    private fun searchFeed() = Realm.getDefaultInstance().where(MixedFeed::class.java).equalTo("id", FeedType.search.rawValue).findFirst()!!.posts

    /** Scrolls to the top and back to the end, as a reader reaching the last rows does. */
    private fun RecyclerView.scrollToEnd() {
        // Each idle() lets the list bind the rows scrolled to before the next step.
        scrollToPosition(0); idle()
        scrollToPosition(adapter!!.itemCount - 1); idle()
    }

    @Test
    fun twoPagesOfResultsAndATapOpensThePost() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.search_button).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        search.search("lesson")
        waitFor { search.count == "24 results" }
        assertEquals(21, search.list.adapter!!.itemCount) // the first page and the progress row
        search.list.scrollToEnd()
        // 20 plus the last 4 makes 24 rows; the progress row is gone once the last page has
        // arrived.
        waitFor { search.list.adapter!!.itemCount == 24 }
        assertEquals(24, searchFeed().size)

        // Back at the top so row 0 is bound and can be clicked.
        search.list.scrollToPosition(0); idle()
        search.list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val post = shadowOf(search).nextStartedActivity
        assertEquals(PostActivity::class.java.name, post.component!!.className)
        // The tapped row opens the feed's first post, sent as a plus-one.
        assertEquals(searchFeed()[0]!!.postId, post.getStringExtra("post_id"))
        assertEquals("plus-one", post.getStringExtra("post_type"))
    }

    @Test
    fun noResultsAndTheEmptyQuery() {
        val search = open().get()
        search.search("zebra")
        waitFor { search.count == "0 results" }
        // No results leave the list with no rows, not even a progress row.
        assertEquals(0, search.list.adapter!!.itemCount)

        // Any editor action searches, the empty text too: the server is asked for every post.
        search.search("", EditorInfo.IME_ACTION_DONE)
        waitFor { search.count == "33 results" }
        // 33 matches, yet again only 21 rows: the first page of 20 plus the progress row.
        assertEquals(21, search.list.adapter!!.itemCount)
    }

    @Test
    fun refusedSearchesOpenTheLoginDialogAndAFailedPageIsRetried() {
        signIn()
        BackendServer.reset() // the app's token is no longer known: 403
        val search = open().get()
        search.search("lesson")
        // The first page's 403 shows a failure in the count and opens the login dialog.
        waitFor { search.count.startsWith("Search failed") }
        assertTrue(search.supportFragmentManager.fragments.any { it is LoginDialogFragment })

        // On a second screen, signing in again gives the app a token the reset server knows.
        val page1 = open().get()
        signIn()
        page1.search("lesson")
        waitFor { page1.count == "24 results" }
        // The reset comes after the first page, so only the request for page 2 is refused.
        BackendServer.reset()
        page1.list.scrollToEnd()
        // Row 20 is the progress row; on a refused later page it shows the 403 in its subtitle
        // instead of opening the dialog.
        waitFor { (page1.list.findViewHolderForAdapterPosition(20) as? ProgressTitleViewHolder)?.subtitleTextView?.text?.contains("403") == true }
        assertFalse(page1.supportFragmentManager.fragments.any { it is LoginDialogFragment })

        signIn()
        // Scrolling to the end again retries the failed page, now with a valid token, which brings
        // the list to 24 rows.
        page1.list.scrollToEnd()
        waitFor { page1.list.adapter!!.itemCount == 24 }
    }

    @Test
    fun aTermGivenToTheFragmentIsSearched() {
        val search = open().get()
        search.supportFragmentManager.run {
            // The fragment the activity set up is replaced with one created with a term, which
            // searches without any editor action.
            beginTransaction().remove(fragments.single()).commitNow()
            beginTransaction().add(R.id.fragmentContainer, SearchFragment.newInstance("lesson")).commitNow()
        }
        waitFor { search.count == "24 results" }
    }

    @Test
    fun aFirstPageCancelledWhenTheScreenStopsIsAskedForAgainOnReturn() {
        val controller = open()
        controller.get().search("lesson")
        // Stopping right after the search is sent cancels the first page. The state is saved, the
        // screen is restarted, and on return the page is asked for again.
        controller.pause().stop().saveInstanceState(Bundle()).restart().resume()
        waitFor { controller.get().count == "24 results" }
    }

    @Test
    fun theQueryOutlivesRecreationAndANewSearchScreenStartsEmpty() {
        signIn()
        val controller = open()
        controller.get().search("lesson")
        waitFor { controller.get().count == "24 results" }

        // recreate() makes a new activity instance, so it is read again through get().
        controller.recreate()
        val again = controller.get()
        assertEquals("lesson", again.findViewById<EditText>(R.id.search_edit_text).text.toString())
        // The restored screen shows the count and the first page again: 21 rows.
        waitFor { again.count == "24 results" && again.list.adapter!!.itemCount == 21 }

        // Closing through the menu finishes the screen. Once it is destroyed, a new screen starts
        // with no rows and the stored search feed holds no posts.
        again.onOptionsItemSelected(RoboMenuItem(R.id.close))
        assertTrue(again.isFinishing)
        controller.pause().stop().destroy()
        val next = open().get()
        idle()
        assertEquals(0, next.list.adapter!!.itemCount)
        assertEquals(0, searchFeed().size)
    }
}
