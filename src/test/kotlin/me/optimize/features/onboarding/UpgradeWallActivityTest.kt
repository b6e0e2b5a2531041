package me.optimize.features.onboarding

import android.app.Activity
import android.content.Intent
import eventbus.EventBus
import events.AppEvent
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.settings.SettingsActivity
import me.optimize.features.welcome.WelcomeActivity
import me.optimize.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeWallActivityTest : AppTest() {
    @Test
    fun upgradeRequiredOpensTheWallOnTopOfEveryScreen() {
        // A screen on BaseActivity, and the two screens that watch for the event themselves.
        for (screen in listOf(SettingsActivity::class.java, WelcomeActivity::class.java, OnboardingActivity::class.java)) {
            val controller = Robolectric.buildActivity(screen as Class<out Activity>).setup()
            EventBus.post(AppEvent.UpgradeRequired())
            idle()
            val wall = shadowOf(controller.get()).nextStartedActivity
            assertEquals(UpgradeWallActivity::class.java.name, wall.component!!.className)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, wall.flags)
            assertTrue(controller.get().isFinishing)
            controller.pause()
        }

        // The wall's one button opens the app's store page.
        val wall = Robolectric.buildActivity(UpgradeWallActivity::class.java).setup().get()
        wall.findViewById<android.view.View>(R.id.openMarketButton).performClick()
        assertEquals("market://details?id=me.optimize", shadowOf(wall).nextStartedActivity.dataString)
    }
}
