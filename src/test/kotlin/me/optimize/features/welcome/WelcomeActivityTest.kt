/*
 * Steps through the five-page welcome pager with the next button, recording after each step which
 * fragment is resumed and the two button labels. It then checks that Back moves one page, and that
 * Done on the last page or Skip on the first starts the main screen and finishes the welcome
 * screen.
 */
package me.optimize.features.welcome

import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.ui.welcome.MasterclassesIntroFragment
import app.ui.welcome.MyListIntroFragment
import app.ui.welcome.PhilosophersNoteIntroFragment
import app.ui.welcome.PlusOneIntroFragment
import app.ui.welcome.WelcomeInitialFragment
import me.optimize.AppTest
import me.optimize.R
import me.optimize.idle
import me.optimize.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest : AppTest() {
    @Test
    fun fivePagesWithTheirButtonsThenMainScreen() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val pager = welcome.findViewById<ViewPager2>(R.id.view_pager)
        val prev = welcome.findViewById<Button>(R.id.prev_button)
        val next = welcome.findViewById<Button>(R.id.next_button)
        // Only the visible page's fragment is resumed, so single names the current page and fails
        // if none or several are.
        fun page() = welcome.supportFragmentManager.fragments.single { it.isResumed }.javaClass
        assertEquals("Let's Do This!", welcome.findViewById<TextView>(R.id.title).text.toString())

        val pages = mutableListOf(page())
        val labels = mutableListOf("${prev.text}/${next.text}")
        // Four presses move from page 0 to page 4, giving five entries in each list.
        repeat(4) {
            next.performClick()
            idle()
            pages += page()
            labels += "${prev.text}/${next.text}"
        }
        assertEquals(listOf(WelcomeInitialFragment::class.java, PlusOneIntroFragment::class.java, PhilosophersNoteIntroFragment::class.java,
            MasterclassesIntroFragment::class.java, MyListIntroFragment::class.java), pages)
        // The prev button reads Skip only on the first page, and the next button reads Done only
        // on the last.
        assertEquals(listOf("Skip/Next", "Back/Next", "Back/Next", "Back/Next", "Back/Done"), labels)

        // Back steps one page; Done on the last page and Skip on the first open the main screen.
        prev.performClick()
        assertEquals(3, pager.currentItem)
        // Jumps straight to the last page, so the next press is Done.
        pager.currentItem = 4
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)

        // A fresh screen starts on page 0, where the prev button is Skip.
        val skipped = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        skipped.findViewById<Button>(R.id.prev_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component!!.className)
    }
}
