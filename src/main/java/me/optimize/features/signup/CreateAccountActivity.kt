/*
 * Hosts the sign-up screen with a dark status bar and no action bar. It hands its intent extras to
 * CreateAccountFragment as that fragment's arguments.
 */
package me.optimize.features.signup

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import me.optimize.R

class CreateAccountActivity : AppCompatActivity() {
    private val fragment = CreateAccountFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        supportActionBar?.hide()
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.optimizeDark))
        // Passes SKU, ORDER_ID and TOKEN, when present, so the fragment's readArguments can pick
        // up the purchase; a null extras bundle leaves the arguments null.
        fragment.arguments = this.intent.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
