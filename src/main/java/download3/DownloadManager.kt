/*
 * Defines download operations over Fetch2 types: attaching listeners, enqueuing request batches
 * that return Download and Error pairs, looking up downloads by id, resuming all and toggling auto
 * retry. It is Closeable.
 */
package download3

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import java.io.Closeable

interface DownloadManager : Closeable {
    fun attachListener(listener: FetchListener, notify: Boolean, emitCurrentDownloads: Boolean)
    fun setAutoRetryEnabled(value: Boolean)
    fun enqueue(requestList: List<Request>): List<Pair<Download, Error>>
    fun addListener(listener: FetchListener)
    fun getAllDownloads(): List<Download>
    fun resumeAll()
    fun getDownloadsById(ids: List<Int>): List<Download>
    fun getDownload(id: Int): Download?
    fun enableAutoRetry(enabled: Boolean): Boolean
}
