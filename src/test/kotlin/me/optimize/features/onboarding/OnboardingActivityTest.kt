/*
 * Walks OnboardingActivity's four pages. On the first page the left button opens LoginActivity,
 * and three taps on next reach the last page. There the buttons read Back and Log in, the sign-up
 * fragment's button opens CreateAccountActivity, and next opens LoginActivity. Each started screen
 * is read from the shadow's next started intent, which is taken off the queue as it is read.
 */
package me.optimize.features.onboarding

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.signin.LoginActivity
import me.optimize.features.signup.CreateAccountActivity
import me.optimize.idle
import onboard.OnboardSignupFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Extends AppTest so the server and the process state are set up as for the other screen tests.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest : AppTest() {
    @Test
    fun pagesThenSignUpOrLogIn() {
        // As the session dialog's logout opens it.
        val intent = Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ACTIVITY_CLEAR_TOP is set as when the screen is reopened, yet the pager still
        // starts on its first page.
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val pager = onboarding.findViewById<ViewPager>(R.id.view_pager)
        val prev = onboarding.findViewById<Button>(R.id.prev_button)
        val next = onboarding.findViewById<Button>(R.id.next_button)
        assertEquals(4, pager.adapter!!.count)
        assertEquals("Join a World-Class Community", onboarding.findViewById<TextView>(R.id.titleTextView).text.toString())

        // The first page's left button logs in.
        assertEquals("Log in", prev.text.toString())
        prev.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component!!.className)

        repeat(3) { next.performClick() }
        // The looper runs before currentItem is read so the page changes have settled; index 3 is
        // the last of the 4 pages.
        idle()
        assertEquals(3, pager.currentItem)
        assertEquals("Back/Log in", "${prev.text}/${next.text}")
        // single() fails the test unless exactly one sign-up fragment is attached.
        val signup = onboarding.supportFragmentManager.fragments.filterIsInstance<OnboardSignupFragment>().single()
        signup.requireView().findViewById<Button>(R.id.sign_up_button).performClick()
        assertEquals(CreateAccountActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component!!.className)
        next.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component!!.className)
    }
}
