/*
 * Hosts the help screen, titled "Help", on a layout whose action bar is hidden. The HelpFragment
 * it holds goes into fragment_container only on first creation.
 */
package me.optimize.features.settings

import android.os.Bundle
import base.BaseActivity
import help.HelpFragment
import me.optimize.R

class SettingsActivity : BaseActivity() {
    private val fragment = HelpFragment()

    override val screenTitle: String
        get() = "Help"

    override val layoutId: Int
        get() = R.layout.activity_hidden_default_action_bar

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        supportActionBar?.hide()
        // A non-null bundle means the activity is being recreated. The fragment manager then
        // restores the earlier fragment itself, so replacing it again would be redundant.
        if (bundle == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }
    }
}
