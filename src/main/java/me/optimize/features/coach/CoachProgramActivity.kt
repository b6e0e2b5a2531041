/*
 * Screen that hosts one coach program fragment under a hidden action bar, adding the fragment only
 * on first creation.
 */
package me.optimize.features.coach

import android.os.Bundle
import base.BaseActivity
import app.coach.ui.CoachProgramFragment
import me.optimize.R

class CoachProgramActivity : BaseActivity() {

    override val layoutId: Int
        get() = R.layout.activity_hidden_default_action_bar

    override val screenTitle: String
        get() = getString(R.string.coach_program)


    /**
     * After recreation onCreate returns early, so this new instance is never attached and the
     * restored fragment is used instead.
     */
    private val programFragment = CoachProgramFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        if (savedInstanceState != null) {
            return
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, programFragment)
                .commit()
    }

}
