/*
 * Adds the stored access token to each outgoing request and rewrites 302 responses as 200. The
 * session is read under session.lock, the same lock TokenAuthenticator holds while refreshing.
 */
package app.network2

import okhttp3.Interceptor
import okhttp3.Response

class AccessTokenInterceptor(
    private val session: Session
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val hasCredentials: Boolean
        val maybeAccessToken: String?

        synchronized(session.lock) {
            // Both values are read inside one lock so a token write cannot land between them. The
            // !! below throws if credentials are reported while accessToken is null.
            hasCredentials = session.hasStoredCredentials()
            maybeAccessToken = session.accessToken
        }

        val requestBuilder = chain.request().newBuilder()
        if (hasCredentials) {
            requestBuilder.addHeader("x-access-token", maybeAccessToken!!)
        }
        val response = chain.proceed(requestBuilder.build())
        // Only the status code changes. Headers and body are kept, so callers see a redirect as a
        // success.
        return if (response.code == 302) {
            response.newBuilder()
                    .code(200)
                    .build()
        } else {
            response
        }
    }
}
