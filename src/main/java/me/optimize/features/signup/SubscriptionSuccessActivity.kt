/*
 * Shown after a purchase succeeds, and offers either creating an account or signing in. It reads
 * SKU, ORDER_ID and TOKEN from its intent and forwards the same three extras to
 * CreateAccountActivity or LoginActivity. Back moves the task behind other apps instead of closing
 * the screen, and no up arrow is shown.
 */
package me.optimize.features.signup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import base.BaseActivity
import me.optimize.R
import me.optimize.features.signin.LoginActivity

class SubscriptionSuccessActivity : BaseActivity() {
    private lateinit var signUpButton: Button
    private lateinit var signInButton: Button

    /**
     * Back never finishes this activity; the whole task moves to the background instead.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_success)

        signUpButton = findViewById(R.id.signup_button)
        signInButton = findViewById(R.id.signin_button)

        val title = resources.getString(R.string.subscription_success_app_bar_title)
        setStyledTitle(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        val extras = intent.extras

        // Any of these may be null and is forwarded as-is. LoginActivity uses the purchase only
        // when all three are present, while CreateAccountFragment turns each null into an empty
        // string.
        val sku = extras?.getString("SKU")
        val orderId = extras?.getString("ORDER_ID")
        val token = extras?.getString("TOKEN")


        // The click lambdas capture the values read here, so both buttons forward the same
        // purchase.
        signUpButton.setOnClickListener { v -> navigateToCreateAccount(this, sku, orderId, token, v) }

        signInButton.setOnClickListener { v -> navigateToLogin(this, sku, orderId, token, v) }
    }

    companion object {
        /**
         * The view argument is unused. The extras keep the same key names that
         * CreateAccountFragment.readArguments looks up.
         */
        private fun navigateToCreateAccount(
            activity: SubscriptionSuccessActivity,
            sku: String?,
            orderId: String?,
            token: String?,
            view: View
        ) {
            val intent = Intent(activity, CreateAccountActivity::class.java)
            intent.putExtra("SKU", sku)
            intent.putExtra("ORDER_ID", orderId)
            intent.putExtra("TOKEN", token)
            // CLEAR_TOP closes activities above an existing copy of the target. This screen is not
            // finished, so going back from the next screen returns here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }

        private fun navigateToLogin(
            activity: SubscriptionSuccessActivity,
            sku: String?,
            orderId: String?,
            token: String?,
            view: View
        ) {
            // Uses the same key names that LoginActivity reads from its extras.
            val intent = Intent(activity, LoginActivity::class.java)
            intent.putExtra("SKU", sku)
            intent.putExtra("ORDER_ID", orderId)
            intent.putExtra("TOKEN", token)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }
}
