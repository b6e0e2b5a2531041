/*
 * Shows the login screen and picks which LoginFragment to place. A fragment built from a stored
 * membership error comes first. Next is one carrying the purchase SKU, order id and token from the
 * intent, and otherwise a plain one. When a membership error is present, back and up move the
 * whole task to the background instead of leaving.
 */
package me.optimize.features.signin

import android.os.Bundle
import androidx.core.content.ContextCompat
import app.auth.LoginFragment
import base.BaseActivity
import me.optimize.App
import me.optimize.R
import me.optimize.features.signup.MembershipErrorInfo

class LoginActivity : BaseActivity() {
    /**
     * Set in onCreate when preferences hold a membership error. It makes back hide the task and
     * disables the up arrow.
     */
    private var fromMembershipError = false

    override fun onBackPressed() {
        if (fromMembershipError) {
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val applicationTitle = getString(R.string.login)
        setStyledTitle(applicationTitle)

        val extras = intent.extras

        val sku = extras?.getString("SKU")
        val orderId = extras?.getString("ORDER_ID")
        val token = extras?.getString("TOKEN")

        val info: MembershipErrorInfo? = App.appComponent.preferences.membershipError

        var fragment: LoginFragment? = null
        // A stored membership error wins over any purchase extras in the intent.
        if (info != null) {
            fromMembershipError = true
            fragment = LoginFragment.newFailedInstance(info)
        }
        if (fragment == null) {
            // The purchase is passed on only when all three extras are non-null. If any one is
            // missing, the plain fragment is shown.
            if (null != sku && null != orderId && null != token) {
                fragment = LoginFragment.newInstance(sku, orderId, token)
            } else {
                fragment = LoginFragment()
            }
        }
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.optimizeDark))

        // Up is enabled only outside the membership-error case, though the bar is hidden on the
        // next line.
        supportActionBar?.setDisplayHomeAsUpEnabled(!fromMembershipError)
        supportActionBar?.hide()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    /**
     * Routes up through onBackPressed, so the membership-error rule applies to it as well.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
