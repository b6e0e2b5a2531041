// Stand-in for Fetch2's com.tonyodev.fetch2core.Downloader (Fetch2 is not served here).
package com.tonyodev.fetch2core

import java.io.InputStream

/** Opens the HTTP connections Fetch reads its downloads from. */
interface Downloader {
    /** Requests [url] and returns its response; throws when no response arrives. */
    fun execute(url: String): Response

    /**
     * A server's answer: status [code], body length ([contentLength], -1 when unknown) and body,
     * which its reader closes. [cancel] breaks it off from another thread.
     */
    class Response(
        val code: Int,
        val contentLength: Long,
        val byteStream: InputStream,
        private val onCancel: () -> Unit
    ) {
        val isSuccessful: Boolean get() = code in 200..299

        fun cancel() = onCancel()
    }
}
