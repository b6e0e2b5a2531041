/*
 * Screen that shows a featured mixed feed fragment inside a container, with the default action bar
 * hidden and a search button that opens the search screen. onCreate binds the button and adds the
 * feed fragment only on first creation. onStart attaches the click handler, and onDestroy asks the
 * application to close fetching if it is idle.
 */
package me.optimize.features.bestof

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import base.BaseActivity
import app.feed2.FeedFragment
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.FeedType
import me.optimize.features.search.SearchActivity

class FeaturedActivity : BaseActivity() {
    private lateinit var searchButton: ImageButton

    override val layoutId: Int
        get() = R.layout.activity_hidden_default_action_bar

    override val screenTitle: String
        get() = getString(R.string.best_of)

    private fun onSearchClicked(view: View) {
        val intent = Intent(this, SearchActivity::class.java)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        searchButton = findViewById(R.id.search_button)

        supportActionBar?.hide()

        // On recreation the fragment manager restores the existing fragment, so neither the
        // replace nor onInitialFragmentAdded runs again.
        if (savedInstanceState != null) {
            return
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, FeedFragment.Factory.newMixedInstance(FeedType.featured))
                .commit()

        onInitialFragmentAdded()
    }

    override fun onStart() {
        super.onStart()

        // searchButton is always bound in onCreate, which runs before onStart, so the lateinit
        // field is set here.
        searchButton.setOnClickListener { onSearchClicked(it) }
    }

    /**
     * onDestroy also runs on configuration changes, so the idle-fetch close is requested then too.
     */
    override fun onDestroy() {
        super.onDestroy()

        (application as App).closeFetchIfIdle()
    }
}
