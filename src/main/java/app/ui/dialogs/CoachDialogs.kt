/*
 * Builds three dialogs. Two inflate custom layouts, dim the screen behind them and wire a close
 * icon plus one primary button, which either opens an in-app web page or the plan sign-up screen
 * and then closes the dialog. The third is a standard yes/cancel confirmation for deleting a
 * synced post, where every visible string is wrapped in a span that applies the bundled font.
 * Callers receive the Dialog unshown and must call show themselves.
 */
package app.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import me.optimize.R
import me.optimize.ui.activities.WebBrowserActivity
import signup.SignupPlansActivity
import app.ui.util.TypefaceMetricSpan

object CoachDialogs {
  private fun dismissCoachDialog(dialog: AlertDialog, view: View) {
    dialog.dismiss()
  }
  
  /**
   * Starts the browser activity with url and title string extras and then dismisses; because the
   * launch comes first, an exception from startActivity leaves the dialog open.
   */
  private fun openCoachLetter(context: Context, dialog: AlertDialog, view: View) {
    val intent = Intent(context, WebBrowserActivity::class.java)
    intent.putExtra("url", "https://www.brightpath.example/coach-letter")
    intent.putExtra("title", "Brightpath Coach")
    context.startActivity(intent)
    dialog.dismiss()
  }
  
  fun createCoachProgramDialog(context: Context): Dialog {
    val dialogBuilder = AlertDialog.Builder(context)
    val dialogView = View.inflate(context, R.layout.dialog_coach_program, null)
    dialogBuilder.setView(dialogView)
    val dialog = dialogBuilder.create()
    // The dim amount is set on the created dialog's window attributes before it is shown,
    // darkening what lies behind to 0.8 on a scale where 0 is none and 1 is black; the ?. chain
    // skips this if there is no window.
    dialog.window?.attributes?.dimAmount = 0.8f
    val dismissButton: ImageView = dialogView.findViewById(R.id.dismiss_button)
    // This button uses the signup_button id, the same as the join layout, so this layout must
    // define that id as a Button or the non-null assignment fails here.
    val readLetterButton: Button = dialogView.findViewById(R.id.signup_button)
    dismissButton.setOnClickListener { view: View -> dismissCoachDialog(dialog, view) }
    readLetterButton.setOnClickListener { view: View -> openCoachLetter(context, dialog, view) }
    return dialog
  }
  
  private fun dismissJoinDialog(dialog: AlertDialog, view: View) {
    dialog.dismiss()
  }
  
  /**
   * Like openCoachLetter, the activity is started before the dialog is dismissed.
   */
  private fun openSignupActivity(context: Context, dialog: AlertDialog, view: View) {
    val intent = Intent(context, SignupPlansActivity::class.java)
    context.startActivity(intent)
    dialog.dismiss()
  }
  
  fun createJoinDialog(context: Context): Dialog {
    val dialogBuilder = AlertDialog.Builder(context)
    val dialogView = View.inflate(context, R.layout.dialog_join_optimize, null)
    dialogBuilder.setView(dialogView)
    val dialog = dialogBuilder.create()
    dialog.window?.attributes?.dimAmount = 0.8f
    val dismissButton: ImageView = dialogView.findViewById(R.id.dismiss_button)
    val signupButton: Button = dialogView.findViewById(R.id.signup_button)
    dismissButton.setOnClickListener { view: View -> dismissJoinDialog(dialog, view) }
    signupButton.setOnClickListener { view: View -> openSignupActivity(context, dialog, view) }
    return dialog
  }
  
  fun createDeleteSyncedDialog(context: Context, postTitle: String, positiveButtonListener: DialogInterface.OnClickListener, negativeButtonListener: DialogInterface.OnClickListener? = null, dialogDismissListener: DialogInterface.OnDismissListener? = null): Dialog {
    val resources = context.resources
    
    val title = SpannableString(resources.getString(R.string.delete_synced_content_dialog_title))
    // postTitle is substituted into the message resource with String.format, so the resource's
    // placeholder decides where it appears.
    val message = SpannableString(String.format(resources.getString(R.string.delete_synced_content_dialog_message), postTitle))
    
    val positiveButtonTitle = SpannableString(resources.getString(R.string.yes))
    val negativeButtonTitle = SpannableString(resources.getString(android.R.string.cancel))
    
    // If getFont returns null, TypefaceMetricSpan sets the paint's typeface to null, which falls
    // back to the default typeface.
    val brandonFont = ResourcesCompat.getFont(context, R.font.brandon_text_regular)
    
    // All four strings get the same span over their full length, from 0 to length.
    listOf(title, message, positiveButtonTitle, negativeButtonTitle).forEach {
      it.setSpan(TypefaceMetricSpan(brandonFont), 0, it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    
    // A null negative listener still gives a Cancel button that just dismisses, and the dismiss
    // listener runs after yes, cancel or back alike.
    return AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButtonTitle, positiveButtonListener)
        .setNegativeButton(negativeButtonTitle, negativeButtonListener)
        .setOnDismissListener(dialogDismissListener)
        .create()
  }
}
