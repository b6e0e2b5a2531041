/*
 * Drives the sign-up form and serves as the AccountView that SignupViewModel reports to. A submit
 * first runs validateInputs, then turns on the loading state and hides the keyboard. After that it
 * either goes straight to MainActivity, when Clock.shouldSkipSignup says so, or builds an
 * AccountModel and calls createAccount with the purchase read from the arguments. On success,
 * showAccount registers the user with Intercom and Firebase Analytics and opens MainActivity. On
 * failure, showError re-enables the form and shows the message. The view is attached in setUpViews
 * and detached and cleared in onDestroy.
 */
package me.optimize.features.signup

import android.app.Application
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository
import app.binding.CreateAccountBinding
import app.tracking.Clock
import app.tracking.registerUser
import base.BaseFragment
import base.Injector
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import io.intercom.android.sdk.Intercom
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.Account
import me.optimize.features.signin.LoginActivity
import me.optimize.ui.activities.MainActivity
import signup.AccountView
import signup.SignupViewModel
import api.getErrorUserMessage
import app.account.AccountModel

class CreateAccountFragment : BaseFragment<SignupViewModel, CreateAccountBinding>(), AccountView {

    /**
     * Lazy, so the injector is built only when the view model factory first needs the repository.
     */
    private val userProvider: AccountRepository by lazy {
        Injector.builder().appComponent(App.appComponent).build().userProvider
    }


    /**
     * Gets the view model through the provider from createViewModelProvider, whose factory
     * supplies the application and the repository.
     */
    override fun createViewModel(): SignupViewModel = viewModelProvider.get(SignupViewModel::class.java)

    /** The purchase CreateAccountActivity hands on (empty for a plain sign-up), passed to createAccount. */
    private var sku = ""
    private var orderId = ""
    private var token = ""

    /**
     * Missing keys become empty strings, so createAccount never receives null. A plain sign-up
     * with no extras sends "", "", "".
     */
    override fun readArguments(args: Bundle) {
        sku = args.getString("SKU") ?: ""
        orderId = args.getString("ORDER_ID") ?: ""
        token = args.getString("TOKEN") ?: ""

    }

    /**
     * A custom factory is needed because SignupViewModel takes the application and the repository.
     * Scoping the provider to this fragment keeps the same view model across configuration
     * changes.
     */
    override fun createViewModelProvider(): ViewModelProvider {
        val application: Application = this.requireActivity().application
        val factory: SignupViewModel.SignupViewModelFactory = SignupViewModel.SignupViewModelFactory(application, userProvider)

        return ViewModelProvider(this, factory)
    }

    companion object {
        /**
         * Click target of the create-account button; the view argument is unused.
         */
        private fun onSubmitClicked(fragment: CreateAccountFragment, view: android.view.View) {
            fragment.submitForm()
        }

        /**
         * CLEAR_TOP reuses a LoginActivity already in the task and closes whatever sits above it,
         * instead of stacking a second copy.
         */
        private fun onLoginClicked(fragment: CreateAccountFragment, view: android.view.View) {
            val intent = Intent(fragment.requireContext(), LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            fragment.startActivity(intent)
        }

        /**
         * Used only by the skip-signup path. It clears the loading state before leaving, and
         * finishing the host activity keeps back from returning to the form.
         */
        private fun navigateToMain(fragment: CreateAccountFragment) {
            fragment.setLoading(false)
            val intent = Intent(fragment.activity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            fragment.startActivity(intent)
            fragment.requireActivity().finish()
        }
    }

    /**
     * Does nothing once the view is gone. The last name is always sent as an empty string.
     */
    private fun registerAccount(sku: String, orderId: String, token: String) {
        val currentBinding = binding ?: return

        val account = AccountModel(
            firstName = currentBinding.firstNameField.text.toString(),
            lastName = "",
            email = currentBinding.emailField.text.toString(),
            password = currentBinding.passwordField.text.toString()
        )

        // Returns nothing here. This fragment was attached as the view model's AccountView in
        // setUpViews.
        viewModel.createAccount(account, sku, orderId, token)

    }
    /**
     * Validation runs before setLoading, so a rejected form keeps its buttons enabled and shows
     * field errors instead.
     */
    private fun submitForm() {
        if (!validateInputs()) {
            return
        }

        // Bails out when the view or context is gone, for example after the fragment has detached.
        if (binding == null) return
        val context = context ?: return
        // Disables both buttons and shows the spinner until showAccount, showError or
        // navigateToMain turns it off.
        setLoading(true)

        val currentFocus = activity?.currentFocus
        Clock.hideKeyboard(currentFocus, requireContext())

        // Skips registration and goes straight to the main screen
        if (Clock.shouldSkipSignup(context)) {
            // Navigation runs through the host activity's UI thread, and registerAccount is not
            // called on this path.
            activity?.runOnUiThread {
                Companion.navigateToMain(this)
            }
            return
        }

        registerAccount(sku, orderId, token)
    }


    /**
     * Same order as getInputFields: email, first name, password, confirmation. Returns an empty
     * array without a binding.
     */
    fun getInputLayouts(): Array<TextInputLayout> {
        val currentBinding = binding ?: return emptyArray()
        return arrayOf(
            currentBinding.emailFieldLayout,
            currentBinding.firstNameFieldLayout,
            currentBinding.passwordFieldLayout,
            currentBinding.passwordConfirmationFieldLayout
        )
    }

    /**
     * Registers this fragment as the view model's AccountView; onDestroy reverses it.
     */
    override fun setUpViews() {
        viewModel.attachView(this)
    }

    /**
     * Returns an empty array when the binding is null, so callers just loop over nothing.
     */
    fun getInputFields(): Array<EditText> {
        val currentBinding = binding ?: return emptyArray()
        return arrayOf(
            currentBinding.emailField,
            currentBinding.firstNameField,
            currentBinding.passwordField,
            currentBinding.passwordConfirmationField
        )
    }

    override fun setUpListeners() {
        val inputFields: Array<EditText> = getInputFields()

        // One shared watcher is used, so typing in any field clears the errors on all four
        // layouts.
        inputFields.forEach { it.addTextChangedListener(errorClearingWatcher) }

        val currentBinding = binding
        // Both handlers go through the companion functions, passing this fragment explicitly.
        currentBinding?.createAccountButton?.setOnClickListener(fun(view: android.view.View) {
            onSubmitClicked(this, view)
        })
        binding?.signInButton?.setOnClickListener(fun(view: android.view.View) {
            onLoginClicked(this, view)
        })
    }


    override fun observeViewModel() {

    }

    /**
     * Detaches the view before clearing, undoing the attachView from setUpViews.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.detachView()
        viewModel.clear()
    }

    private fun focusField(text: EditText) {

    }

    /**
     * true disables both buttons, shows loadingView and blanks the button label. false re-enables
     * them, makes the spinner INVISIBLE (it keeps its space) and restores the lets_go label. Does
     * nothing without a binding.
     */
    private fun setLoading(value: Boolean) {
        val currentBinding = binding ?: return
        currentBinding.createAccountButton.isEnabled = !value
        currentBinding.signInButton.isEnabled = !value

        if (value) {
            currentBinding.createAccountButton.isEnabled = false
            currentBinding.loadingView.visibility = View.VISIBLE
            currentBinding.createAccountButton.text = ""
        } else {
            currentBinding.createAccountButton.isEnabled = true
            currentBinding.loadingView.visibility = View.INVISIBLE
            currentBinding.createAccountButton.text = getString(R.string.lets_go)
        }
    }

    /**
     * Only onTextChanged acts: each edit in any field clears every layout's error, not only its
     * own.
     */
    private val errorClearingWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            for (inputLayout in getInputLayouts()) {
                inputLayout.setError(null)
            }
        }

        override fun afterTextChanged(editable: Editable) {}


    }

    /**
     * attachToParent is false because the fragment manager adds the returned root view to the
     * container itself.
     */
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = CreateAccountBinding.inflate(inflater, container, false)

    /**
     * Registers the created account with Intercom and sets the analytics user id to the account id
     * as a string. It then starts MainActivity with clearing flags and finishes the host activity.
     */
    override fun showAccount(account: Account) {
        Intercom.client().registerUser(requireActivity().application, account)
        FirebaseAnalytics.getInstance(requireContext()).setUserId(account.id.toString())

        setLoading(false)
        val intent = Intent(activity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Re-enables the form and shows the getErrorUserMessage text in errorView. Any field errors
     * stay as they were.
     */
    override fun showError(e: Throwable) {
        setLoading(false)
        e.cause
        val errorMessage = e.getErrorUserMessage()
        binding?.errorView?.setText(errorMessage)
        binding?.errorView?.visibility = View.VISIBLE
    }

    /**
     * Checks every rule rather than stopping at the first one, so all failing fields show their
     * error together, and errorsFound collects the outcome. Returns false when there is no
     * binding.
     */
    private fun validateInputs(): Boolean {

        // hide error message
        binding?.let {
            it.errorView.visibility = View.GONE
        }
        // Start checking for fields that might have errors
        var errorsFound = false

        // First name
        if (binding == null) return false
        val currentBinding = binding ?: return false
        // isBlank also rejects whitespace-only input such as "   ".
        if (currentBinding.firstNameField.text.isBlank()) {
            currentBinding.firstNameFieldLayout.error = "First name is blank."
            focusField(currentBinding.firstNameField)
            errorsFound = true
        } else {
            currentBinding.firstNameFieldLayout.error = null
        }

        // Email validation
        val emailText = currentBinding.emailField.text.trim().toString()
        // The email is trimmed before this check, so leading or trailing spaces do not fail it.
        if (!Clock.isValidEmail(emailText)) {
            currentBinding.emailFieldLayout.error = "Email is not in a valid format"
            focusField(currentBinding.emailField)
            errorsFound = true
        } else {
            currentBinding.emailFieldLayout.error = null
        }

        // Password validation
        if (currentBinding.passwordField.text?.length ?: 0 < 10) {
            // Reached when the length is under 10, with null text counted as 0. For example, 9
            // characters fail and exactly 10 pass.
            currentBinding.passwordFieldLayout.error = "Password should be more than 10 characters."
            focusField(currentBinding.passwordField)
            errorsFound = true
        } else {
            currentBinding.passwordFieldLayout.error = null
        }

        // Password confirmation
        if (currentBinding.passwordConfirmationField.text.toString() != currentBinding.passwordField.text.toString()) {
            // Compared as plain strings, so two empty fields count as matching here.
            currentBinding.passwordConfirmationFieldLayout.error = "Password confirmation mismatch."
            focusField(currentBinding.passwordConfirmationField)
            errorsFound = true
        } else {
            currentBinding.passwordConfirmationFieldLayout.error = null
        }

        val inputFields: Array<EditText> = getInputFields()

        // Check all the fields and check if any field is empty
        for (editText in inputFields) {
            // An empty field counts as an error but puts no message on its layout.
            if (editText.text.isEmpty()) {
                focusField(editText)
                errorsFound = true
            }
        }
        return !errorsFound
    }
}
