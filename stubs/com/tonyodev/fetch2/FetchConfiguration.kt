// Stand-in for Fetch2's com.tonyodev.fetch2.FetchConfiguration (Fetch2 is not served here).
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient

/** How a [Fetch] instance works: its downloader and how many files it fetches at once. */
class FetchConfiguration private constructor(
    val appContext: Context,
    val httpDownloader: Downloader,
    val retryOnNetworkGain: Boolean,
    val concurrentLimit: Int
) {
    class Builder(context: Context) {
        private val appContext = context.applicationContext
        private var httpDownloader: Downloader? = null
        private var retryOnNetworkGain = false
        private var concurrentLimit = 1

        fun setHttpDownloader(downloader: Downloader): Builder {
            httpDownloader = downloader
            return this
        }

        /** Kept with the configuration; this host reports no network changes to act on. */
        fun enableRetryOnNetworkGain(enabled: Boolean): Builder {
            retryOnNetworkGain = enabled
            return this
        }

        fun setDownloadConcurrentLimit(limit: Int): Builder {
            concurrentLimit = limit
            return this
        }

        /**
         * With no downloader set, an OkHttp one is used, whereas Fetch2 defaults to its
         * HttpUrlConnection downloader.
         */
        fun build(): FetchConfiguration = FetchConfiguration(
            appContext,
            httpDownloader ?: OkHttpDownloader(OkHttpClient()),
            retryOnNetworkGain,
            concurrentLimit
        )
    }
}
