// Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.PDFView (the library is not
// served here, and its PDF engine is native-only). It renders no pages: it checks that the file
// is a PDF, counts its pages and shows the count.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import java.io.File
import java.io.IOException

/** Shows a loaded PDF file's name and page count. */
class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
    }
    private var documentName: String? = null

    /** Pages of the loaded document: its `/Type /Page` objects; 0 before a document loads. */
    var pageCount = 0
        private set

    fun fromFile(file: File): Configurator = Configurator(file)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val name = documentName ?: return
        canvas.drawText("$name: $pageCount pages", width / 2f, height / 2f, textPaint)
    }

    /**
     * The file is read and counted on the calling thread before load returns, whereas
     * android-pdf-viewer decodes in the background, and a damaged file that merely starts with
     * %PDF would fail there instead of loading.
     */
    private fun load(file: File, onErrorListener: OnErrorListener?) {
        documentName = null
        pageCount = 0
        try {
            val content = String(file.readBytes(), Charsets.ISO_8859_1)
            if (!content.startsWith("%PDF")) throw IOException("${file.name} is not a PDF file")
            pageCount = PAGE_OBJECT.findAll(content).count()
            documentName = file.name
        } catch (e: IOException) {
            onErrorListener?.onError(e)
        }
        invalidate()
    }

    /** A document to load, with what to tell about it. */
    inner class Configurator internal constructor(private val file: File) {
        private var onErrorListener: OnErrorListener? = null

        fun onError(onErrorListener: OnErrorListener): Configurator {
            this.onErrorListener = onErrorListener
            return this
        }

        fun load() = load(file, onErrorListener)
    }

    private companion object {
        val PAGE_OBJECT = Regex("/Type\\s*/Page\\b")
    }
}
