/*
 * Keeps the latest snapshot of a group's downloads, split into one list per status, and relays
 * change events to registered FetchGroupObserver instances. Callers register observers with
 * addFetchGroupObservers, then pass each new full list to notifyListeners, which rebuilds every
 * status list through updateDownloads and, for most reasons, posts delivery to the main UI
 * handler. The observer set is shared between registering threads and the handler thread, so both
 * adding and iterating lock on it.
 */
package download2

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.FetchGroupObserver
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.fetch.FetchModulesBuilder
import com.tonyodev.fetch2core.Reason

class DownloadListStore(id: Int, namespace: String) : FetchGroup {
    /**
     * Both addFetchGroupObservers and the posted delivery lock on this set, so an observer added
     * during a delivery waits until that loop ends. Because it is a set, registering the same
     * observer twice keeps a single entry.
     */
    private val listeners = mutableSetOf<FetchGroupObserver>()
    /**
     * Holds the full, unfiltered list from the latest updateDownloads call. Volatile makes a read
     * on another thread see the newest reference.
     */
    @Volatile
    private var downloads: List<Download> = emptyList()
    /**
     * Each per-status list is replaced as a whole by its setter and is never changed in place.
     */
    private var queued: List<Download> = emptyList()
    private var added: List<Download> = emptyList()
    private var paused: List<Download> = emptyList()
    private var downloading: List<Download> = emptyList()
    private var completed: List<Download> = emptyList()
    private var cancelled: List<Download> = emptyList()
    private var failed: List<Download> = emptyList()
    private var deleted: List<Download> = emptyList()
    private var removed: List<Download> = emptyList()

    fun addFetchGroupObservers(vararg fetchGroupObservers: FetchGroupObserver) {
        synchronized(listeners) {
            listeners.addAll(fetchGroupObservers)
        }
    }

    fun setAdded(added: List<Download>) {
        this.added = added
    }

    fun setCancelled(cancelled: List<Download>) {
        this.cancelled = cancelled
    }

    fun setCompleted(completed: List<Download>) {
        this.completed = completed
    }

    fun setDeleted(deleted: List<Download>) {
        this.deleted = deleted
    }

    fun setDownloading(downloading: List<Download>) {
        this.downloading = downloading
    }

    // Stores all downloads and splits them into one list per status.
    fun updateDownloads(downloads: List<Download>) {
        // Every filter builds a fresh list, so a download that moved from QUEUED to DOWNLOADING
        // leaves queued on the next call without any explicit removal.
        this.downloads = downloads
        setQueued(downloads.filter {
            it.status == Status.QUEUED
        })
        setAdded(downloads.filter {
            it.status == Status.ADDED
        })
        setPaused(downloads.filter {
            it.status == Status.PAUSED
        })
        setDownloading(downloads.filter {
            it.status == Status.DOWNLOADING
        })
        setCompleted(downloads.filter {
            it.status == Status.COMPLETED
        })
        setCancelled(downloads.filter {
            it.status == Status.CANCELLED
        })
        setFailed(downloads.filter {
            it.status == Status.FAILED
        })
        setDeleted(downloads.filter {
            it.status == Status.DELETED
        })
        setRemoved(downloads.filter {
            it.status == Status.REMOVED
        })
    }

    fun setFailed(failed: List<Download>) {
        this.failed = failed
    }

    fun setPaused(paused: List<Download>) {
        this.paused = paused
    }

    fun setQueued(queued: List<Download>) {
        this.queued = queued
    }

    fun setRemoved(removed: List<Download>) {
        this.removed = removed
    }

    // Updates the lists and, unless only a block changed, notifies every listener on the handler.
    fun notifyListeners(
        downloads: List<Download>,
        download: Download?,
        reason: Reason
    ) {
        // This runs even for DOWNLOAD_BLOCK_UPDATED, so the stored lists stay current although no
        // observer is told.
        updateDownloads(downloads)
        if (reason != Reason.DOWNLOAD_BLOCK_UPDATED) {
            // Delivery runs later on FetchModulesBuilder.mainUIHandler, not on the calling thread.
            FetchModulesBuilder.mainUIHandler.post(object : Runnable {
                override fun run() {
                    synchronized(listeners) {
                        listeners.forEach {
                            // Each observer gets the list-level callback first. The
                            // single-download overload follows only when download is non-null, so
                            // with a null download each observer gets one call. The list delivered
                            // is the argument captured here, not whatever the field holds when the
                            // handler runs.
                            it.onChanged(downloads, reason)
                            if (download != null) {
                                it.onChanged(downloads, download, reason)
                            }
                        }
                    }
                }
            })

        }
    }
}
