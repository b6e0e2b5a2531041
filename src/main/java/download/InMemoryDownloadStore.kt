/*
 * Keeps file downloaders in a map keyed by id, in insertion order. Every read and write takes one
 * shared lock, so threads see consistent contents. getDownloads returns a copied list, not a live
 * view.
 */
package download

import com.tonyodev.fetch2.downloader.FileDownloader

class InMemoryDownloadStore(namespace: String) {
    private val lock: Any = Any()
    private val downloads = LinkedHashMap<Int, FileDownloader>()

    fun put(id: Int, download: FileDownloader) {
        synchronized(lock) { downloads.put(id, download) }
    }

    fun clear() {
        synchronized(lock) { downloads.clear() }
    }

    operator fun contains(id: Int): Boolean {
        return synchronized(lock) { downloads.containsKey(id) }
    }

    fun getDownloads(): List<FileDownloader> {
        return synchronized(lock) { downloads.values.toList() }
    }

    fun remove(id: Int) {
        synchronized(lock) {
            // The downloader is flagged as interrupted before it is dropped; removeQuietly drops
            // it without setting that flag.
            downloads[id]?.interrupted = true
            downloads.remove(id)
        }
    }

    fun removeQuietly(id: Int) {
        synchronized(lock) { downloads.remove(id) }
    }
}
