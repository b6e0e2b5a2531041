/*
 * Shows a clickable URL link with its normal link styling but no underline; super runs first so
 * its underline setting is then overridden.
 */
package app.ui.util

import android.annotation.SuppressLint
import android.text.TextPaint
import android.text.style.URLSpan

@SuppressLint("ParcelCreator")
class NoUnderlineUrlSpan(url: String) : URLSpan(url) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
