package me.optimize.features.settings

import android.os.Bundle
import toolbar.ToolbarActivity
import help.HelpFragment
import me.optimize.R

class SettingsActivity : ToolbarActivity() {
    private val fragment = HelpFragment()

    override fun toolbarTitle(): String {
        return "Help"
    }

    override fun layoutResId(): Int {
        return R.layout.activity_hidden_default_action_bar
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        supportActionBar?.l()
        // Only on first creation; after a configuration change the fragment manager restores its
        // fragment from saved state.
        if (bundle == null) {
            supportFragmentManager.m()
                .r(R.id.fragment_container, fragment)
                .h()
        }
    }
}
