/*
 * Shows an app.feed3 FeedFragment under a hidden action bar with the search action hidden, and
 * asks the App to close its fetch when idle once the activity is destroyed.
 */
package me.optimize.ui.activities

import android.os.Bundle
import app.feed3.FeedFragment
import me.optimize.sidebar.SidebarActivity
import me.optimize.App
import me.optimize.R

class SyncedContentActivity : SidebarActivity() {
    override val screenTitle: String
        get() = getString(R.string.synced_content)

    override val layoutId: Int
        get() = R.layout.activity_hidden_default_action_bar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        hideSearchAction()
        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a second feed.
        if (savedInstanceState != null) {
            return
        }
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, FeedFragment())
                .commit()
    }

    override fun onDestroy() {
        super.onDestroy()

        (application as App).closeFetchIfIdle()
    }
}
