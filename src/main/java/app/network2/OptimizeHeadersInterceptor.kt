/*
 * Stamps every request with the app name, app version and a JSON Accept header before passing it
 * down the chain.
 */
package app.network2

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Intercept the outgoing request to add headers common to all requests.
 */
class OptimizeHeadersInterceptor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any existing value with the same name, so these three headers appear
        // once each.
        val request = chain.request().newBuilder()
                .header("X-Optimize-App", "Android")
                .header("X-Optimize-Version", "3.0.13")
                .header("Accept", "application/json")
                .build()
        return chain.proceed(request)
    }
}
