package app.billing

import app.tracking.Clock
import me.optimize.App
import me.optimize.AppTest
import me.optimize.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks the billing wrapper's purchase query: without a store the callback gets a failure, and
 * with the clock's test mode on it gets one purchase. The After method turns test mode off again
 * so that no other test sees it.
 */
@RunWith(RobolectricTestRunner::class)
class BillingSubscriptionTest : AppTest() {
    @After
    fun leaveTestMode() {
        Clock.testMode = false
    }

    @Test
    fun noStoreMeansNoPurchasesAndTestModeHasItsOwn() {
        val billing = App.appComponent.billingSubscription
        var result: Result<List<com.android.billingclient.api.Purchase>>? = null
        billing.queryPurchases { result = it }
        waitFor { result != null }
        assertTrue(result!!.isFailure)

        Clock.testMode = true
        // In test mode the result is set before queryPurchases returns, so no wait is needed.
        billing.queryPurchases { result = it }
        assertEquals(1, result!!.getOrThrow().size)
    }
}
