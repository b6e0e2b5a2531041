package app.di

import api.OptimizeAPIAuthenticator
import api.OptimizeAPIv3
import app.network2.AccessTokenInterceptor
import app.network2.BasicAuthInterceptor
import app.network2.HeadersInterceptor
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

/**
 * Each provide method builds a new object per call; only baseUrl is held here.
 */
class NetworkModule(
        private val baseUrl: String
) {

    fun provideApiV3(retrofit: Retrofit): OptimizeAPIv3 {
        return retrofit.create(OptimizeAPIv3::class.java)
    }

    fun provideApiAuthenticator(gson: Gson): OptimizeAPIAuthenticator {

        // A separate client without the header, basic-auth or access-token interceptors, so its
        // queue limit does not throttle the main API client.
        val okHttpClient = OkHttpClient.Builder()

        // Authentication requests run one at a time
        val d = Dispatcher()
        d.maxRequests = 1

        // Retrofit tries converters in the order added. Scalars comes first so String and
        // primitive bodies pass through raw; Gson accepts any type, so it must stay last.
        return Retrofit.Builder()
                .client(okHttpClient.dispatcher(d).build())
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(OptimizeAPIAuthenticator::class.java)
    }

    fun provideGson(): Gson {
        val gsonBuilder = GsonBuilder()
        // Lenient parsing accepts malformed JSON, such as unquoted names, instead of throwing.
        gsonBuilder.setLenient()
        return gsonBuilder.create()
    }

    fun provideOkHttpClient(tokenAuthenticator: TokenAuthenticator, session: Session): OkHttpClient {

        val okHttpClient = OkHttpClient.Builder()

        okHttpClient.retryOnConnectionFailure(true)
        okHttpClient.followRedirects(true)
        // OkHttp runs application interceptors in the order added, so moving one changes which of
        // the others' changes it sees.
        okHttpClient.addInterceptor(HeadersInterceptor())

        okHttpClient.addInterceptor(LoggingInterceptor(true))

        okHttpClient.addInterceptor(BasicAuthInterceptor("BASIC_AUTH_USERNAME", "BASIC_AUTH_PASSWORD"))
        okHttpClient.addInterceptor(AccessTokenInterceptor(session))

        // In OkHttp a timeout of 0 means no timeout, so connects and reads wait indefinitely.
        okHttpClient.connectTimeout(0, TimeUnit.SECONDS)
        okHttpClient.readTimeout(0, TimeUnit.SECONDS)

        return okHttpClient.build()
    }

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
