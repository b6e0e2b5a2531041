/*
 * Builds the networking graph: a lenient Gson, an OkHttpClient with interceptors and an
 * authenticator, a Retrofit on baseUrl using both, and the ApiV3 proxy created from that Retrofit.
 * ApiAuthenticator gets its own Retrofit over a separate client that only limits concurrency, so
 * its calls skip the main client's interceptors and authenticator. Dagger resolves the chain as
 * Gson, then OkHttpClient, then Retrofit, then ApiV3.
 */
package app.di

import dagger.Module
import dagger.Provides
import api.ApiAuthenticator
import api.ApiV3
import app.network2.AccessTokenInterceptor
import app.network2.BasicAuthInterceptor
import app.network2.OptimizeHeadersInterceptor
import app.network2.LoggingInterceptor
import app.network2.Session
import app.network2.TokenAuthenticator
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

@Module
class NetworkModule(
        private val baseUrl: String
) {

    @Provides
    fun provideApiV3(retrofit: Retrofit): ApiV3 {
        return retrofit.create(ApiV3::class.java)
    }

    @Provides
    fun provideApiAuthenticator(gson: Gson): ApiAuthenticator {

        // A fresh builder: none of the interceptors or the TokenAuthenticator from
        // provideOkHttpClient are added to this client.
        val okHttpClient = OkHttpClient.Builder()

        // Authentication requests run one at a time
        val dispatcher = Dispatcher()
        dispatcher.maxRequests = 1

        // Scalars is registered before Gson, and Retrofit tries converters in order, so String and
        // primitive bodies are read as plain text and all other types fall through to Gson.
        return Retrofit.Builder()
                .client(okHttpClient.dispatcher(dispatcher).build())
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiAuthenticator::class.java)
    }

    @Provides
    fun provideGson(): Gson {
        val gsonBuilder = GsonBuilder()
        // Lenient mode lets Gson accept some non-standard JSON instead of throwing while parsing
        // responses.
        gsonBuilder.setLenient()
        return gsonBuilder.create()
    }

    @Provides
    fun provideOkHttpClient(tokenAuthenticator: TokenAuthenticator, session: Session): OkHttpClient {

        val okHttpClient = OkHttpClient.Builder()

        okHttpClient.retryOnConnectionFailure(true)
        okHttpClient.followRedirects(true)
        // Application interceptors run in the order added, so header changes happen before logging
        // and before the auth headers are attached.
        okHttpClient.addInterceptor(OptimizeHeadersInterceptor())

        okHttpClient.addInterceptor(LoggingInterceptor(true))

        okHttpClient.addInterceptor(BasicAuthInterceptor("BASIC_AUTH_USERNAME", "BASIC_AUTH_PASSWORD"))
        okHttpClient.addInterceptor(AccessTokenInterceptor(session))
        // OkHttp calls the authenticator when a response comes back 401, letting it retry the
        // request with fresh credentials.
        okHttpClient.authenticator(tokenAuthenticator)

        // In OkHttp a timeout of 0 means no timeout, so connects and reads here can wait
        // indefinitely.
        okHttpClient.connectTimeout(0, TimeUnit.SECONDS)
        okHttpClient.readTimeout(0, TimeUnit.SECONDS)

        return okHttpClient.build()
    }

    @Provides
    fun provideRetrofit(gson: Gson, okHttpClient: OkHttpClient): Retrofit {
        return Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .build()
    }

}
