// Stand-in for com.budiyev.android.circularprogressbar.CircularProgressBar (the library is not
// served here).
package com.budiyev.android.circularprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** A ring filled clockwise from the top to [progress] percent. */
class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    private val strokeWidth = 3 * resources.displayMetrics.density
    private val backgroundPaint = ringPaint(Color.LTGRAY)
    private val foregroundPaint = ringPaint(Color.DKGRAY)
    private val bounds = RectF()

    /** 0..100; values outside are drawn as the nearest end. */
    var progress: Int = 0
        set(value) {
            // The new value is drawn at once against a fixed maximum of 100, whereas the library's
            // bar has a settable maximum and animates changes.
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = strokeWidth / 2
        bounds.set(paddingLeft + inset, paddingTop + inset, width - paddingRight - inset, height - paddingBottom - inset)
        canvas.drawOval(bounds, backgroundPaint)
        canvas.drawArc(bounds, -90f, 360f * progress.coerceIn(0, 100) / 100, false, foregroundPaint)
    }

    private fun ringPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircularProgressBar.strokeWidth
        this.color = color
    }
}
