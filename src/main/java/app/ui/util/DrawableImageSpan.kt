/*
 * Draws a drawable resource inline in text, placed relative to the line bottom using the text's
 * font height. It reports the drawable's width while leaving the line's font metrics as they are.
 * Both draw and getSize fetch the drawable through the same weakly held reference.
 */
package app.ui.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import java.lang.ref.WeakReference

class DrawableImageSpan(context: Context, resourceId: Int) : ImageSpan(context, resourceId) {
  private var drawableRef: WeakReference<Drawable>? = null
  
  // Keeps the span's drawable weakly so it is only reloaded after being collected.
  private val cachedDrawable: Drawable
    get() {
      var drawable = drawableRef?.get()
      if (drawable == null) {
        drawable = this.drawable
        drawableRef = WeakReference(drawable)
      }
      return drawable!!
    }
  
  override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
    val drawable = cachedDrawable
    canvas.save()
    val drawableHeight = drawable.intrinsicHeight
    val fm = paint.fontMetricsInt
    val fontHeight = fm.descent - fm.ascent
    // Example: bottom 100, bounds.bottom 40, intrinsicHeight 40 and font height 30 give 100 - 40 +
    // (40 - 30) / 2 = 65, using integer division.
    val centerY = bottom - drawable.bounds.bottom + (drawableHeight - fontHeight) / 2
    canvas.translate(x, centerY.toFloat())
    drawable.draw(canvas)
    canvas.restore()
  }
  
  override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fmi: Paint.FontMetricsInt?): Int {
    val drawable = cachedDrawable
    val rect = drawable.bounds
    // Copying the paint's own metrics keeps the line as tall as the text instead of growing it to
    // fit the drawable.
    if (fmi != null) {
      val fm = paint.fontMetricsInt
      fmi.ascent = fm.ascent
      fmi.descent = fm.descent
      fmi.top = fm.top
      fmi.bottom = fm.bottom
    }
    // bounds.right is the span's advance width in pixels.
    return rect.right
  }
}
