package app.network

import app.cookies.CookieSupport
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar

/**
 * This adapts the java.net cookie manager, so OkHttp reads and stores the same cookies.
 */
fun createCookieJar(): CookieJar = JavaNetCookieJar(CookieSupport.cookieManager())
