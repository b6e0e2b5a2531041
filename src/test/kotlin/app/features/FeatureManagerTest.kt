package app.features

import android.app.Activity
import java.io.IOException
import java.net.ServerSocket
import me.optimize.App
import me.optimize.AppTest
import me.optimize.features.RemoteFeatures
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Checks that the remote feature flags are fetched when an activity starts. It also checks that a
 * provider whose server cannot be reached fails its stream with an IOException yet still serves
 * the last flags from its cache in filesDir.
 */
@RunWith(RobolectricTestRunner::class)
class FeatureManagerTest : AppTest() {
    /**
     * The four flags in a fixed order, so one list comparison checks them all.
     */
    private val RemoteFeatures.flags get() = listOf(check_membership, upgrade_required_reason_apiv3, coach_training_visible, feed_dynamic)

    @Test
    fun featuresAreFetchedOnStartAndServedFromTheCacheWhenTheServerIsDown() {
        var fetched: RemoteFeatures? = null
        App.appComponent.featureManager.setFeaturesListener { fetched = it }
        Robolectric.buildActivity(Activity::class.java).setup()
        waitFor { fetched != null }
        assertEquals(listOf(true, false, true, true), fetched!!.flags)

        val provider = RemoteFeaturesProvider(App.instance.filesDir)
        val server = System.getProperty("optimize.server")
        // Port 0 gets a free port, and closing the socket at once leaves no listener there, so
        // connections to it fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("optimize.server", "http://127.0.0.1:$closedPort")
        try {
            provider.observeFeatures().test().await().assertNoValues().assertError(IOException::class.java)
        } finally {
            System.setProperty("optimize.server", server)
        }
        assertEquals(listOf(true, false, true, true), provider.getCachedFeatures()!!.flags)
    }
}
