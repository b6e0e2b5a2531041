/*
 * Checks that an upgrade-required feature flag sends the app to UpgradeWallActivity whenever it
 * comes to the foreground. RxJava's io scheduler runs in step, so the feature fetch finishes
 * within setup. Each screen is left with pause, stop and a second of looper time, so the process
 * counts as backgrounded before the next screen opens. With the flag off, MainActivity starts
 * nothing; with it on, both MainActivity and OnboardingActivity start the wall in a new, cleared
 * task and finish.
 */
package me.optimize.features.onboarding

import android.app.Activity
import android.content.Intent
import backend.BackendServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import me.optimize.AppTest
import me.optimize.R
import me.optimize.idle
import me.optimize.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UpgradeWallActivityTest : AppTest() {
    @After
    fun ioBack() {
        // Puts back the io scheduler replaced by the trampoline in the test, so later tests do
        // their network work in the background again.
        RxJavaPlugins.reset()
    }

    /** Brings the app to the foreground on [screen]; the features it fetches then have been handled. */
    private fun foreground(screen: Class<out Activity>): ActivityController<out Activity> =
        Robolectric.buildActivity(screen).setup().also { idle() }

    /** Leaves the screen, and after the process lifecycle's delay the app is in the background. */
    private fun ActivityController<out Activity>.leave() {
        pause().stop()
        // One second of looper time covers the process lifecycle's delay before it reports the app
        // stopped; without it, the next setup would not count as a return to the foreground.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun featuresThatRequireAnUpgradeOpenTheWallWhenTheAppComesToTheForeground() {
        // The features are fetched in step, so the screen has handled them once it is shown.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val unchanged = foreground(MainActivity::class.java)
        // With the flag still off, the foreground check starts no other screen.
        assertNull(shadowOf(unchanged.get()).nextStartedActivity)
        unchanged.leave()

        // The flag is turned on only after the first screen is backgrounded, so only the later
        // foreground visits see it.
        BackendServer.setFeature("upgrade_required_reason_apiv3", true)
        for (screen in listOf(MainActivity::class.java, OnboardingActivity::class.java)) {
            val controller = foreground(screen)
            val wall = shadowOf(controller.get()).nextStartedActivity
            assertEquals(UpgradeWallActivity::class.java.name, wall.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, wall.flags)
            // The screen the app came back on finishes, leaving the wall on top.
            assertTrue(controller.get().isFinishing)
            controller.leave()
        }

        // The wall's one button opens the app's store page.
        val wall = Robolectric.buildActivity(UpgradeWallActivity::class.java).setup().get()
        wall.findViewById<android.view.View>(R.id.openMarketButton).performClick()
        // The button's intent carries a market URI with the app's own package.
        assertEquals("market://details?id=me.optimize", shadowOf(wall).nextStartedActivity.dataString)
    }
}
