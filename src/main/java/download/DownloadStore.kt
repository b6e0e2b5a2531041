package download

import com.tonyodev.fetch2.b_2
import java.io.Closeable

/**
 * Extends Closeable, so instances can be released with use { }.
 */
interface DownloadStore : Closeable {
    fun isEmpty(): Boolean
    fun delete(id: Int): Boolean
    fun enqueue(request: b_2): Boolean
    fun flush()
    fun exists(id: Int): Boolean
}
