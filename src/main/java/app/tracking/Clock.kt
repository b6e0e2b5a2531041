/*
 * Stateless helpers grouped in one object, apart from the mutable testMode flag that isTestMode
 * and shouldSkipSignup both return.
 */
package app.tracking

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.text.Html
import android.text.format.Formatter
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.util.Date
import java.util.concurrent.TimeUnit
import me.optimize.App

/**
 * App-wide helpers: time, text, formatting, keyboard and links.
 */
object Clock {

    /**
     * The "no date" value stored when the API sends none.
     */
    val minDate: Date = Date(0)

    /**
     * Test mode skips Play billing and sign-up. Only a test sets it; the app never does.
     */
    var testMode = false

    fun now(): Date = Date()

    fun isTestMode(context: Context): Boolean = testMode

    fun shouldSkipSignup(context: Context?): Boolean = testMode

    /**
     * True when the installed application's flags mark it as debuggable.
     */
    fun isDebugBuild(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Plain text of an API title or text: tags dropped, entities decoded, ends trimmed.
     */
    fun clean(text: String): String = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    /**
     * The whole string must match Android's email pattern, not just part of it.
     */
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun formatFileSize(bytes: Long): String = Formatter.formatShortFileSize(App.instance, bytes)

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    fun formatTime(millis: Long): String {
        // Hours are never wrapped, so long spans keep growing. For example, 3,725,000 ms gives
        // hours 1, minutes 2 and seconds 5, formatted as "1:02:05"; 65,000 ms gives "1:05".
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
    }

    fun hideKeyboard(view: View?, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A null view is ignored, although the input method manager is still fetched first.
        view?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * Opens the url outside the app.
     */
    fun openUrl(url: String, context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
        // start the viewer.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Opens the url outside the app and records the external link.
     */
    fun track(url: String, context: Context) {
        openUrl(url, context)
        // The event is recorded only after startActivity returns, so if opening the link throws,
        // nothing is tracked.
        AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.LinkExternal(url))
    }
}
