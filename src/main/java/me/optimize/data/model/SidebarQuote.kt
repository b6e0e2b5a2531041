/*
 * Realm-stored quote whose HTML text is turned into a styled SpannableString on each read, then
 * adjusted in place by SpanUtils.
 */
package me.optimize.data.model

import android.os.Build
import android.text.Html
import android.text.SpannableString
import io.realm.RealmObject
import app.tracking.SpanUtils

open class SidebarQuote(
    var id: String = "",
    var quote: String = "",
    var author: String = ""
): RealmObject() {

    val quoteSpannableString : SpannableString
        get() {
            // API 24 and up need the flag-taking fromHtml; older versions only have the
            // one-argument form.
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SpannableString(Html.fromHtml(quote, Html.FROM_HTML_MODE_LEGACY))
            } else{
                SpannableString(Html.fromHtml(quote))
            }
            SpanUtils.shrinkDoubleNewlines(result)
            SpanUtils.replaceUrlSpans(result)
            return result
        }
}
