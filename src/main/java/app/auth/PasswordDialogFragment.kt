/*
 * Asks for the user's password in a dialog that cannot be cancelled and hands the trimmed entry to
 * a callback. Callers go through show(), which handles a missing fragment manager, uses the tag to
 * avoid stacking a second dialog, and stores the callback on the new instance. onCreateDialog
 * builds the dialog from a custom layout whose own buttons close it.
 */
package app.auth

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.tracking.Clock
import base.Injector
import me.optimize.App
import me.optimize.R

class PasswordDialogFragment : DialogFragment() {

    companion object {
        private val TAG: String = "PasswordDialog"

        fun getTag(): String {
            return TAG
        }

        /**
         * With no fragment manager, only a toast appears and confirmationListener is never called.
         * If a dialog with this tag already exists, the call does nothing, and the new listener is
         * not attached to the existing dialog.
         */
        fun show(fragmentManager: FragmentManager?, context: Context, confirmationListener: (String) -> Unit){
            if (fragmentManager == null){
                Toast.makeText(context, "You need to reauthenticate", Toast.LENGTH_LONG).show()
                return
            }
            // Only one password dialog is shown at a time
            var prev: Fragment? = fragmentManager.findFragmentByTag(getTag())
            if (prev == null) {
                val fragment = PasswordDialogFragment()
                fragment.isCancelable = false
                fragment.confirmationPasswordListener = confirmationListener
                fragment.show(fragmentManager, getTag())
            }
        }
    }

    /**
     * This is set only by show(), not kept in arguments, so an instance made any other way has no
     * listener and the OK button invokes nothing.
     */
    private var confirmationPasswordListener: ((String) -> Unit)? = null

    init {
        injectDependencies()
    }

    private fun injectDependencies() {
        Injector.builder().appComponent(App.appComponent).build().userProvider
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onSaveInstanceState(outState: Bundle) {

    }

    /**
     * Throws if the fragment is not attached to an activity.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        val layoutInflater = requireActivity().layoutInflater
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_password, null)
        val passwordEditText = dialogLayout.findViewById<View>(R.id.passwordEditText) as EditText
        val okButton = dialogLayout.findViewById<View>(R.id.confirmButton) as Button
        val cancelButton = dialogLayout.findViewById<View>(R.id.cancelButton) as Button
        // A blank entry keeps the dialog open with a toast. Otherwise the order is: dismiss, hide
        // the keyboard, then invoke the listener. If context is null at that point, the handler
        // returns before the listener runs.
        okButton.setOnClickListener {
            val password: String = passwordEditText.text.toString().trim()
            if (password.isBlank()) {
                Toast.makeText(context, "Password is empty.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // Close this dialog
            dialog?.dismiss()
            Clock.hideKeyboard(dialog?.currentFocus, context ?: return@setOnClickListener)
            confirmationPasswordListener?.invoke(password)
        }
        cancelButton.setOnClickListener {
            // Close this dialog
            dialog?.dismiss()
            Clock.hideKeyboard(dialog?.currentFocus, context ?: return@setOnClickListener)
        }
        // Builder setCancelable(false) matches isCancelable set in show(), so Back and outside
        // taps do not close the dialog and only the two buttons dismiss it.
        builder
            .setView(dialogLayout)
            .setTitle(R.string.title_activity_manage_profile)
            .setMessage(R.string.password_is_required_for_confirmation)
            .setCancelable(false)
        return builder.create()
    }

}
