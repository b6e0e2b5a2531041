// Stand-in for Fetch2's com.tonyodev.fetch2.Fetch (Fetch2 is not served here).
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2

/**
 * A download queue. Calls return at once; results and [FetchListener] reports arrive on the main
 * thread. Every call but [close] throws once the instance is closed.
 */
interface Fetch {
    /**
     * Only some of Fetch2's calls are here: the pause, resume, cancel, remove and batch forms are
     * absent.
     */
    val isClosed: Boolean

    fun enableLogging(enabled: Boolean): Fetch

    fun addListener(listener: FetchListener): Fetch

    fun removeListener(listener: FetchListener): Fetch

    /**
     * Queues [request]: [func] gets the request once it is queued, [func2] the error when its file
     * cannot be created. A request whose id is queued or downloading stays as it is; any other
     * with that id is replaced and fetched again.
     */
    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null): Fetch

    /** Stops the download with [id] if it runs, forgets it and deletes its file. */
    fun delete(id: Int): Fetch

    /** Gives [func2] the download with [id], or null when there is none. */
    fun getDownload(id: Int, func2: Func2<Download?>): Fetch

    fun getDownloads(func: Func<List<Download>>): Fetch

    /** Stops this instance; downloads it leaves unfinished start again in the next one. */
    fun close()

    companion object Impl {
        /**
         * A new instance. Instances of one application share their downloads, so what one
         * fetched, the next one still knows.
         */
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = FetchImpl(fetchConfiguration)
    }
}
