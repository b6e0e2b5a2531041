/*
 * Hosts the detail screen for one post, picking its content fragment from the post type in the
 * intent. onCreate reads the post id and type from the intent extras, sets the title from the type
 * and installs the fragment, passing it the intent extras as arguments. A mini audio player is
 * shown or animated out depending on whether the media playback service is running. That is
 * checked once in onResume and then followed through the service's running LiveData between
 * onStart and onStop. While resumed, the activity listens on the event bus for account-expired
 * events and shows the login dialog. The share menu item passes the id and type on to ShareHelper.
 */
package me.optimize.post

import app.account.UserAccountEvent
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.auth.LoginDialogFragment
import base.BaseActivity
import app.feed.PostFragment
import eventbus.EventBus
import eventbus.registerSubscriber
import app.interview.InterviewDetailFragment
import app.launcher.MasterClassFragment
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.PostType
import me.optimize.media.MediaPlaybackService
import media.AudioPlayerMiniFragment
import note.NoteFragment
import app.plusone.PlusOneDetailFragment
import app.postdetail.ShareHelper
import app.ui.util.FragmentAnimations

class PostActivity : BaseActivity() {
    companion object {
        const val POST_ID_EXTRA = "post_id"
        const val POST_TYPE_EXTRA = "post_type"
    }

    /**
     * Stays empty until onCreate fills it from the intent, and the share item reads it from here.
     */
    private var postId: String = ""
    private var postType: PostType = PostType.PlusOne
    private var miniPlayerFragment: AudioPlayerMiniFragment? = null

    /**
     * Taken from the application in onCreate; onDestroy asks the application to close it when it
     * is idle.
     */
    private lateinit var fetch: com.tonyodev.fetch2.Fetch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post)

        fetch = (applicationContext as App).getFetch()

        // A missing id fails the launch outright rather than showing a screen with no post.
        postId = intent.extras?.getString(POST_ID_EXTRA) ?: throw IllegalStateException("PostActivity: missing POST_ID_EXTRA")
        val type = intent.extras?.getString(POST_TYPE_EXTRA)
        // fromString returns null for a missing or unknown type string, so both cases end in this
        // exception.
        postType = PostType.fromString(type) ?: throw IllegalArgumentException("PostActivity: type $type is not supported")
        
        // postTitle is derived from postType, so this must run after the type is parsed.
        setStyledTitle(postTitle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f

        // if we already have a fragment restored, can skip loading content
        if (savedInstanceState != null) return

        val fragment = createContentFragment()
        // copy all the arguments from the intent to the fragment, to ensure that all the data is populated
        if (fragment.arguments == null) {
            fragment.arguments = intent.extras
        }

        // replace leaves the container holding a single content fragment. This runs only on a
        // fresh start, because a restored activity already has its fragment back.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        (applicationContext as App).closeFetchIfIdle()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    finish()
                    true
                }

                R.id.share -> {
                    // Shares by id and type, so it works before or without the fragment's content
                    // having loaded.
                    ShareHelper.shareContent(postId, postType, this)
                    true
                }

                else -> super.onOptionsItemSelected(item)
            }

    /**
     * Each call builds a new mini player fragment and adds it hidden, replacing any previous one.
     * Both callers follow it with FragmentAnimations.animateIn.
     */
    private fun showMiniPlayer() {
        miniPlayerFragment = AudioPlayerMiniFragment()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.audioPlayerMiniContainer, miniPlayerFragment!!)
                .hide(miniPlayerFragment!!)
                .commit()
    }

    override fun onResume() {
        super.onResume()
        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Both conditions are required. For example, if the service flag is true but its
        // notification has been dismissed, the player is treated as not running and is animated
        // out.
        val mediaServiceIsRunning = MediaPlaybackService.ServiceController.isRunning &&
                notificationManager
                        .activeNotifications
                        .any { it.id == MediaPlaybackService.NOTIFICATION_ID }

        if (mediaServiceIsRunning) {
            showMiniPlayer()
            FragmentAnimations.animateIn(supportFragmentManager, miniPlayerFragment)
        } else {
            // miniPlayerFragment is still null here if the player was never shown during this
            // activity's life.
            FragmentAnimations.animateOut(this, supportFragmentManager, miniPlayerFragment)
        }
        // This pairs with EventBus.unregister in onPause, so each resume registers a fresh
        // subscription instead of stacking them.
        subscribeUserExpired()
    }

    override fun onStart() {
        super.onStart()
        // LiveData passes its current value to a newly active observer, so this can fire with the
        // present state as well as the onResume check. Both paths end up calling showMiniPlayer
        // when playback is active.
        MediaPlaybackService.ServiceController.runningLiveData.observe(this, Observer {
            onPlaybackActiveChanged(it)
        })
    }

    override fun onStop() {
        super.onStop()
        MediaPlaybackService.ServiceController.runningLiveData.removeObservers(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    /**
     * Uses the same show-or-hide rule as onResume, driven by each change in the service's running
     * state.
     */
    private fun onPlaybackActiveChanged(active: Boolean) {
        if (active) {
            showMiniPlayer()
            FragmentAnimations.animateIn(supportFragmentManager, miniPlayerFragment)
        } else {
            FragmentAnimations.animateOut(this, supportFragmentManager, miniPlayerFragment)
        }
    }

    /**
     * The when has no else, so adding a PostType value forces a branch here. Announcement compiles
     * but throws at runtime.
     */
    private fun createContentFragment(): Fragment {
        return when (postType) {
            PostType.PlusOne -> PlusOneDetailFragment()
            PostType.Note -> NoteFragment()
            PostType.MasterClass -> MasterClassFragment()
            PostType.Interview -> InterviewDetailFragment()

            // all coach's
            PostType.CoachMastery,
            PostType.LuminarySession,
            PostType.LiveCoaching,
            PostType.CoachTools,
            PostType.CoachPractices,
            PostType.CoachTraining -> PostFragment()

            PostType.Announcement -> throw IllegalStateException("Type $postType not implemented")
        }
    }

    /**
     * This is the singular title of the type, for example the title of one interview rather than
     * the list title.
     */
    val postTitle: String
        get() = postType.singleTitle

    private fun subscribeUserExpired() {
        EventBus.eventSubject
                .ofType(UserAccountEvent.Expired::class.java)
                .subscribe {
                    onUserAccountExpired(it)
                }
                .registerSubscriber(this)
    }

    /**
     * Every expiry event shows the login dialog over this activity, whatever fragment is on
     * screen.
     */
    private fun onUserAccountExpired(expired: UserAccountEvent.Expired) {
        LoginDialogFragment.show(supportFragmentManager, this)
    }
}
