/*
 * Shows long-duration snackbars anchored to the given view, either plain or, for errors, with a
 * red background tint resolved through the passed context.
 */
package app.ui.util

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import me.optimize.R

object SnackbarHelper {
    fun showError(context: Context, view: View, message: String) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.red))
        snackbar.show()
    }
    
    fun showSnackbar(view: View, message: String) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        snackbar.show()
    }
}
