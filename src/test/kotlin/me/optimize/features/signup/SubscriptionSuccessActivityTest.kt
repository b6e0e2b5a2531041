/*
 * Checks that both buttons of the purchase-success screen start their own screen. Sign-up opens
 * account creation and sign-in opens login, and each passes on the SKU, ORDER_ID and TOKEN extras
 * the success screen was opened with.
 */
package me.optimize.features.signup

import android.content.Intent
import me.optimize.AppTest
import me.optimize.R
import me.optimize.features.signin.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionSuccessActivityTest : AppTest() {
    @Test
    fun bothButtonsForwardThePurchase() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SubscriptionSuccessActivity::class.java)
            .putExtra("SKU", "optimize_monthly_plan").putExtra("ORDER_ID", "GPA.1").putExtra("TOKEN", "tok")
        val success = Robolectric.buildActivity(SubscriptionSuccessActivity::class.java, intent).setup().get()
        // Pairs each button id with the activity its click must start.
        for ((button, target) in listOf(R.id.signup_button to CreateAccountActivity::class.java, R.id.signin_button to LoginActivity::class.java)) {
            success.findViewById<android.view.View>(button).performClick()
            // nextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the one its own click started.
            val next = shadowOf(success).nextStartedActivity
            assertEquals(target.name, next.component!!.className)
            assertEquals(listOf("optimize_monthly_plan", "GPA.1", "tok"), listOf("SKU", "ORDER_ID", "TOKEN").map { next.getStringExtra(it) })
        }
    }
}
