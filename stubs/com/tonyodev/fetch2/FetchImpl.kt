// Stand-in for Fetch2's Fetch implementation (Fetch2 is not served here): a small download queue
// that fetches each request's url into its file on worker threads, through the configured
// downloader, and reports to its listeners on the main thread.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2core.Func2
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

internal class FetchImpl(configuration: FetchConfiguration) : Fetch {
    private val downloader = configuration.httpDownloader
    /**
     * Downloads are held in memory per application context and vanish with the process, whereas
     * Fetch2 stores them in a database that outlives it.
     */
    private val records = recordsOf(configuration.appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val executor = Executors.newFixedThreadPool(configuration.concurrentLimit) { runnable ->
        Thread(runnable, "Fetch download").apply { isDaemon = true }
    }
    @Volatile
    private var loggingEnabled = false

    @Volatile
    override var isClosed = false
        private set

    init {
        // What a closed instance left queued or downloading starts again here, from the beginning.
        val unfinished = synchronized(records) {
            records.values.filter { it.stopped && (it.status == Status.QUEUED || it.status == Status.DOWNLOADING) }
                .map { Record(it.id, it.url, it.file).also { record -> records[record.id] = record } }
        }
        unfinished.forEach {
            // Fetch2 resumes such downloads from the bytes already on disk with a range request,
            // but here the record is new, so downloaded starts at 0.
            it.status = Status.QUEUED
            start(it)
        }
    }

    override fun enableLogging(enabled: Boolean): Fetch {
        checkOpen()
        loggingEnabled = enabled
        return this
    }

    override fun addListener(listener: FetchListener): Fetch {
        checkOpen()
        listeners.add(listener)
        return this
    }

    override fun removeListener(listener: FetchListener): Fetch {
        checkOpen()
        listeners.remove(listener)
        return this
    }

    override fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?): Fetch {
        checkOpen()
        val active = synchronized(records) { records[request.id] }
            ?.let { it.status == Status.QUEUED || it.status == Status.DOWNLOADING } ?: false
        if (active) {
            mainHandler.post { func?.call(request) }
            return this
        }
        try {
            val file = File(request.file)
            file.parentFile?.mkdirs()
            file.createNewFile()
        } catch (e: IOException) {
            log("Cannot create ${request.file}: $e")
            val error = Error.FILE_NOT_CREATED.also { it.throwable = e }
            mainHandler.post { func2?.call(error) }
            return this
        }
        val record = Record(request.id, request.url, request.file)
        synchronized(records) { records.put(request.id, record) }?.stop()
        val added = record.snapshot()
        record.status = Status.QUEUED
        val queued = record.snapshot()
        log("Enqueued ${request.id}: ${request.url}")
        // The transfer starts once the main thread has had the enqueue reports, as a device's main
        // thread handles them long before a file comes in.
        mainHandler.post {
            listeners.forEach {
                it.onAdded(added)
                it.onQueued(queued, false)
            }
            func?.call(request)
            if (isClosed) record.stop() else start(record)
        }
        return this
    }

    override fun delete(id: Int): Fetch {
        checkOpen()
        val record = synchronized(records) { records.remove(id) } ?: return this
        record.stop()
        File(record.file).delete()
        val download = synchronized(record) {
            record.status = Status.DELETED
            record.snapshot()
        }
        log("Deleted $id")
        mainHandler.post { listeners.forEach { it.onDeleted(download) } }
        return this
    }

    override fun getDownload(id: Int, func2: Func2<Download?>): Fetch {
        checkOpen()
        val download = synchronized(records) { records[id] }?.let { synchronized(it) { it.snapshot() } }
        mainHandler.post { func2.call(download) }
        return this
    }

    override fun getDownloads(func: Func<List<Download>>): Fetch {
        checkOpen()
        val downloads = synchronized(records) { records.values.toList() }.map { synchronized(it) { it.snapshot() } }
        mainHandler.post { func.call(downloads) }
        return this
    }

    override fun close() {
        if (isClosed) return
        isClosed = true
        listeners.clear()
        synchronized(records) { records.values.filter { it.owner === this } }.forEach { it.stop() }
        executor.shutdownNow()
    }

    private fun checkOpen() {
        check(!isClosed) { "This Fetch instance has been closed" }
    }

    private fun log(message: String) {
        if (loggingEnabled) Log.d("Fetch", message)
    }

    private fun start(record: Record) {
        record.owner = this
        executor.execute { download(record) }
    }

    /** Fetches [record]'s url into its file; a stopped record is left without further reports. */
    private fun download(record: Record) {
        // Fetch2 passes the blocks the file is fetched in, but here the list is always empty and
        // onDownloadBlockUpdated never fires.
        if (!update(record, { status = Status.DOWNLOADING }) { onStarted(it, emptyList(), 0) }) return
        try {
            val response = downloader.execute(record.url)
            record.response = response
            response.byteStream.use {
                if (!response.isSuccessful) throw HttpStatusException(response.code, record.url)
                write(record, response)
            }
            log("Completed ${record.id}")
            update(record, { status = Status.COMPLETED; total = downloaded }) { onCompleted(it) }
        } catch (e: Exception) {
            val failure = errorOf(e).also { it.throwable = e }
            log("Download ${record.id} failed: $e")
            update(record, { status = Status.FAILED; error = failure }) { onError(it, failure, e) }
        }
    }

    private fun write(record: Record, response: Downloader.Response) {
        record.total = response.contentLength
        val started = System.nanoTime()
        var reportedProgress = -2
        val out = synchronized(record) {
            if (record.stopped) return
            FileOutputStream(record.file)
        }
        out.use {
            val buffer = ByteArray(8192)
            while (true) {
                val count = response.byteStream.read(buffer)
                if (count < 0) break
                synchronized(record) {
                    if (record.stopped) return
                    out.write(buffer, 0, count)
                    record.downloaded += count
                }
                val progress = record.progress
                // Reports go out on each change of whole percent, whereas Fetch2 reports progress
                // at a configurable time interval.
                if (progress != reportedProgress) {
                    reportedProgress = progress
                    val bytesPerSecond = record.downloaded * 1_000_000_000 / maxOf(1, System.nanoTime() - started)
                    val eta = if (record.total > 0 && bytesPerSecond > 0) {
                        (record.total - record.downloaded) * 1000 / bytesPerSecond
                    } else -1
                    update(record, {}) { onProgress(it, eta, bytesPerSecond) }
                }
            }
        }
    }

    /** Applies [change] and reports the new state unless [record] was stopped; false if it was. */
    private fun update(record: Record, change: Record.() -> Unit, report: FetchListener.(Download) -> Unit): Boolean {
        val download = synchronized(record) {
            if (record.stopped) return false
            record.change()
            record.snapshot()
        }
        mainHandler.post { listeners.forEach { it.report(download) } }
        return true
    }

    private fun errorOf(e: Exception): Error = when (e) {
        is HttpStatusException -> if (e.code == 404) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL
        is UnknownHostException -> Error.UNKNOWN_HOST
        is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
        is FileNotFoundException -> Error.FILE_NOT_CREATED
        else -> Error.UNKNOWN
    }

    private class HttpStatusException(val code: Int, url: String) : IOException("HTTP $code for $url")

    /** One run of a download; a stopped one writes and reports nothing more. */
    private class Record(val id: Int, val url: String, val file: String) {
        @Volatile var status = Status.ADDED
        @Volatile var total = -1L
        @Volatile var downloaded = 0L
        @Volatile var error = Error.NONE
        @Volatile var stopped = false
        @Volatile var owner: FetchImpl? = null
        @Volatile var response: Downloader.Response? = null

        val progress: Int
            get() = when {
                status == Status.COMPLETED -> 100
                total > 0 -> (downloaded * 100 / total).toInt()
                else -> -1
            }

        fun stop() {
            synchronized(this) { stopped = true }
            response?.cancel()
        }

        fun snapshot(): Download = DownloadInfo(id, url, file, status, progress, total, downloaded, error)
    }

    private data class DownloadInfo(
        override val id: Int,
        override val url: String,
        override val file: String,
        override val status: Status,
        override val progress: Int,
        override val total: Long,
        override val downloaded: Long,
        override val error: Error
    ) : Download

    companion object {
        /** The downloads of each application, shared by its instances. */
        private val stores = WeakHashMap<Context, LinkedHashMap<Int, Record>>()

        private fun recordsOf(context: Context) = synchronized(stores) { stores.getOrPut(context) { LinkedHashMap() } }
    }
}
