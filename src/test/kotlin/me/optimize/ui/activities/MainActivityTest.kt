/*
 * Robolectric tests that drive the main screen the way a user would and check what it shows. Each
 * test signs in (or stays signed out), starts MainActivity, and then taps tabs, cards and dialogs.
 * It checks the result in three places: the RecyclerView's laid-out cards, the feeds stored in
 * RealmStore, and the intents the shadows record. Loading is asynchronous, so every check on
 * fetched data goes through waitFor, and idle drains the main looper after clicks that change
 * fragments. The signed-in account, RealmStore and EventBus carry state from one step to the next,
 * so signIn must come before startMain and before posting UserAccountEvent.Updated.
 */
package me.optimize.ui.activities

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.account.UserAccountEvent
import app.coach.ui.CoachProgramFragment
import app.feed2.FeedFragment
import app.mylist.MyListFilter
import app.mylist.MyListFragment
import app.mylist.MyListSyncManager
import app.realm.RealmStore
import base.Injector
import com.roughike.bottombar.BottomBar
import eventbus.EventBus
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.feed.model.MasterClassFeed
import me.optimize.feed.model.NoteFeed
import me.optimize.feed.model.PlusOneFeed
import me.optimize.features.bestof.FeaturedActivity
import me.optimize.features.search.SearchActivity
import me.optimize.idle
import me.optimize.post.PostActivity
import me.optimize.signIn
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import signup.SignupPlansActivity

/** The main screen's tabs and feeds, started as the program starts them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest : AppTest() {
    /** The launcher, as a device starts it; with an account stored it routes to MainActivity. */
    private fun startMain(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // setup() runs create, start and resume, so by the time get() returns the launcher has
        // already sent its intent on to the next screen.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // The shadow hands back the most recent intent and removes it from its record, so each
        // started screen can be read only once.
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The app syncs the member's lists as it comes to the foreground; they hold posts the feeds show.
        waitFor { MyListFilter.values().none { MyListSyncManager.sharedInstance.isSyncRunning(it) } }
        // MainActivity is built from the exact intent the launcher sent, so any extras the
        // launcher added reach it.
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /**
     * The titles of the dashboard feed's cards; tests compare them as a set, so their order is not
     * checked.
     */
    private val dashboard = setOf("Tiny Gains #101", "Small Steps", "Morning Momentum #102", "Mastering Mornings")

    private fun FragmentActivity.list(): RecyclerView = findViewById(R.id.recyclerView)

    /** The titles of the cards shown, top down. */
    private fun FragmentActivity.titles(): List<String> = (0 until list().childCount).mapNotNull {
        // Only children that are laid out are read, so cards scrolled off screen are missing; a
        // child with no R.id.title view is dropped by mapNotNull.
        list().getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString()
    }

    /**
     * The ids come back in the bar's child order, so the comparisons check the order of the tabs
     * as well as which tabs are there.
     */
    private fun tabIds(main: MainActivity) = main.findViewById<BottomBar>(R.id.bottom_bar).let { bar ->
        (0 until bar.childCount).map { bar.getChildAt(it).id }
    }

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MainActivity.tabFragment() = supportFragmentManager.findFragmentById(R.id.feed_fragment_container)

    /** The card at [position] is tapped; the screen it opens is returned. */
    private fun FragmentActivity.tapCard(position: Int): Intent {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, and
        // then the !! throws; callers scroll to the card and wait for it first.
        list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return shadowOf(this).nextStartedActivity
    }

    private fun plusOneTabOfAMember(): MainActivity {
        signIn()
        val main = startMain()
        main.click(R.id.tab_plus_one)
        // 20 is the size of the first page, so this waits until the first page has been both
        // fetched and bound.
        waitFor { main.list().adapter?.itemCount == 20 }
        return main
    }

    @Test
    fun plusOneFeedLoadsTheNextPageRefreshesAndOpensAPost() {
        val main = plusOneTabOfAMember()
        // The first page's ids are kept so the test can later check that a refresh brings back the
        // same posts in the same order.
        val firstPage = RealmStore.query(PlusOneFeed()).first().posts.map { it.id }
        // A Plus One card shows its title as "title #number", for example "Tiny Gains #101".
        assertEquals(main.titles().first(), RealmStore.query(PlusOneFeed()).first().posts[0]!!.let { "${it.title} #${it.number}" })

        // Scrolled near the end, the second (last) page of four is appended.
        main.list().scrollToPosition(19)
        // 24 = the first page's 20 plus a last page of 4. The test waits on the store first and
        // then on the adapter, which catches up later.
        waitFor { RealmStore.query(PlusOneFeed()).first().posts.size == 24 }
        waitFor { main.list().adapter?.itemCount == 24 }

        // Pulled to refresh, the feed starts again from its first page.
        (main.tabFragment() as FeedFragment).onRefresh()
        // Dropping back to 20 shows that a refresh replaces the stored pages rather than adding
        // the first page again.
        waitFor { RealmStore.query(PlusOneFeed()).first().posts.size == 20 }
        assertEquals(firstPage, RealmStore.query(PlusOneFeed()).first().posts.map { it.id })

        main.list().scrollToPosition(0)
        // After the scroll, position 0 has no view holder until layout has run, and tapCard needs
        // one.
        waitFor { main.list().findViewHolderForAdapterPosition(0) != null }
        val opened = main.tapCard(0)
        assertEquals(PostActivity::class.java.name, opened.component!!.className)
        assertEquals(firstPage[0], opened.getStringExtra("post_id"))
        assertEquals("plus-one", opened.getStringExtra("post_type"))
    }

    @Test
    fun aFirstFetchStoresTheFeedItFills() {
        // The repository is taken from a fresh component graph and called without any UI. There is
        // no signIn here, so these feeds are fetched signed out.
        val feeds = Injector.builder().appComponent(App.appComponent).build().feedRepository
        feeds.fetchPlusOnes(1, null).blockingFirst()
        feeds.fetchNotes(1, null).blockingFirst()
        feeds.fetchMasterClasses(1, null).blockingFirst()
        // single() also fails if a fetch stored a second feed object of the same kind.
        assertTrue(RealmStore.query(PlusOneFeed()).single().posts.isNotEmpty())
        assertTrue(RealmStore.query(NoteFeed()).single().posts.isNotEmpty())
        assertTrue(RealmStore.query(MasterClassFeed()).single().posts.isNotEmpty())
    }

    @Test
    fun featuredFeedShowsTheDashboardPostsAndOpensOne() {
        signIn()
        val main = startMain()
        waitFor { main.titles().toSet() == dashboard }
        assertTrue(main.tabFragment() is FeedFragment)
        // indexOf counts laid-out children from the top, which matches the adapter position only
        // while the list is unscrolled.
        val opened = main.tapCard(main.titles().indexOf("Small Steps"))
        assertEquals(PostActivity::class.java.name, opened.component!!.className)
        assertEquals("201", opened.getStringExtra("post_id"))

        // The side menu's Featured screen shows the same feed, and its search button opens search.
        val featured = Robolectric.buildActivity(FeaturedActivity::class.java, Intent(main, FeaturedActivity::class.java)).setup().get()
        waitFor { featured.titles().toSet() == dashboard }
        featured.findViewById<View>(R.id.search_button).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(featured).nextStartedActivity.component!!.className)
    }

    @Test
    fun announcementsListNewestFirstAndOpenTheirPageInTheBrowser() {
        val app = RuntimeEnvironment.getApplication()
        // The announcements are fetched without a signed-in account.
        val screen = Robolectric.buildActivity(AnnouncementsActivity::class.java, Intent(app, AnnouncementsActivity::class.java)).setup().get()
        waitFor { screen.titles().size == 3 }
        assertEquals(listOf("New Master Class: Mastering Mornings", "Live Coaching Next Week", "Welcome to the App"), screen.titles())
        val adapter = screen.list().adapter!!
        // The adapter's stable ids follow the displayed order, newest first: 501, 502, 503.
        assertEquals(listOf(501L, 502L, 503L), (0 until 3).map { adapter.getItemId(it) })
        val opened = screen.tapCard(1)
        assertEquals(WebBrowserActivity::class.java.name, opened.component!!.className)
        assertEquals("Live Coaching Next Week", opened.getStringExtra("title"))
        // Only the slug is checked, because the host part follows the server address.
        assertTrue(opened.getStringExtra("url")!!.endsWith("/live-coaching-next-week"))
    }

    /** The order button opens the dialog; [field] is picked from its field menu (a popup list) and confirmed. */
    private fun MainActivity.orderBy(field: String): Dialog {
        click(R.id.order_option_button)
        // The dialog is found as the most recent one shown, so this assumes no other dialog opened
        // in between.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.order_fields_button).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The popup's content view may be the ListView itself or a container whose first child is
        // the list.
        val list = popup.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        // The position is the first item whose toString equals field; first throws if no item
        // matches.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == field }, 0)
        dialog.findViewById<View>(R.id.confirm_button).performClick()
        // idle lets the confirm click's reload and the order bar's update run before the caller
        // checks them.
        idle()
        return dialog
    }

    @Test
    fun anOrderChosenInTheDialogReloadsTheFeedAndShowsInTheOrderBar() {
        val main = plusOneTabOfAMember()
        // The titles in the default order, kept so the test can check that clearing the order
        // brings this order back.
        val byDate = RealmStore.query(PlusOneFeed()).first().posts.map { it.title }

        val dialog = main.orderBy("Title")
        val bar = main.findViewById<View>(R.id.order_option_bar)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("Ordered by Title, A to Z", bar.findViewById<TextView>(R.id.message).text.toString())
        // Under Title, A to Z, "Attention Diet #120" comes first, where it does not under the
        // default order.
        waitFor { main.titles().firstOrNull() == "Attention Diet #120" }

        // A tap on the bar opens the dialog again; dismissing the bar clears the order.
        bar.findViewById<View>(R.id.message).performClick()
        // The !== check shows that the bar opened a new dialog rather than finding the one from
        // orderBy again.
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        bar.findViewById<View>(R.id.dismiss_button).performClick()
        idle()
        assertEquals(View.GONE, bar.visibility)
        // Dismissing the bar both hides it and reloads the feed in its default order.
        waitFor { RealmStore.query(PlusOneFeed()).first().posts.map { it.title } == byDate }
    }

    @Test
    fun theTabSetFollowsTheAccountAndEachTabShowsItsScreen() {
        // Signed out (sign-up skipped): the default set; its fifth tab, Join, opens the plans and stays unselected.
        val app = RuntimeEnvironment.getApplication()
        // This is built straight from an intent, with no signIn and no launcher, so the screen
        // starts signed out.
        val guest = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        assertEquals(listOf(R.id.tab_featured, R.id.tab_plus_one, R.id.tab_notes, R.id.tab_classes, R.id.tab_join), tabIds(guest))
        // Its first tab, Featured, shows the dashboard's posts without a token, and no login dialog.
        waitFor { guest.titles().toSet() == dashboard }
        assertNull(guest.supportFragmentManager.findFragmentByTag("LoginDialog"))
        guest.click(R.id.tab_join)
        assertEquals(SignupPlansActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)
        // Tapping Join opens the plans but leaves Featured as the selected tab.
        assertTrue(guest.findViewById<View>(R.id.tab_featured).isSelected)
        guest.click(R.id.search_button)
        assertEquals(SearchActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)

        // A coach starts on the Coach tab of the coach set.
        signIn("coach@example.com", "coach-pass")
        val main = startMain()
        // The coach set has six tabs: Coach takes Featured's place, and My List and Offline take
        // Join's.
        assertEquals(listOf(R.id.tab_coach, R.id.tab_plus_one, R.id.tab_notes, R.id.tab_classes, R.id.tab_my_list, R.id.tab_offline), tabIds(main))
        idle()
        assertTrue(main.tabFragment() is CoachProgramFragment)

        // Each tab shows its screen, with the order action on the post feeds only; a chosen order
        // holds for the next post feed opened too.
        main.click(R.id.tab_classes)
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.order_option_button).visibility)
        waitFor { main.titles() == listOf("Mastering Mornings", "Energy 101", "Confidence 101", "Focus 101") }
        main.orderBy("Title")
        // Title order here gives Confidence, Energy, Focus, Mastering; the order holds, so the
        // Notes tab opened next is also A to Z.
        waitFor { main.titles() == listOf("Confidence 101", "Energy 101", "Focus 101", "Mastering Mornings") }
        main.click(R.id.tab_notes)
        waitFor { main.titles() == listOf("Attention", "Borrowed Courage", "Practice", "Small Steps") }
        main.click(R.id.tab_my_list)
        idle()
        assertTrue(main.tabFragment() is MyListFragment)
        // My List is not a post feed, so the order button is hidden on it.
        assertEquals(View.GONE, main.findViewById<View>(R.id.order_option_button).visibility)
        main.click(R.id.tab_offline)
        idle()
        // This is app.feed3.FeedFragment, a different class from the imported
        // app.feed2.FeedFragment that the post feeds use.
        assertTrue(main.tabFragment() is app.feed3.FeedFragment)

        // The account refreshed (as the app does on coming to the foreground): the same kind keeps
        // the tab; a member's account swaps in the member set, and Coach gives way to Featured.
        EventBus.post(UserAccountEvent.Updated())
        idle()
        // The account kind has not changed, so the tab set is kept and Offline stays selected.
        assertTrue(main.tabFragment() is app.feed3.FeedFragment && main.findViewById<View>(R.id.tab_offline).isSelected)
        // Coach is selected first so that the tab which is then removed is the current one;
        // signIn() with no arguments signs in the member.
        main.click(R.id.tab_coach)
        signIn()
        EventBus.post(UserAccountEvent.Updated())
        idle()
        assertEquals(listOf(R.id.tab_featured, R.id.tab_plus_one, R.id.tab_notes, R.id.tab_classes, R.id.tab_my_list, R.id.tab_offline), tabIds(main))
        idle()
        // Once Coach is gone, selection falls to Featured and its FeedFragment is attached.
        assertTrue(main.tabFragment() is FeedFragment && main.findViewById<View>(R.id.tab_featured).isSelected)
    }
}
