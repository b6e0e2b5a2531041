/*
 * Declares a Retrofit call that posts a token request to oauth/token and emits one AccessToken.
 */
package api

import auth.TokenRequest
import me.optimize.data.network.AccessToken
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiAuthenticator {
    @POST("oauth/token")
    fun requestAccessToken(@Body token: TokenRequest): Single<AccessToken>
}
