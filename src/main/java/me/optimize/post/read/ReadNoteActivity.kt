/*
 * Shows a single note for reading. onCreate reads the post id from the launching intent's extras,
 * hosts the note fragment with those same extras, and the share item shares that id as a note. A
 * mini audio player is shown or hidden from two sources: onResume checks the playback service
 * directly, and while the screen is started the service's running LiveData drives the same
 * add-and-animate path. The observer is attached in onStart and removed in onStop, so state
 * changes reach the screen only while it is visible.
 */
package me.optimize.post.read

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import media.AudioPlayerMiniFragment
import app.postdetail.ShareHelper
import app.readnote.ReadNoteFragment
import app.ui.util.FragmentAnimations
import base.BaseActivity
import eventbus.EventBus
import me.optimize.R
import me.optimize.data.model.PostType
import me.optimize.media.MediaPlaybackService

class ReadNoteActivity : BaseActivity() {

    /**
     * Null until addAudioPlayerFragment first runs, and onResume passes it to animateOut even
     * then.
     */
    private var audioPlayerFragment: AudioPlayerMiniFragment? = null
    /**
     * Set from the "post_id" extra in onCreate, then used by the share item.
     */
    private var postId = ""
    private val title = "Read"

    //region Setup

    private fun addAudioPlayerFragment() {
        // Each call creates a new instance that replaces whatever is in the mini container. It is
        // added hidden, and its caller then passes it to FragmentAnimations.
        audioPlayerFragment = AudioPlayerMiniFragment()
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.audioPlayerMiniContainer,
                audioPlayerFragment!!
            )
            .hide(audioPlayerFragment!!)
            .commit()
    }

    /**
     * Playback that becomes active while this screen is started adds the player, as onResume does.
     */
    private fun onPlaybackStateChanged(isActive: Boolean) {
        if (isActive) {
            addAudioPlayerFragment()
            FragmentAnimations.animateIn(supportFragmentManager, audioPlayerFragment)
        } else {
            FragmentAnimations.animateOut(this, supportFragmentManager, audioPlayerFragment)
        }
    }

    //endregion

    //region Android Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_note)
        // error throws IllegalStateException, so the screen cannot start without a post id.
        postId = intent.extras?.getString("post_id")
                ?: error("Read Note: missing POST_ID_EXTRA")
        setStyledTitle(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        // After recreation the fragment manager has already restored the note fragment, so
        // replacing it would discard that instance.
        if (savedInstanceState != null) return
        val fragment = ReadNoteFragment()
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer, fragment
            ).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.share -> {
                ShareHelper.shareContent(postId, PostType.Note, this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both must hold: the running flag and a posted notification with the service's id. For
        // example, a true flag with no such notification gives false, and the player is animated
        // out.
        val isServicePlaying = MediaPlaybackService.ServiceController.isRunning
                && notificationManager.activeNotifications.indexOfFirst {
            it.id == MediaPlaybackService.NOTIFICATION_ID
        } >= 0
        if (isServicePlaying) {
            addAudioPlayerFragment()
            FragmentAnimations.animateIn(supportFragmentManager, audioPlayerFragment)
        } else FragmentAnimations.animateOut(this, supportFragmentManager, audioPlayerFragment)
        observeSessionExpiry()
    }

    override fun onStart() {
        super.onStart()
        // A LiveData that already holds a value delivers it to a new observer once started, so
        // each start can run onPlaybackStateChanged straight away.
        MediaPlaybackService.ServiceController.runningLiveData
            .observe(this) {
                onPlaybackStateChanged(it)
            }
    }

    override fun onStop() {
        super.onStop()
        // This removes every observer owned by this activity, so the next onStart leaves exactly
        // one.
        MediaPlaybackService.ServiceController.runningLiveData.removeObservers(this)
    }

    companion object
    //endregion
}
