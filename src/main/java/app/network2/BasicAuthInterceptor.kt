/*
 * Sends fixed username and password credentials as an HTTP Basic Authorization header on every
 * request passing through this interceptor.
 */
package app.network2

import android.util.Base64
import okhttp3.Interceptor
import okhttp3.Response

class BasicAuthInterceptor(
        private val username: String,
        private val password: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val credentials = "$username:$password"
        // NO_WRAP keeps the encoded value on one line, so the header has no line breaks in it.
        val basicAuth: String = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

        // addHeader appends, so any Authorization header already on the request stays alongside
        // this one.
        val newRequest = chain.request().newBuilder()
                .addHeader("Authorization", basicAuth)
                .build()
        return chain.proceed(newRequest)
    }

}
