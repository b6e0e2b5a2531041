/*
 * Downloads a feature-flag JSON document over HTTP, parses it with Gson into RemoteFeatures and
 * saves the raw JSON to a file in the cache directory so a later launch can read it back.
 * observeFeatures returns an Observable whose request runs only when subscribed and blocks the
 * subscribing thread, while getCachedFeatures reads the saved file synchronously. The OkHttp
 * client keeps its own HTTP response cache in a separate subdirectory of the same directory.
 */
package app.features

import api.getErrorDescription
import io.reactivex.Observable
import logging.Logger
import okhttp3.Cache
import com.google.gson.Gson
import java.io.File
import java.io.FileNotFoundException
import me.optimize.features.RemoteFeatures
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class RemoteFeaturesProvider(private val cacheDirectory: File) {
    private var okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cache(createCache())
        .build()
    /**
     * Set inside the create block, so it holds the call of the most recent subscription that has
     * started, which the next observeFeatures call cancels.
     */
    private var requestCall: Call? = null

    fun getCachedFeatures(): RemoteFeatures? {
       return readCache()
    }

    fun observeFeatures(): Observable<RemoteFeatures> {
        // Cancel any active requests
        requestCall?.cancel()

        return Observable.create<RemoteFeatures> { emitter ->
            val request = Request.Builder().url((System.getProperty("optimize.server") ?: "https://features.example") + "/flags-v1.json").build()
            val call = okHttpClient.newCall(request)

            requestCall = call

            // execute blocks until the response arrives, and use closes the response on every
            // path, including the early return@use; an exception thrown here, such as after a
            // cancel, reaches the subscriber as onError through Observable.create.
            call.execute().use { response ->
                val body = response.body
                val responseCode = response.code

                // A status such as 404 or 500 is turned into an Error, and no parsing or cache
                // write happens.
                if (responseCode !in 200..299 || body == null) {
                    emitter.onError(Error("Http request failed with status code $responseCode"))
                    return@use
                }

                try {
                    val jsonString = body.string()

                    // A parse failure throws here, before writeCache, so an unparseable response
                    // never replaces the saved file.
                    val result = Gson().fromJson(jsonString, RemoteFeatures::class.java)
                    // A failed write is reported through emitter.onError, even though parsing succeeded.
                    writeCache(jsonString)

                    emitter.onNext(result)
                    emitter.onComplete()
                } catch (e: Exception) {
                    emitter.onError(e)
                }
            }
        }
    }

    private fun createCache(): Cache {
        // The HTTP cache is capped at 1024 * 1024 = 1,048,576 bytes.
        return Cache(File(cacheDirectory, "remotefeatures-cache"), 1024L * 1024L)
    }

    /**
     * A missing file gives null silently, and a blank file also gives null; any other read or
     * parse error is logged and also gives null.
     */
    private fun readCache(): RemoteFeatures? {
        val cacheFile = File(cacheDirectory, "remotefeatures.json")
        try {
            val content = cacheFile.readText()
            if (content.isBlank()) {
                return null
            }
            return Gson().fromJson(content, RemoteFeatures::class.java)
        }
        catch (e: FileNotFoundException) {
            return null
        }
        catch (e: Exception) {
            Logger.log("Remote Features reading cache failed: " + e.getErrorDescription())
            return null
        }
    }

    private fun writeCache(content: String) {
        val cacheFile = File(cacheDirectory, "remotefeatures.json")
        cacheFile.createNewFile()
        // writeText replaces the whole file, so only the latest successful response is kept.
        cacheFile.writeText(content)
    }
}
