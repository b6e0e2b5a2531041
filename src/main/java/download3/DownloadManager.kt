package download3

import com.tonyodev.fetch2.b_2
import com.tonyodev.fetch2.d_2
import com.tonyodev.fetch2.l_2
import com.tonyodev.fetch2.r_2
import java.io.Closeable
import uc.o_2

/**
 * Closeable, so the owner must close it to release the underlying downloader.
 */
interface DownloadManager : Closeable {
    fun attachListener(listener: l_2, notify: Boolean, emitCurrentDownloads: Boolean)
    fun setAutoRetryEnabled(value: Boolean)
    fun enqueue(requestList: List<r_2>): List<o_2<b_2, d_2>>
    fun addListener(listener: l_2)
    fun getAllDownloads(): List<b_2>
    fun resumeAll()
    fun getDownloadsById(ids: List<Int>): List<b_2>
    /**
     * Nullable: callers must handle an id that has no download.
     */
    fun getDownload(id: Int): b_2?
    fun enableAutoRetry(enabled: Boolean): Boolean
}
