/*
 * Applies one typeface to text for both measuring and drawing, so measured widths match the drawn
 * glyphs; a null typeface resets the paint to the default.
 */
package app.ui.util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceMetricSpan(private val typeface: Typeface?) : MetricAffectingSpan() {
  override fun updateDrawState(paint: TextPaint) {
    applyTypeface(paint)
  }
  
  override fun updateMeasureState(paint: TextPaint) {
    applyTypeface(paint)
  }
  
  private fun applyTypeface(paint: Paint) {
    paint.typeface = typeface
  }
}
