/*
 * Each call wraps a new java.net CookieManager, so jars share no cookies.
 */
package app.network

import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar
import java.net.CookieManager

fun createCookieJar(): CookieJar = JavaNetCookieJar(CookieManager())
