/*
 * Stores a big idea's text fields and sidebar quotes in Realm and exposes its quote and content
 * HTML as styled spannable strings. Each getter parses the HTML again on every read. It picks the
 * legacy-mode parser on Android N and later and the one-argument call below that, then runs the
 * same two SpanUtils passes over the result.
 */
package me.optimize.data.model

import android.os.Build
import android.text.Html
import android.text.SpannableString
import io.realm.RealmList
import io.realm.RealmObject
import app.tracking.SpanUtils

open class BigIdea : RealmObject() {

    var id: String = ""

    var title: String = ""

    var subtitle: String = ""

    var shortTitle: String = ""

    var quote: String = ""

    var content: String = ""

    var sidebarQuotes: RealmList<SidebarQuote> = RealmList()

    val quoteSpannableString: SpannableString
        get() {
            val spString: SpannableString
            spString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SpannableString(Html.fromHtml(quote, Html.FROM_HTML_MODE_LEGACY))
            } else {
                SpannableString(Html.fromHtml(quote))
            }

            // Both SpanUtils calls take the spannable itself and return nothing used here, so
            // their changes are made on spString before it is returned.
            SpanUtils.shrinkDoubleNewlines(spString)
            SpanUtils.replaceUrlSpans(spString)
            return spString
        }

    val contentSpannableString: SpannableString
        get() {
            val spString: SpannableString
            spString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SpannableString(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY))
            } else {
                SpannableString(Html.fromHtml(content))
            }
            SpanUtils.shrinkDoubleNewlines(spString)
            SpanUtils.replaceUrlSpans(spString)
            return spString
        }

}
