/*
 * Relays Fetch download events to DownloadUpdater, keyed by the Fetch download id widened to Long,
 * the same key ContentSync registers through startDownload. Progress, errors and completion change
 * download state; the other events only log or do nothing.
 */
package app.sync

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2core.DownloadBlock
import logging.Logger

class DownloadListener: FetchListener {

    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
        // A reported 0 is sent as 1, so this listener never passes 0 percent to updateProgress; 37
        // stays 37.
        val progress: Int = if (download.progress == 0) 1 else download.progress
        Logger.debug("Download progress for download: ${download.id}, progress: $progress")
        DownloadUpdater.updateProgress(download.id.toLong(), progress, download.total)
    }

    override fun onAdded(download: Download) {
        Logger.debug("${download.id} download has been added")
    }

    override fun onWaitingNetwork(download: Download) {
        Logger.debug("${download.id} download is waiting for network")
    }

    override fun onError(download: Download, error: Error, throwable: Throwable?) {
        Logger.debug("ContentSync: error with download: ${download.id}: ${download.error}")
        // The failure is recorded by Fetch id alone; the Throwable parameter is not used.
        DownloadUpdater.failDownload(download.id.toLong())
    }

    override fun onCancelled(download: Download) {
        // Cancellation here is only logged; item-side cancelDownload calls come from ContentSync
        // enqueue and lookup failures.
        Logger.debug("${download.id} download has been cancelled")
    }

    override fun onDeleted(download: Download) {
        Logger.debug("${download.id} download was deleted")
    }

    override fun onCompleted(download: Download) {
        Logger.debug("${download.id} download completed")
        // Completion is reported by Fetch id, the same id given to startDownload when the request
        // was enqueued.
        DownloadUpdater.completeDownload(download.id.toLong())
    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
        Logger.info("${download.id} download is on queue (waitingOnNetwork: $waitingOnNetwork)")
    }

    override fun onPaused(download: Download) {
        Logger.debug("${download.id} download is paused")
    }

    override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {
    }

    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
    }

    override fun onResumed(download: Download) {
    }

    override fun onRemoved(download: Download) {
    }
}
