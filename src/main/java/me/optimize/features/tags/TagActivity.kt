/*
 * Shows the feed for one tag. onCreate needs a string "id" extra, looks up the tag by that id, and
 * uses the tag's name as the screen title. On first creation only, it puts a feed fragment built
 * from that name into the container. The up arrow finishes the activity.
 */
package me.optimize.features.tags

import android.os.Bundle
import android.view.MenuItem
import base.BaseActivity
import app.realm.queryFirst
import app.feed2.FeedFragment
import me.optimize.R
import me.optimize.data.model.Tag
import util.toTitleText

class TagActivity : BaseActivity() {

    private var tag: Tag = Tag()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        // A missing intent, missing extras or missing "id" value all end in this exception, so
        // callers must pass the tag id under the key "id".
        val tagId = intent?.extras?.getString("id")
                ?: throw IllegalArgumentException("Tag ID is empty")
        // If no stored tag matches, a new Tag() is used, so the title and feed come from that
        // object's name instead of failing.
        tag = Tag().queryFirst { equalTo("id", tagId) } ?: Tag()

        setScreenTitle(tag.name.toTitleText())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0f)
        // On recreation the fragment manager restores the feed fragment, so none is added then.
        if (savedInstanceState != null) return
        val feedFragment = FeedFragment.Factory.newTagInstance(tag.name)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, feedFragment)
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    finish()
                    true
                }

                else -> super.onOptionsItemSelected(item)
            }
}
