// Stand-in for Fetch2's com.tonyodev.fetch2okhttp.OkHttpDownloader (Fetch2 is not served here).
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2core.Downloader
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches downloads with the given OkHttp client. */
open class OkHttpDownloader(private val client: OkHttpClient) : Downloader {
    override fun execute(url: String): Downloader.Response {
        val call = client.newCall(Request.Builder().url(url).build())
        val response = call.execute()
        val body = response.body!!
        return Downloader.Response(response.code, body.contentLength(), body.byteStream()) { call.cancel() }
    }
}
