package app.auth

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import api.payload.UserPasswordResetPayload
import app.binding.EmailFormBinding
import app.tracking.Clock
import app.ui.util.SnackbarHelper
import com.google.gson.JsonElement
import io.reactivex.schedulers.Schedulers
import me.optimize.App
import me.optimize.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import api.getErrorUserMessage

/***
 * Fragment which is used to let user retrieve password
 */
class ForgotPasswordFragment : Fragment() {
    private var binding: EmailFormBinding? = null
    private var resetRequest: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_forgot_password, container, false)

    /**
     * Once the binding is null, every later handler that checks it returns early without touching
     * views.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    // A reply that comes after the fragment is gone is dropped.
    override fun onDestroy() {
        resetRequest?.dispose()
        super.onDestroy()
    }

    // Initializes validation listeners.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = EmailFormBinding.bind(view)
        // The watcher clears the error text and the red border on each edit.
        binding?.emailField?.addTextChangedListener(emailWatcher)

        binding?.submitButton?.setOnClickListener { submitEmail() }
    }

    // Starts a new reset request if the email is valid or displays an error if not.
    fun submitEmail() {
        // With no binding, the view is gone, so nothing is validated or sent.
        val b = binding ?: return
        val email = b.emailField.text.trim().toString()
        // The previous error is cleared first, so only the result of this check is shown.
        b.emailFieldLayout.error = null

        if (!Clock.isValidEmail(email)) {
            b.emailFieldLayout.error = "Email is not in a valid format."
            return
        }
        // The request reads the trimmed email from the field again instead of receiving it as an
        // argument.
        sendResetRequest()

        // Hides keyboard
        val view = this.activity?.currentFocus
        Clock.hideKeyboard(view, requireContext())
    }

    // Sends the reset request to the server and directs to success or error handler when done.
    fun sendResetRequest() {
        val email = binding?.emailField?.text?.trim().toString()

        // The button stays disabled until a response or an error arrives, which blocks duplicate
        // requests.
        setLoading(true)
        // The call runs on the io scheduler and results come back on the main thread, so both
        // handlers may touch views.
        resetRequest = App.appComponent.apiV3.sendPasswordResetEmail(UserPasswordResetPayload(email))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleResetResponse(it) }, { handleResetError(it) }
            )
    }

    // Handles a successful password reset request, displaying any errors to inform the user.
    private fun handleResetResponse(jsonObject: JsonElement) {
        // If the view is gone, nothing is shown.
        binding ?: return
        setLoading(false)
        // This throws if the body is not a JSON object or has no "success" member.
        val success = jsonObject.asJsonObject["success"].asBoolean

        if (success)
            SnackbarHelper.showSnackbar(requireView(), "Reset password email has been sent.")
        else {
            val error = jsonObject.asJsonObject["error"].asString
            SnackbarHelper.showError(
                requireContext(),
                requireView(),
                "Reset password failed: $error."
            )
        }
    }

    // Handles a request error, displaying the error in the UI.
    private fun handleResetError(e: Throwable) {
        // If the view is gone, this returns before the loading state is reset.
        val b = binding ?: return

        setLoading(false)
        // The red border stays until the next edit, when the watcher restores the normal
        // background.
        b.emailField.setBackgroundResource(R.drawable.edit_text_rounded_corner_red)
        SnackbarHelper.showError(
            requireContext(),
            requireView(),
            "Password reset failed: ${e.getErrorUserMessage()}."
        )
    }

    // This text watcher removes the red borders and error messages after there's new input.
    private val emailWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
            val b = binding ?: return

            b.emailFieldLayout.error = null
            b.emailField.setBackgroundResource(R.drawable.edit_text_rounded_corner)
        }
    }

    fun setLoading(loading: Boolean) {
        val b = binding ?: return

        b.submitButton.isEnabled = !loading
        if (loading) {
            b.progressBar.visibility = View.VISIBLE
            b.submitButton.text = ""
        } else {
            // INVISIBLE keeps the progress bar's layout space, unlike GONE.
            b.progressBar.visibility = View.INVISIBLE
            b.submitButton.text = getString(R.string.forgot_password_submit_button_title)
        }
    }
}
