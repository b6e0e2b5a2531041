/*
 * Shows a non-cancellable dialog that lets a user whose session has expired either sign in again
 * or log out. The companion's show adds at most one instance per fragment manager, found by tag. A
 * login click checks that both fields are filled, then calls the account repository's authenticate
 * off the main thread, starts a list sync and returns to the main thread to dismiss the dialog or
 * show the error. Each login subscription is held in the fragment's CompositeDisposable, which is
 * cleared when the dialog is dismissed. Logout ends the session, dismisses the dialog and restarts
 * the app at onboarding in a fresh task.
 */
package app.auth

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.account.AccountRepository
import app.mylist.MyListSyncManager
import app.tracking.Clock
import base.Injector
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.Account
import me.optimize.features.onboarding.OnboardingActivity
import logging.Logger
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/***
 * Dialog that lets the user log in again after the session expired, or log out
 */
class LoginDialogFragment : DialogFragment() {
    /**
     * Set during construction by the init block, so it is ready before any button can be clicked,
     * including after the system recreates the fragment.
     */
    private lateinit var userProvider: AccountRepository
    /**
     * Holds in-flight login requests; clearing it disposes them, so a reply arriving afterwards
     * neither dismisses the dialog nor shows a toast.
     */
    private val disposables = CompositeDisposable()

    init {
        initComponent()
    }

    private fun initComponent() {
        userProvider = Injector.builder().appComponent(me.optimize.App.appComponent).build().userProvider
    }

    /**
     * Dismissal on login success or logout lands here too; clear disposes pending requests but
     * leaves the composite usable for later adds.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        disposables.clear()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder below needs the host activity, so an unattached fragment fails fast here.
        if (activity == null) {
            throw IllegalStateException("Activity cannot be null")
        }

        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater

        // Initialize all the view components
        val view = inflater.inflate(R.layout.dialog_signin, null)
        val usernameEditText = view.findViewById<EditText>(R.id.usernameEditText)
        val passwordEditText = view.findViewById<EditText>(R.id.passwordEditText)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

        val loginDialogButton = view.findViewById<Button>(R.id.loginDialogButton)
        val logoutButton = view.findViewById<Button>(R.id.logoutDialogButton)

        // The click handlers live in the companion object, so the views and this fragment are
        // handed over as arguments instead of being kept in fields.
        loginDialogButton.setOnClickListener { v ->
            onLoginClicked(
                usernameEditText,
                passwordEditText,
                this,
                progressBar,
                v
            )
        }

        logoutButton.setOnClickListener { v -> onLogout(this, v) }

        // Together with isCancelable in show, this means back presses and outside taps do not
        // close the dialog. Only a login success or logout closes it.
        builder.setView(view)
            .setTitle(R.string.login)
            .setMessage(R.string.login_session_expired)
            .setCancelable(false)

        return builder.create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * The same tag is used both to add the dialog and to look it up, which is what lets show
         * skip duplicates.
         */
        private val TAG = "LoginDialog"

        fun getTag(): String = TAG

        /**
         * With no fragment manager, the user only gets a toast and no way to sign in from here.
         */
        fun show(fm: FragmentManager?, context: Context) {
            if (fm == null) {
                Toast.makeText(context, "You need to reauthenticate", Toast.LENGTH_LONG).show(); return
            }

            // If several session-expiry events call show, only the first adds a dialog; later
            // calls do nothing while that one is attached.
            if (fm.findFragmentByTag(getTag()) == null) {
                val dialog = LoginDialogFragment().apply { isCancelable = false }
                dialog.show(fm, getTag())
            }
        }

        private fun onLoginClicked(
            usernameEditText: EditText, passwordEditText: EditText,
            fragment: LoginDialogFragment, progressBar: ProgressBar, view: View
        ) {
            val username = usernameEditText.text.toString()
            val password = passwordEditText.text.toString()

            // Both fields must be non-empty; text is taken as typed, so a username of spaces still
            // passes and goes to the server.
            if (username.isNotEmpty() && password.isNotEmpty()) {
                // Show the progress bar with the spinner
                progressBar.visibility = View.VISIBLE

                // Login
                val loginDisposable = fragment.userProvider.authenticate(username, password)
                    .map { user -> onAccountLoaded(user) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ user -> onLoginSuccess(progressBar, fragment, user) },
                        { error -> onLoginError(progressBar, fragment, error) })
                fragment.disposables.add(loginDisposable)

                // Close the keyboard
                val focusedView = fragment.dialog?.currentFocus
                // If the fragment has lost its context, the keyboard stays open, but the login
                // request already started still runs.
                val context = fragment.context ?: return
                Clock.hideKeyboard(focusedView, context)
            } else {
                Toast.makeText(fragment.context, "Some fields are empty.", Toast.LENGTH_LONG)
                    .show()
            }
        }

        // Syncs the user's list after a successful login.
        private fun onAccountLoaded(account: Account): Account {
            // Runs inside map, upstream of observeOn, so it happens before the switch to the main
            // thread, and an exception here is delivered to onLoginError instead of success.
            MyListSyncManager.sharedInstance.syncAll()
            return account
        }

        private fun onLoginSuccess(progressBar: ProgressBar, fragment: LoginDialogFragment, user: Account) {
            progressBar.visibility = View.GONE
            fragment.dialog?.dismiss()
        }

        private fun onLoginError(
            progressBar: ProgressBar, fragment: LoginDialogFragment,
            error: Throwable
        ) {
            progressBar.visibility = View.GONE
            // The same localized message goes to the log and to the toast; the fields keep their
            // text so the user can retry.
            Logger.log("Unsuccessful log in: ${error.localizedMessage}")
            Toast.makeText(fragment.context, "Unsuccessful log in: ${error.localizedMessage}", Toast.LENGTH_LONG)
                .show()
        }

        private fun onLogout(
            fragment: LoginDialogFragment,
            view: View
        ) {
            // The session is ended before navigation, so the onboarding screen starts without the
            // old session.
            App.appComponent.session.logout()
            fragment.dialog?.dismiss()

            // Navigate
            val context = fragment.context
            if (context != null) {
                val intentToOpenLogin = Intent(context, OnboardingActivity::class.java)
                // These flags make onboarding replace the current task. The host
                // activity is then finished.
                intentToOpenLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intentToOpenLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intentToOpenLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

                // The new task replaces the current one; finishing the host as well stops it from
                // lingering if the context is an activity.
                context.startActivity(intentToOpenLogin)

                (context as? Activity)?.finish()
            }
        }
    }
}
