/*
 * Shows a feed for a single post type, given by name in the intent. The type is parsed before the
 * base activity's onCreate runs, and the screen title comes from the type's plural title. The
 * action bar is hidden, and on a fresh start a FeedFragment for the type fills the container.
 */
package me.optimize.post.moduleSession

import android.os.Bundle
import app.feed2.FeedFragment
import me.optimize.R
import me.optimize.data.model.PostType
import base.BaseActivity

class ModuleSessionActivity : BaseActivity() {
    companion object {
        const val POST_TYPE_EXTRA = "post_type"
    }

    lateinit var postType: PostType

    /**
     * Reads the lateinit postType, so this getter works only after onCreate has parsed the type.
     */
    override val screenTitle: String get() = postType.pluralTitle

    override val layoutId: Int = R.layout.activity_hidden_default_action_bar

    override fun onCreate(savedInstanceState: Bundle?) {
        // The type is parsed before super.onCreate, so screenTitle already has a value if the base
        // class reads it during setup. A missing extra gives null, which fromString rejects.
        val type = intent.getStringExtra(POST_TYPE_EXTRA)
        postType = PostType.fromString(type)
                ?: throw IllegalArgumentException("$type is not a valid PostType")

        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        // After recreation the fragment manager restores the feed fragment, so a second one is not
        // added.
        if (savedInstanceState != null) return

        val fragment = FeedFragment.newInstance(postType)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
    }
}
