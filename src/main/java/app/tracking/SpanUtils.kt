package app.tracking

import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.URLSpan

import app.ui.util.NoUnderlineUrlSpan

import java.util.regex.Pattern

object SpanUtils {
    /**
     * Shrinks the second newline of every double newline to a tiny text size.
     */
    fun shrinkDoubleNewlines(spannable: SpannableString) {
        val doubleNewline = "\n\n"
        val pattern = Pattern.compile(doubleNewline)
        val matcher = pattern.matcher(spannable)

        // We use the patterns in the matcher to help identify those index locations where there is a
        // match and set the styles accordingly
        while (matcher.find()) {
            // The span starts one past the match, so only the second newline shrinks. The size 2
            // is in dip because the flag is true. Matches never overlap, so three newlines in a
            // row give one span.
            spannable.setSpan(
                AbsoluteSizeSpan(2, true),
                matcher.start() + 1,
                matcher.end(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    // Swaps every URLSpan for a NoUnderlineUrlSpan over the same range and URL
    fun replaceUrlSpans(spannable: SpannableString) {
        // The spans are collected before the loop, so removing and re-adding them does not change
        // what the loop visits.
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        for (span in spans) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            val url = span.url
            spannable.setSpan(NoUnderlineUrlSpan(url), start, end, 0)
        }
    }
}
