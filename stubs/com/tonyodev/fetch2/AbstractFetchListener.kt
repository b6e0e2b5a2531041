// Stand-in for Fetch2's com.tonyodev.fetch2.AbstractFetchListener (Fetch2 is not served here).
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

/** A [FetchListener] that ignores everything; override what matters. */
abstract class AbstractFetchListener : FetchListener {
    override fun onAdded(download: Download) {}
    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
    override fun onWaitingNetwork(download: Download) {}
    override fun onCompleted(download: Download) {}
    override fun onError(download: Download, error: Error, throwable: Throwable?) {}
    override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}
    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
    override fun onPaused(download: Download) {}
    override fun onResumed(download: Download) {}
    override fun onCancelled(download: Download) {}
    override fun onRemoved(download: Download) {}
    override fun onDeleted(download: Download) {}
}
