package app.sync

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import fetchcore.DownloadBlock
import logging.Logger

/**
 * Only the progress, error and completion callbacks change state through DownloadUpdater. The rest
 * only log or do nothing.
 */
class DownloadListener: FetchListener {

    override fun c(download: Download, downloadedBytes: Long, totalBytes: Long) {
        // A reported value of 0 is sent as 1, so DownloadUpdater never gets 0 here. Every other
        // value passes through unchanged.
        val progress: Int = if (download.x() == 0) 1 else download.x()
        Logger.debug("Download progress for download: ${download.id}, progress: $progress")
        DownloadUpdater.updateProgress(download.id, progress, download.l())
    }

    override fun g(download: Download) {
        Logger.debug("${download.id} download has been added")
    }

    override fun k(download: Download) {
        Logger.debug("${download.id} download is waiting for network")
    }

    override fun b(download: Download, error: Error, throwable: Throwable?) {
        Logger.debug("ContentSync: error with download: ${download.id}: ${download.j()}")
        // Any error marks the download failed, whatever the Error value or throwable.
        DownloadUpdater.failDownload(download.id)
    }

    override fun n(download: Download) {
        Logger.debug("${download.id} download has been cancelled")
    }

    override fun r(download: Download) {
        Logger.debug("${download.id} download was deleted")
    }

    override fun v(download: Download) {
        Logger.debug("${download.id} download completed")
        DownloadUpdater.completeDownload(download.id)
    }

    override fun w(download: Download, waitingOnNetwork: Boolean) {
        Logger.info("${download.id} download is on queue (waitingOnNetwork: $waitingOnNetwork)")
    }

    override fun t(download: Download) {
        Logger.debug("${download.id} download is paused")
    }

    override fun d(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {
    }

    override fun a(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
    }

    override fun p(download: Download) {
    }
}
