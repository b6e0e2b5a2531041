/*
 * Hosts the audio player screen. It reads the post id and type from the launching intent and sets
 * the bar title. On a first launch it places an AudioPlayerFragment, which gets the same intent
 * extras as its arguments. The share item hands the stored post to ShareHelper, and the up button
 * finishes the activity.
 */
package me.optimize.media.audio

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.postdetail.ShareHelper
import base.BaseActivity
import me.optimize.R
import me.optimize.data.model.PostType
import me.optimize.media.MediaPlaybackService

class AudioPlayerActivity : BaseActivity() {

    companion object

    /**
     * Stays empty when the intent carries no post id, and that empty id is what share then passes
     * on.
     */
    private var postId: String = ""
    private var postType: PostType = PostType.PlusOne

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        // The post the audio belongs to, as the audio actions put it in the extras (buildMediaExtras)
        postId = intent.getStringExtra(MediaPlaybackService.metadataExtra_PostId) ?: postId
        // PostType.PlusOne stays in place when the extra is missing or fromString yields null.
        postType = PostType.fromString(intent.getStringExtra(MediaPlaybackService.metadataExtra_PostType)) ?: postType

        val playerType = getString(R.string.listen)
        setStyledTitle(playerType)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setElevation(0f)

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // only built on a fresh start; replacing it again would reset its arguments and state.
        if (savedInstanceState == null) {
            val fragment = AudioPlayerFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                ShareHelper.shareContent(postId, postType, this)
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
