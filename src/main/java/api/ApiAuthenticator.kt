package api

import auth.TokenRequest
import me.optimize.data.network.AccessToken
import pb.q_2
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit service whose one call posts the token request as JSON to oauth/token.
 */
interface ApiAuthenticator {
    @POST("oauth/token")
    fun requestAccessToken(@Body token: TokenRequest): q_2<AccessToken>
}
