/*
 * Shows an email and password login form, checks the input locally, and passes valid credentials
 * to LoginViewModel, which reports back through the LoginView callbacks. The ViewModel is built by
 * a factory that carries an AccountRepository, fetched lazily from Injector. The fragment attaches
 * itself as the view in setUpViews, and in onDestroyView it detaches and disposes the ViewModel's
 * subscriptions. Arguments carry purchase details and a failure flag; newFailedInstance sets that
 * flag, and setUpListeners then shows a membership-failure message. On success the user is
 * registered with Intercom and Firebase Analytics before MainActivity is started as a new task.
 */
package app.auth

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository
import app.binding.LoginFormBinding
import app.tracking.Clock
import app.tracking.registerUser
import base.BaseFragment
import base.Injector
import com.google.firebase.analytics.FirebaseAnalytics
import io.intercom.android.sdk.Intercom
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.Account
import me.optimize.features.signin.ForgotPasswordActivity
import me.optimize.features.signin.LoginError
import me.optimize.features.signup.MembershipErrorInfo
import me.optimize.ui.activities.MainActivity
import api.getErrorUserMessage

class LoginFragment : BaseFragment<LoginViewModel, LoginFormBinding>(), LoginView {
    override fun createViewModel(): LoginViewModel {
        return viewModelProvider.get(LoginViewModel::class.java)
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LoginFormBinding {
        return LoginFormBinding.inflate(inflater, container, false)
    }


    /**
     * Stays false unless the arguments were built by newFailedInstance; it is only read when
     * setUpListeners runs, so it shows the message only if readArguments has already run.
     */
    private var membershipSubmissionFailed: Boolean = false

    companion object {
        fun newInstance(sku: String?, orderId: String?, token: String?): LoginFragment {
            val fragment = LoginFragment()
            val args = Bundle()
            args.putString("SKU", sku)
            args.putString("ORDER_ID", orderId)
            args.putString("TOKEN", token)
            fragment.arguments = args
            return fragment
        }

        /**
         * Uses the same argument keys as newInstance, filled from the failure info, and adds the
         * flag that readArguments copies into membershipSubmissionFailed.
         */
        fun newFailedInstance(membershipSubmissionErrorInfo: MembershipErrorInfo): LoginFragment {
            val fragment = LoginFragment()
            val args = Bundle()
            args.putString("SKU", membershipSubmissionErrorInfo.plan.sku)
            args.putString("ORDER_ID", membershipSubmissionErrorInfo.purchaseOrderID)
            args.putString("TOKEN", membershipSubmissionErrorInfo.purchaseToken)
            args.putBoolean("MEMBERSHIP_SUBMISSION_HAS_FAILED", true)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The only access is in createViewModelProvider, so the Injector component is built the first
     * time the ViewModel provider is created.
     */
    private val userProvider: AccountRepository by lazy {
        val appComponent = App.appComponent
        val configComponent =
            Injector.builder().appComponent(appComponent)
                .build()
        configComponent.userProvider
    }

    /**
     * Both fields share this watcher, so any keystroke in either one hides the error view,
     * including the membership-failure message, and clears both field errors left from the last
     * attempt.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            binding?.errorView?.visibility = View.GONE
            binding?.emailFieldLayout?.error = null
            binding?.passwordFieldLayout?.error = null
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    private fun openForgotPassword() {
        startActivity(Intent(context, ForgotPasswordActivity::class.java))
    }

    /**
     * Returns quietly if the view is already gone. The login button stays disabled from
     * setLoading(true) until showLoginErrors, showError or onLoginSuccess calls setLoading(false).
     */
    private fun submitLogin() {
        val form = binding ?: return
        Clock.hideKeyboard(activity?.currentFocus, requireContext())
        val username: String = form.emailField.text.toString().trim()
        val password: String = form.passwordField.text.toString().trim()
        // The invalid branch is empty because validateCredentials has already shown the errors.
        if (!validateCredentials(username, password)) {
        } else {
            setLoading(true)
            viewModel.login(username, password)
        }
    }

    /**
     * Every check runs, so one call can report several errors. For example, an empty username with
     * password "x" adds EMPTY_USERNAME, and it also adds EMAIL_INVALID if isValidEmail rejects the
     * empty string.
     */
    private fun validateCredentials(username: String, password: String): Boolean {
        val errors: MutableList<LoginError> = ArrayList<LoginError>()
        if (username.isEmpty()) {
            errors.add(LoginError.EMPTY_USERNAME)
        }
        if (!Clock.isValidEmail(username)) {
            errors.add(LoginError.EMAIL_INVALID)
        }
        if (password.isEmpty()) {
            errors.add(LoginError.EMPTY_PASSWORD)
        }
        if (errors.isNotEmpty()) {
            showLoginErrors(errors)
            return false
        }
        return true
    }

    /**
     * Both field errors are cleared first so a field that is now valid loses its old message.
     * Errors are applied in list order, so with [EMPTY_USERNAME, EMAIL_INVALID] the email field
     * ends up showing email_is_invalid. An empty list still makes errorView visible, with empty
     * text.
     */
    fun showLoginErrors(errors: List<LoginError>) {
        var message = ""
        if (errors.isNotEmpty()) {
            message = getString(R.string.login_error)
        }
        binding?.emailFieldLayout?.error = null
        binding?.passwordFieldLayout?.error = null

        for (error in errors) {
            when (error) {
                LoginError.EMPTY_USERNAME -> binding?.emailFieldLayout?.error =
                    getString(R.string.email_is_empty)

                LoginError.EMAIL_INVALID -> binding?.emailFieldLayout?.error =
                    getString(R.string.email_is_invalid)

                LoginError.EMPTY_PASSWORD -> binding?.passwordFieldLayout?.error =
                    getString(R.string.password_is_empty)

                else -> null
            }
        }
        setLoading(false)
        binding?.errorView?.text = message
        binding?.errorView?.visibility = View.VISIBLE
    }

    /**
     * While loading, the button text is blanked so only the loading view shows. INVISIBLE, unlike
     * GONE, keeps the loading view's space in the layout.
     */
    fun setLoading(isLoading: Boolean) {
        binding?.loginButton?.isEnabled = !isLoading
        if (isLoading) {
            binding?.loadingView?.visibility = View.VISIBLE
            binding?.loginButton?.text = ""
        } else {
            binding?.loadingView?.visibility = View.INVISIBLE
            binding?.loginButton?.text = getString(R.string.login)
        }
    }

    /**
     * The ViewModel calls this on the main thread. setLoading(false) re-enables the button so the
     * user can retry.
     */
    override fun showError(error: Throwable) {
        setLoading(false)
        binding?.errorView?.text = error.getErrorUserMessage()
        binding?.errorView?.visibility = View.VISIBLE
    }

    /**
     * The user is registered with Intercom and Analytics before navigating. CLEAR_TOP with
     * NEW_TASK starts MainActivity, and finishAffinity then closes this activity and the ones
     * below it that share its affinity, so Back does not return to login.
     */
    override fun onLoginSuccess(account: Account) {
        Intercom.client().registerUser(
            this.requireActivity().application,
            account
        )
        FirebaseAnalytics.getInstance(requireContext()).setUserId(account.id.toString())
        setLoading(false)
        val ctx = context
        val intent =
            Intent(ctx, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        activity?.finishAffinity()
    }

    /**
     * A factory is needed because LoginViewModel takes a repository argument. Passing this
     * fragment as owner scopes the ViewModel to the fragment.
     */
    override fun createViewModelProvider(): ViewModelProvider {
        val app = this.requireActivity().application
        val factory = LoginViewModel.LoginViewModelFactory(app, userProvider)
        return ViewModelProvider(this, factory)
    }

    /**
     * Detaching before super keeps a late result from reaching a destroyed binding, and disposing
     * cancels any login still in flight.
     */
    override fun onDestroyView() {
        viewModel.detachView()
        viewModel.disposeSubscriptions()
        super.onDestroyView()
    }

    override fun setUpViews() {
        this.viewModel.attachView(this)
    }

    override fun setUpListeners() {
        binding?.emailField?.currentTextColor
        binding?.emailField?.addTextChangedListener(textWatcher)
        binding?.passwordField?.addTextChangedListener(textWatcher)
        if (membershipSubmissionFailed) {
            this.binding?.errorView?.text = getString(R.string.membership_submission_failed)
            this.binding?.errorView?.visibility = View.VISIBLE
        }
    }

    override fun readArguments(args: Bundle) {
        // Purchase details are read but not used by this screen
        val sku = args.getString("SKU")
        val orderId = args.getString("ORDER_ID")
        val token = args.getString("TOKEN")
        membershipSubmissionFailed = args.getBoolean("MEMBERSHIP_SUBMISSION_HAS_FAILED", false)
    }

    /**
     * Despite its name, this method only wires the two button clicks.
     */
    override fun observeViewModel() {
        binding?.loginButton?.setOnClickListener {
            submitLogin()
        }
        binding?.forgotPasswordButton?.setOnClickListener {
            openForgotPassword()
        }
    }
}
