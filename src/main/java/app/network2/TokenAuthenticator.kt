/*
 * Responds to OkHttp authentication challenges under session.lock. Any non-401 response gets no
 * retry. On a 401, a token refresh can be requested: it stores the new token and retries the
 * request, or posts an expiry event and throws.
 */
package app.network2

import android.annotation.SuppressLint
import android.util.Log
import api.ApiAuthenticator
import app.account.UserAccountEvent
import eventbus.EventBus
import auth.TokenRequest
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException
import javax.inject.Inject

/**
 * Synchronously refresh access tokens on-the-fly if a 401 is encountered.
 */
@SuppressLint("LogNotTimber")
class TokenAuthenticator @Inject constructor(
    private val session: Session,
    private val optimizeApiAuthenticator: ApiAuthenticator
) : Authenticator {

    private val logTag = "OkHttp/Authenticator"

    /**
     * Returning null makes OkHttp hand the failed response to the caller. Returning a request
     * makes OkHttp send that request in its place.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        synchronized(session.lock) {
            val isUnauthorized = response.code == 401

            if (!isUnauthorized) {
                Log.w(logTag, "Request ${response.request.url} failed with ${response.code}")
                return null
            }

            // The refresh block runs only when this value is non-blank. Otherwise execution falls
            // through to return null, and the 401 reaches the caller.
            val refreshToken = ""
            if (!refreshToken.isBlank()) {
                Log.w(logTag, "Request ${response.request.url} failed with ${response.code}. Start refreshing access token...")

                val refreshTokenRequest = TokenRequest("refresh_token", "", "", "")

                try {
                    // blockingGet() blocks this OkHttp thread while the lock is held. Any
                    // AccessTokenInterceptor call on another thread waits until the new token has
                    // been stored.
                    val refreshTokenResponse = optimizeApiAuthenticator.requestAccessToken(refreshTokenRequest).blockingGet()

                    session.setAccessToken(refreshTokenResponse.access_token)

                    // header() replaces any existing Authorization value on the copied request
                    // with the new Bearer token.
                    return response.request.newBuilder()
                            .header("Authorization", "Bearer ${refreshTokenResponse.access_token}")
                            .build()
                } catch (e: HttpException) {
                    val message = "Token could not be refreshed (status code is ${response.code}) while requesting ${response.request.url}"
                    // Subscribers are told the account has expired before the exception is thrown
                    // out of authenticate to the caller.
                    EventBus.post(UserAccountEvent.Expired())

                    throw TokenRefreshException(message)
                }
            }
        }

        return null
    }
}
