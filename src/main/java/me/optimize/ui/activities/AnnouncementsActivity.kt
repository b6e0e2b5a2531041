/*
 * Hosts a mixed announcements feed in a screen whose action bar is hidden, with its layout and
 * title supplied through the base class overrides. The feed fragment is built when the activity is
 * constructed but attached only on a fresh start. After recreation, the fragment manager keeps the
 * restored one.
 */
package me.optimize.ui.activities

import android.os.Bundle
import app.feed2.FeedFragment
import base.BaseActivity
import me.optimize.R
import me.optimize.data.model.FeedType

class AnnouncementsActivity : BaseActivity() {

    //region Properties

    private val announcementsFragment = FeedFragment.Factory.newMixedInstance(FeedType.announcements)

    //endregion

    //region Android Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        if (savedInstanceState != null) return
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                announcementsFragment
            ).commit()
    }

    override fun onStart() {
        super.onStart()
        observeSessionExpiry()
    }
    //endregion

    //region Base Class Overrides

    override val layoutId: Int = R.layout.activity_hidden_default_action_bar

    override val screenTitle: String = "Notifications"

    //endregion
}
