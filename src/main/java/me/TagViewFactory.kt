/*
 * Builds one styled, uppercase label view per tag for use inside a FlexboxLayout. createTagView
 * themes a TextView, attaches wrap-content flex layout params from the private helper, and then
 * sets the text, the 12sp size and the bold font.
 */
package me

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.flexbox.FlexboxLayout
import me.optimize.R
import me.optimize.data.model.Tag

internal object TagViewFactory {

    fun createTagView(tag: Tag, context: Context, resources: Resources): TextView {
        val contextWrapper = ContextThemeWrapper(context, R.style.OptimizeListItemTag)
        val textView = TextView(contextWrapper)
        val tagMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val lp = createLayoutParams()
        // Margins go only on the top and right (the order is left, top, right, bottom). Adjacent
        // tags and wrapped rows are spaced by the horizontal margin, with no space before the
        // first tag.
        lp.setMargins(0, tagMargin, tagMargin, 0)
        textView.layoutParams = lp
        val tagText = tag.name.uppercase()
        textView.text = tagText
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)

        textView.typeface = ResourcesCompat.getFont(context, R.font.brandon_text_bold)
        return textView
    }

    private fun createLayoutParams(): FlexboxLayout.LayoutParams {
        return FlexboxLayout.LayoutParams(
            FlexboxLayout.LayoutParams.WRAP_CONTENT,
            FlexboxLayout.LayoutParams.WRAP_CONTENT
        )
    }
}
