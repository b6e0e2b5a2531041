package me.optimize.media.video

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.storage.MediaRealmConfigHolder
import app.sync.SyncManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.vimeo.networking.Configuration
import com.vimeo.networking.VimeoClient
import io.realm.Realm
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import me.optimize.AppTest
import me.optimize.R
import me.optimize.data.model.MediaPosition
import me.optimize.data.model.VideoInfo
import me.optimize.post.PostActivity
import me.optimize.signIn
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import playback.MediaPositionStore

/** The master class's video action and the video player, against the server stand-in's Vimeo. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"], shadows = [AndroidRetrofitPlatform::class])
class VideoPlayerTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The key under which this master class's download row and stored position are found.
     */
    private val videoId = "video_301_master_class"
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        signIn()
    }

    /** Closing the screens releases the players, whose threads would outlive the test. */
    @After
    fun tearDown() = screens.reversed().forEach { it.close() }

    private fun <A : Activity> open(type: Class<A>, intent: Intent) = Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }

    /** Opens master class 301 as a feed does and presses its video; returns the intent that starts the player. */
    private fun playVideoAction(): Intent {
        val post = open(PostActivity::class.java, Intent(app, PostActivity::class.java)
            .putExtra("post_id", "301").putExtra("post_type", "master-class")).get()
        // The video button is pressed only after the title shows, that is once the post has
        // loaded.
        waitFor { post.findViewById<TextView>(R.id.titleTextView)?.text?.isNotEmpty() == true } // loaded
        post.findViewById<View>(R.id.playVideoButton).performClick()
        // Only the intent is returned, so a test can change stored data before the player opens.
        return shadowOf(post).nextStartedActivity
    }

    private fun play(intent: Intent): ActivityController<VideoPlayerActivity> {
        val player = open(VideoPlayerActivity::class.java, intent)
        // Waits until the source is resolved and set on the player.
        waitFor { player.get().player.currentMediaItem != null }
        return player
    }

    /**
     * The URI of the player's current media item; the !! fails if no item or configuration is set.
     */
    private val VideoPlayerActivity.uri get() = player.currentMediaItem!!.localConfiguration!!.uri

    @Test
    fun masterClassVideoPlaysTheVimeoLinkFromTheServer() {
        val player = play(playVideoAction()).get()
        assertEquals(videoId, player.videoId)
        assertEquals(Uri.parse(System.getProperty("optimize.server") + "/media/video-hd.mp4"), player.uri)
        assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.any { it.name == "user_behavior_video" })
    }

    @Test
    fun aVideoWithFewerThanThreeFilesPlaysTheOneItHas() {
        val root = System.getProperty("optimize.server")
        val link = "$root/media/video-sd.mp4"
        // Reinitialises the Vimeo client so the interceptor answers every request with a single
        // download link, without reaching the server.
        VimeoClient.initialize(Configuration.Builder("token").setBaseUrl("$root/").addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"download":[{"link":"$link"}]}""".toResponseBody("application/json".toMediaType())).build()
        }.build())
        // Opened directly with a video id, without the post.
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra(VideoPlayerActivity.videoIdExtra, "one")
        assertEquals(Uri.parse(link), play(intent).get().uri)
    }

    @Test
    fun downloadedVideoPlaysItsLocalFile() {
        val intent = playVideoAction()
        // findFirst needs the row that loading the post stored; a progress of 100 makes the player
        // use the file named after the id in the downloads directory.
        Realm.getDefaultInstance().executeTransaction {
            it.where(VideoInfo::class.java).equalTo("id", videoId).findFirst()!!.downloadProgress = 100
        }
        assertEquals(Uri.fromFile(File(SyncManager.getDownloadsDirectory(app), videoId)), play(intent).get().uri)
    }

    @Test
    fun storedPositionIsUsedAndStoredAgainOnLeave() {
        // the stand-in's video lasts a second: resuming 3 s before 3.9 s starts it at 0.9 s
        MediaPositionStore().apply { savePosition(videoId, 3_900); commitPending() }
        val player = play(playVideoAction())
        assertEquals(900, player.get().player.currentPosition)
        // Saving instance state stores the current position, which is then read straight from the
        // media Realm.
        player.saveInstanceState(Bundle())
        val stored = Realm.getInstance(MediaRealmConfigHolder.getConfig()).where(MediaPosition::class.java).equalTo("mediaId", videoId).findFirst()
        assertEquals(900, stored!!.positionMs)
    }

    @Test
    fun backEntersPictureInPicture() {
        // Enables the feature so the activity can enter picture-in-picture.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val player = play(playVideoAction()).get()
        player.onBackPressed()
        waitFor { player.isInPictureInPictureMode }
        // Back keeps the activity alive in picture-in-picture instead of finishing it.
        assertFalse(player.isFinishing)
    }
}

/**
 * Retrofit takes its Android platform (callbacks on the main thread) only on a Dalvik VM; under
 * Robolectric it is given that platform, as on a device, so Vimeo's callbacks reach the main thread.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
class AndroidRetrofitPlatform {
    /**
     * Replaces the static findPlatform: the nested Platform.Android is loaded by name, and its
     * constructor is made accessible before an instance is created.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun findPlatform(): Any = Class.forName("retrofit2.Platform\$Android").getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance()
    }
}
