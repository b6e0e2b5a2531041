/*
 * Declares a closeable store of downloads that are addressed by integer id.
 */
package download

import com.tonyodev.fetch2.Download
import java.io.Closeable

interface DownloadStore : Closeable {
    fun isEmpty(): Boolean
    fun delete(id: Int): Boolean
    fun enqueue(request: Download): Boolean
    fun flush()
    fun exists(id: Int): Boolean
}
