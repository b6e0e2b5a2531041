// Stand-in for android-pdf-viewer's com.github.barteksc.pdfviewer.listener.OnErrorListener (the
// library is not served here).
package com.github.barteksc.pdfviewer.listener

/** Told why a document could not be loaded. */
fun interface OnErrorListener {
    fun onError(t: Throwable)
}
