/*
 * Shows the password-reset screen. It sets the forgot-password layout and title, adds an up arrow
 * to a flat action bar, and places a new ForgotPasswordFragment in fragmentContainer on first
 * creation. Back and up both close the activity.
 */
package me.optimize.features.signin

import android.os.Bundle
import android.view.MenuItem
import app.auth.ForgotPasswordFragment
import base.BaseActivity
import me.optimize.R

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        val applicationTitle = getString(R.string.forgot_password_activity_title)
        setStyledTitle(applicationTitle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setElevation(0F)

        if (savedInstanceState == null) {
            val fragment = ForgotPasswordFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow finishes this activity instead of navigating to a parent activity.
            android.R.id.home -> {
                this.finish()
                return true
            }
            // Returning false leaves the submit item unhandled here, so the framework passes it on
            // to the fragments' option-item handlers.
            R.id.submit -> {
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
