/*
 * Shows the signup onboarding page, whose sign-up button starts CreateAccountActivity.
 */
package onboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binding.SignUpOnboardBinding
import me.optimize.features.signup.CreateAccountActivity

class OnboardSignupFragment : Fragment() {

    /**
     * Takes a View parameter so the function can serve as the click listener through a method
     * reference.
     */
    private fun openCreateAccount(view: View) {
        val signupIntent = Intent(context, CreateAccountActivity::class.java).apply {
            // Reuse an existing instance, clearing the activities above it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(signupIntent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return SignUpOnboardBinding.inflate(inflater, container, false).apply {
            // The listener is attached before root is returned, so the button responds as soon as
            // the view is shown.
            signUpButton.setOnClickListener(::openCreateAccount)
        }.root
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
