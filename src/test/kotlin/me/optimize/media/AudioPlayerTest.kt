/*
 * Plays a +1's audio end to end: the post's Listen button starts the player screen, which binds
 * the real MediaPlaybackService, whose MediaPlayer is a shadow recorded by a create listener.
 * Shadows from MediaSessions carry session state and transport controls between the service and
 * the screens. Every screen goes through open, so tearDown can close them in reverse and wait for
 * the service to stop. The helper playing builds on listen by registering ten minutes of media and
 * waiting for the pause icon.
 */
package me.optimize.media

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import app.media.AudioPlayer
import java.io.IOException
import me.optimize.AppTest
import me.optimize.R
import me.optimize.media.audio.AudioPlayerActivity
import me.optimize.post.PostActivity
import me.optimize.post.read.ReadNoteActivity
import me.optimize.ui.activities.MainActivity
import me.optimize.idle
import me.optimize.signIn
import me.optimize.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import playback.MediaPositionStore

/**
 * The +1's Listen action, the player screen, MediaPlaybackService and its notification, with the
 * system's media session service stood in for ([MediaSessions]) and the service bound for real.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealMediaController::class, SessionManagerShadow::class, ParamsMediaPlayer::class])
class AudioPlayerTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every MediaPlayer the app creates, added by the create listener; the tests expect exactly
     * one.
     */
    private val players = ArrayList<MediaPlayer>()
    private lateinit var post: ActivityController<PostActivity>
    /**
     * The shadow's key for the audio URL; media info or exceptions registered under it apply when
     * the app loads that URL.
     */
    private lateinit var source: DataSource
    /**
     * Every controller opened through open, kept so tearDown can close the ones still alive.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        // Set before any screen starts, so binding reaches the real service; tearDown clears it
        // again.
        System.setProperty("robolectric.bindRealServices", "true")
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        signIn()
        // Built from the optimize.server property and the audio path, which must equal the URI the
        // player is given for the shadow to match it.
        source = DataSource.toDataSource(app, Uri.parse(System.getProperty("optimize.server") + "/media/audio.mp3"))
    }

    @After
    fun tearDown() {
        // closing the screens unbinds the service, which then stops the player and its progress ticks
        screens.reversed().filter { !it.get().isDestroyed }.forEach { it.close() }
        // Waiting for the service to stop keeps its player and ticks from running into the next
        // test.
        waitFor { !MediaPlaybackService.ServiceController.isRunning }
        System.clearProperty("robolectric.bindRealServices")
    }

    private fun <A : Activity> open(type: Class<A>, intent: Intent) = Robolectric.buildActivity(type, intent).setup().also { screens.add(it) }

    /** Opens +1 101 as a feed does and presses Listen; returns the player screen that starts. */
    private fun listen(): ActivityController<AudioPlayerActivity> {
        post = open(PostActivity::class.java, Intent(app, PostActivity::class.java)
            .putExtra("post_id", "101").putExtra("post_type", "plus-one"))
        // Listen is pressed only after the title shows, that is once the post has loaded.
        waitFor { post.get().findViewById<TextView>(R.id.title_text_view)?.text?.isNotEmpty() == true } // loaded
        post.get().findViewById<View>(R.id.listen_button).performClick()
        // Robolectric only records the started intent, so the player screen is built here from it.
        return open(AudioPlayerActivity::class.java, shadowOf(post.get()).nextStartedActivity)
    }

    private fun AudioPlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AudioPlayerActivity.icon() = shadowOf(findViewById<android.widget.ImageButton>(R.id.playToggleButton).drawable).createdFromResId
    private fun AudioPlayerActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun playing(): ActivityController<AudioPlayerActivity> {
        // 600,000 ms of audio, shown as 10:00, with no preparation delay, so playback starts by
        // itself.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(600_000, 0))
        val player = listen()
        waitFor { player.get().icon() == R.drawable.ic_pause }
        return player
    }

    @Test
    fun listenActionPlaysTheAudioThroughTheService() {
        val player = playing().get()
        // The service was started, not only bound, and its single player holds the audio source
        // and is started.
        assertEquals(MediaPlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(source, shadowOf(players.single()).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        assertEquals("Tiny Gains", player.text(R.id.titleTextView))
        assertEquals("10:00", player.text(R.id.durationTextView))
        assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.any { it.params?.getString("audio_title") == "Tiny Gains" })

        // Share sends the +1 the audio belongs to
        shadowOf(player).clickMenuItem(R.id.share)
        // Share wraps its send intent in a chooser, whose EXTRA_INTENT carries the text.
        val shared = shadowOf(player).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"Tiny Gains\""))

        // back on the post, the mini player shows the playing track
        post.pause().resume()
        waitFor { post.get().findViewById<View>(R.id.audioPlayerMiniContainer).findViewById<TextView>(R.id.titleTextView)?.text == "Tiny Gains" }
    }

    @Test
    fun pauseSkipSpeedAndUnpluggingChangeWhatIsShown() {
        val player = playing().get()
        player.click(R.id.fastForwardButton)
        // Fast forward moves 30 s from the start, shown as 0:30.
        waitFor { player.text(R.id.currentTimeTextView) == "0:30" }
        player.click(R.id.playToggleButton)
        waitFor { player.icon() == R.drawable.ic_play }
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.single()).state)
        player.click(R.id.speedToggleButton)
        // Two presses from the default 1x reach 1.5x, which ParamsMediaPlayer keeps so the player
        // can report it.
        player.click(R.id.speedToggleButton)
        waitFor { players.single().playbackParams.speed == 1.5f }
        assertEquals("1.5 X", player.text(R.id.speedToggleButton))

        // playing again, headphones unplugged: the noisy receiver pauses
        player.click(R.id.playToggleButton)
        waitFor { player.icon() == R.drawable.ic_pause }
        // The becoming-noisy broadcast is what the system sends when audio output is unplugged.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        waitFor { player.icon() == R.drawable.ic_play }
    }

    @Test
    fun positionIsKeptAndPlaybackResumesThreeSecondsBeforeIt() {
        val first = playing()
        post.pause().stop() // covered by the player, as on a device
        first.get().click(R.id.fastForwardButton)
        waitFor { first.get().text(R.id.currentTimeTextView) == "0:30" }
        // The player pauses at 0:30; once the screen is destroyed and the service has stopped, the
        // store holds 27 s under this track's key, and reopening with the same intent shows 0:27
        // and plays.
        first.get().click(R.id.playToggleButton)
        first.pause().stop().destroy()
        waitFor { !MediaPlaybackService.ServiceController.isRunning }
        assertEquals(27, MediaPositionStore().getPosition("audio_101_plus_one") / 1000)

        val again = open(AudioPlayerActivity::class.java, first.get().intent).get()
        waitFor { again.text(R.id.currentTimeTextView) == "0:27" && again.icon() == R.drawable.ic_pause }
    }

    @Test
    fun notificationButtonsReachTheService() {
        val player = playing().get()
        player.click(R.id.fastForwardButton)
        waitFor { player.text(R.id.currentTimeTextView) == "0:30" }
        // The playback notification is read by the id it is posted under.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8376)
        assertTrue(shadowOf(notification.contentIntent).isImmutable) // as Android 12 requires

        // From 0:30 the rewind action returns to 0:00.
        notification.actions[1].actionIntent.send() // rewind 30 s
        waitFor { player.text(R.id.currentTimeTextView) == "0:00" }

        // Stopping from the notification finishes the player screen and stops the service.
        notification.deleteIntent.send() // swiped away: stop
        waitFor { player.isFinishing }
        assertFalse(MediaPlaybackService.ServiceController.isRunning)
    }

    @Test
    fun screensOpenWhenPlaybackStartsShowTheMiniPlayer() {
        // Main and the note screen open before playback starts and must still show the mini player
        // once it does; main uses a different container id.
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java)).get()
        val note = open(ReadNoteActivity::class.java, Intent(app, ReadNoteActivity::class.java).putExtra("post_id", "201")).get()
        playing()
        for ((screen, id) in listOf(main to R.id.audio_player_mini_container, note to R.id.audioPlayerMiniContainer, post.get() to R.id.audioPlayerMiniContainer))
            waitFor { screen.supportFragmentManager.findFragmentById(id)?.isVisible == true }
    }

    /** A seek asked for before the player is prepared holds, for its own track only. */
    @Test
    fun aSeekBeforePreparationHoldsForItsOwnTrack() {
        // With a preparation delay of -1 the shadow never finishes preparing by itself, so the
        // seek below is requested while the player is unprepared.
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(600_000, -1))
        val audio = AudioPlayer(app)
        val uri = Uri.parse(System.getProperty("optimize.server") + "/media/audio.mp3")
        audio.load(uri)
        audio.seekTo(30_000)
        // Preparation completes only now, after the seek was requested.
        shadowOf(players.single()).invokePreparedListener()
        audio.play()
        idle() // the seek completes
        assertEquals(30_000, players.single().currentPosition)

        // The 60 s start requested for this track must not carry over to the next one, whose
        // position stays 0.
        audio.reset(); audio.load(uri); audio.play(60_000)
        audio.reset(); audio.load(uri); audio.play() // another track
        shadowOf(players.single()).invokePreparedListener()
        idle()
        assertEquals(0, players.single().currentPosition)
        audio.release()
    }

    @Test
    fun aSourceThatCannotBeLoadedShowsTheError() {
        // Loading the source throws, so the player screen shows its error string.
        ShadowMediaPlayer.addException(source, IOException("unreachable"))
        val player = listen().get()
        waitFor { player.findViewById<View>(R.id.errorTextView).isShown }
        assertEquals(player.getString(R.string.media_player_error), player.text(R.id.errorTextView))
    }
}
