/*
 * Opens the main screen's side menu as a user does, through the toolbar's menu button and drawn
 * frames, then reads and clicks its rows. The signed-in test checks each row's title and the
 * intent each row starts, ending with log out. The signed-out test checks the shorter list, then
 * that a later sign-in, after a pause and resume, changes the rows and shows initials. A last test
 * checks the synced content screen's search button after recreation.
 */
package me.optimize.menu

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import base.Injector
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.profile.ManageProfileActivity
import me.optimize.features.settings.SettingsActivity
import me.optimize.features.signup.CreateAccountActivity
import me.optimize.idle
import me.optimize.signIn
import me.optimize.ui.activities.AnnouncementsActivity
import me.optimize.ui.activities.MainActivity
import me.optimize.ui.activities.SyncedContentActivity
import me.optimize.ui.activities.WebBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds MainActivity to resumed without signing in; tests that need an account sign in first.
     */
    private fun startMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()

    /** Opens the side menu from the toolbar's navigation button. */
    private fun openMenu(main: MainActivity): RecyclerView {
        val found = ArrayList<View>()
        // The navigation button is found by its content description; single fails unless exactly
        // one view matches.
        main.findViewById<Toolbar>(R.id.toolbar).findViewsWithText(found, main.getString(R.string.menu), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        // The drawer slides in as the window is drawn, frame by frame.
        val frame = Canvas(Bitmap.createBitmap(main.window.decorView.width, main.window.decorView.height, Bitmap.Config.ARGB_8888))
        // 40 frames of 16 ms give 640 ms of animation time.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            main.window.decorView.draw(frame)
        }
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        return main.findViewById(R.id.recycler_view)
    }

    /**
     * Every row is scrolled into view before it is read, because a RecyclerView only binds rows
     * near the screen.
     */
    private fun titles(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.menu_title).text.toString() }

    private fun row(list: RecyclerView, position: Int): View {
        // Idling after the scroll lets the row be laid out; otherwise
        // findViewHolderForAdapterPosition returns null and the !! fails.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun eachItemOfTheSignedInMenuOpensItsTarget() {
        signIn()
        val main = startMain().get()
        val list = openMenu(main)
        val items = listOf("Home", "Share the app", "Notifications", "Coach", "Synced content", "Profile", "Help", "Log out", "MORE", "Podcast")
        assertEquals(items, titles(list))
        // The profile label shows the signed-in account's initials.
        assertEquals("MM", main.findViewById<TextView>(R.id.profile_label).text.toString())

        // nextStartedActivity removes what it returns, so each click is checked only against its
        // own intent, or against null when the row starts nothing.
        fun click(title: String): Intent? {
            row(list, items.indexOf(title)).performClick()
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(MainActivity::class.java.name, click("Home")!!.component!!.className)
        val share = click("Share the app")!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        assertEquals(AnnouncementsActivity::class.java.name, click("Notifications")!!.component!!.className)
        val coach = click("Coach")!!
        assertEquals(WebBrowserActivity::class.java.name, coach.component!!.className)
        assertEquals("https://www.brightpath.example/coach", coach.getStringExtra("url"))
        assertEquals(SyncedContentActivity::class.java.name, click("Synced content")!!.component!!.className)
        assertEquals(ManageProfileActivity::class.java.name, click("Profile")!!.component!!.className)
        val help = click("Help")!!
        assertEquals(SettingsActivity::class.java.name, help.component!!.className)
        // MORE starts no screen.
        assertNull(click("MORE"))
        val podcast = click("Podcast")!!
        assertEquals(Intent.ACTION_VIEW, podcast.action)
        assertTrue(podcast.dataString!!.startsWith("https://podcasts.google.com/"))

        // Help: the help text of the resources.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, help).setup().get()
        assertEquals(app.getString(R.string.help_text), settings.findViewById<TextView>(R.id.help_text).text.toString())

        // Log out: the session is gone and the sign-up screen opens in place of this one.
        assertEquals(CreateAccountActivity::class.java.name, click("Log out")!!.component!!.className)
        assertTrue(main.isFinishing)
        // Both the injected user provider and the session's stored credentials must show no login.
        assertFalse(Injector.builder().appComponent(App.appComponent).build().userProvider.isLoggedIn)
        assertFalse(App.appComponent.session.hasStoredCredentials())
    }

    @Test
    fun menuFollowsTheAccountAndShowsInitialsAgainAfterALaterLogin() {
        val controller = startMain()
        val list = openMenu(controller.get())
        val initials = controller.get().findViewById<TextView>(R.id.profile_label)
        // Signed out, the menu offers Log in and no account rows, and the initials are hidden.
        assertEquals(listOf("Home", "Share the app", "Log in", "Help", "MORE", "Podcast"), titles(list))
        assertEquals(View.GONE, initials.visibility)

        signIn("coach@example.com", "coach-pass")
        // Pausing and resuming makes the screen pick up the new account; the same list then shows
        // the signed-in rows and the new initials.
        controller.pause().resume()
        idle()
        assertEquals("Best of", titles(list)[1])
        assertEquals(View.VISIBLE, initials.visibility)
        assertEquals("CC", initials.text.toString())
    }

    @Test
    fun syncedContentKeepsItsSearchActionHiddenAfterARotation() {
        // recreate destroys and rebuilds the activity as a rotation does, and the search button
        // must stay hidden in the new instance.
        val screen = Robolectric.buildActivity(SyncedContentActivity::class.java).setup().recreate().get()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.search_button).visibility)
    }
}
