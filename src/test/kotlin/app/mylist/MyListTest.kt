/*
 * Runs the list buttons on a post screen and the My List tab against BackendServer, checking both
 * the local Realm rows and the items the server holds for each list. openMyListTab taps the tab
 * and waits for the resumed page. titles lays out that page's recycler view at a fixed size so its
 * rows exist, then reads each row's title. pullToRefresh starts the page's refresh and waits for
 * the favorites sync to end before the server is checked.
 */
package app.mylist

import android.content.Intent
import android.accessibilityservice.AccessibilityServiceInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import android.view.accessibility.AccessibilityManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.LoginDialogFragment
import backend.BackendServer
import io.realm.Realm
import me.optimize.AppTest
import me.optimize.R
import me.optimize.data.model.MyList
import me.optimize.data.model.PlusOne
import me.optimize.post.PostActivity
import me.optimize.signIn
import me.optimize.snackbarText
import me.optimize.ui.activities.MainActivity
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The list buttons, the My List tab and the lists' sync with the server. */
@RunWith(RobolectricTestRunner::class)
class MyListTest : AppTest() {
    private val member = "member@example.com"

    /** The My List tab of the main screen, on its first page (Favorites). */
    private fun openMyListTab(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): MainActivity {
        val main = controller.get()
        main.findViewById<View>(R.id.tab_my_list).performClick()
        waitFor { page(main) != null }
        return main
    }

    /**
     * The pager holds several item fragments; the resumed one is the page on screen, and the
     * result is null until it has been added.
     */
    private fun page(main: MainActivity): MyListItemsFragment? =
        main.supportFragmentManager.fragments.filterIsInstance<MyListFragment>().firstOrNull()
            ?.childFragmentManager?.fragments?.filterIsInstance<MyListItemsFragment>()?.firstOrNull { it.isResumed }

    private fun titles(main: MainActivity): List<String> {
        val list = page(main)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Measured and laid out by hand so the rows are created; rows that fall beyond 2000 px
        // would not be counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    /** Pulls the current page to refresh and waits until that list's sync is over. */
    private fun pullToRefresh(main: MainActivity) {
        page(main)!!.onRefresh()
        waitFor { !MyListSyncManager.sharedInstance.isSyncRunning(MyListFilter.Favorite) }
    }

    @Test
    fun postFavoritedOnItsScreenShowsOnMyListAndReachesTheServer() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, PostActivity::class.java).putExtra("post_id", "103").putExtra("post_type", "plus-one")
        val post = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get()
        // The favourite button gets its listener only once the post has loaded.
        waitFor { post.findViewById<View>(R.id.favorite_button).hasOnClickListeners() }
        val favorite = post.findViewById<ImageButton>(R.id.favorite_button)
        // A colour filter marks the inactive state, so its removal shows the tap took effect at
        // once, before any sync.
        assertNotNull(favorite.colorFilter)
        favorite.performClick()
        assertNull(favorite.colorFilter)
        // The local row id is the post id and the list name joined by @.
        assertTrue(Realm.getDefaultInstance().where(MyList::class.java).equalTo("id", "103@faves").findFirst()!!.isActive)

        val main = openMyListTab()
        // The sync on resume brought the server's favourites (101, 201) in besides the new one.
        waitFor(30) { titles(main).size == 3 }
        assertTrue(titles(main).contains("Energy Audit"))

        pullToRefresh(main)
        // The refresh pushes the new favourite, which the server lists first.
        assertEquals(listOf("103", "101", "201"), BackendServer.listItems(member, "faves"))
    }

    @Test
    fun rowsOpenTheirPostAndRemovedOnesLeaveTabAndServer() {
        signIn()
        val main = openMyListTab()
        waitFor(30) { titles(main).size == 2 }
        val list = page(main)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)

        // The first row is post 101.
        list.getChildAt(0).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(PostActivity::class.java.name, opened.component!!.className)
        assertEquals("101", opened.getStringExtra("post_id"))

        // Bound again with no thumbnail, the row keeps no picture from before.
        val holder = list.findViewHolderForAdapterPosition(0)!!
        val thumbnail = holder.itemView.findViewById<ImageView>(R.id.thumbnail)
        thumbnail.setImageDrawable(ColorDrawable(Color.RED))
        Realm.getDefaultInstance().executeTransaction { it.where(PlusOne::class.java).equalTo("id", "101").findFirst()!!.thumbnailURL = "" }
        (list.adapter as MyListAdapter).onBindViewHolder(holder, 0)
        assertNull(thumbnail.drawable)

        // Each tap unfavourites the current first row: after the first tap (it = 0) one row is
        // left, after the second (it = 1) none.
        repeat(2) {
            list.getChildAt(0).findViewById<View>(R.id.favorite_button).performClick()
            waitFor { titles(main).size == 1 - it }
        }
        val placeholder = page(main)!!.requireView().findViewById<View>(R.id.emptyPlaceholderView)
        assertEquals(View.VISIBLE, placeholder.visibility)
        assertEquals("Nothing favorited yet", placeholder.findViewById<TextView>(R.id.title).text.toString())

        pullToRefresh(main)
        // The refresh shows the "Syncing" snackbar and empties favourites on the server, while the
        // saved-for-later list stays as it was.
        assertEquals("Syncing", main.snackbarText())
        assertEquals(listOf<String>(), BackendServer.listItems(member, "faves"))
        assertEquals(listOf("102", "601"), BackendServer.listItems(member, "savedForLater"))
    }

    @Test
    fun stateIsSavedWhileTheTabIsOnTheBackStack() {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        openMyListTab(controller).supportFragmentManager.run {
            beginTransaction().replace(R.id.feed_fragment_container, Fragment()).addToBackStack(null).commit()
            executePendingTransactions()
        }
        // Saving state while the tab's fragments are on the back stack must not throw; there is no
        // other assertion.
        controller.pause().stop().saveInstanceState(Bundle())
    }

    @Test
    fun failedSyncShowsItsPopupAndSigningInAgainSendsWhatWasLeft() {
        signIn()
        val main = openMyListTab()
        waitFor(30) { titles(main).size == 2 }
        // Popups then replace each other at once instead of sliding (no waiting on animations).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager::class.java))
            .setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo()))
        // The server forgets every token, so the next sync is refused (403).
        BackendServer.reset()
        val list = page(main)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The unfavourite of the first row is stored locally, but the refused sync leaves the
        // server's list unchanged.
        list.getChildAt(0).findViewById<View>(R.id.favorite_button).performClick()
        page(main)!!.onRefresh()
        waitFor { main.snackbarText()?.startsWith("Sync failed") == true }
        assertEquals(listOf("101", "201"), BackendServer.listItems(member, "faves"))

        // A 403 during sync opens the login dialog in the page's parent fragment manager.
        val login = page(main)!!.parentFragmentManager.findFragmentByTag(LoginDialogFragment.getTag()) as LoginDialogFragment
        val dialog = login.requireDialog()
        dialog.findViewById<TextView>(R.id.usernameEditText).text = member
        dialog.findViewById<TextView>(R.id.passwordEditText).text = "member-pass"
        dialog.findViewById<View>(R.id.loginDialogButton).performClick()
        // After the new login, the change left over from the failed sync is sent, leaving only
        // 201.
        waitFor { BackendServer.listItems(member, "faves") == listOf("201") }
        waitFor { main.snackbarText() == "Syncing" }
    }
}
