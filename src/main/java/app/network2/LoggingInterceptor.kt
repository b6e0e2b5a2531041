/*
 * Logs each HTTP exchange to RemoteLog and Crashlytics in two batches. The first batch, written
 * before the call, holds the request line, headers and optionally the body. The second holds
 * status, timing, and optionally headers and body. When basicLevel is true, bodies and response
 * headers are left out and the status line carries the body size instead. Credential headers are
 * redacted. Encoded or binary bodies are summarised rather than printed. Response bodies are
 * buffered and read from copies, so the caller still receives the full body.
 */
package app.network2

import app.logging.ReleaseTree
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.promisesBody
import okio.Buffer
import okio.GzipSource
import remotelog.RemoteLog
import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import java.util.Date
import java.util.concurrent.TimeUnit

class LoggingInterceptor(
    private val basicLevel: Boolean
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val UTF8 = Charset.forName("UTF-8")

        val request = chain.request()

        // Requests to these two token paths are passed on untouched, with nothing logged, because
        // the header redaction below does not cover bodies.
        val isTokenRequest = request.url.encodedPath.endsWith("authenticate/me")
                || request.url.encodedPath.endsWith("oauth/token")

        if (isTokenRequest) {
            return chain.proceed(request)
        }

        // The list starts with an empty string, so the joined text begins with a newline and the
        // first entry lands below the date and session prefix.
        val logBuffer = mutableListOf("")

        val logBody = !basicLevel

        val requestBody = request.body
        val hasRequestBody = requestBody != null

        // An application interceptor gets a null connection, and then no protocol is appended to
        // the request line.
        val connection = chain.connection()
        logBuffer += "--> ${request.method} ${request.url}${
            connection?.let { " ${it.protocol()}" } ?: ""
        }"

        if (requestBody != null) {
            if (requestBody.contentType() != null) {
                logBuffer += "Content-Type: ${requestBody.contentType()}"
            }
            // A length of -1 means unknown and is left out.
            if (requestBody.contentLength() != -1L) {
                logBuffer += "Content-Length: ${requestBody.contentLength()}"
            }
        }

        val headers = request.headers
        // With no headers, size - 1 is -1, so 0..-1 is an empty range and the loop never runs.
        for (i in 0..headers.size - 1) {
            val name = headers.name(i)
            // Skip headers from the request body as they are explicitly logged above.
            if (!"Content-Type".equals(name, ignoreCase = true) && !"Content-Length".equals(name, ignoreCase = true)) {
                // Credentials are not written to the logs.
                val value = if ("Authorization".equals(name, ignoreCase = true)
                        || "x-access-token".equals(name, ignoreCase = true)) "<redacted>" else headers.value(i)
                logBuffer += "$name: $value"
            }
        }

        // The body is printed only when full logging is on, the request has a body, and the
        // Content-Encoding header is missing, "identity" or "gzip".
        if (!logBody || !hasRequestBody) {
            logBuffer += "--> END ${request.method}"
        } else if (isEncodedBody(request.headers)) {
            logBuffer += "--> END ${request.method} (encoded body omitted)"
        } else {
            val buffer = Buffer()
            // The body is written into a separate buffer for logging. proceed() later writes it
            // again for the network.
            requestBody!!.writeTo(buffer)

            var charset = UTF8
            val contentType = requestBody.contentType()
            if (contentType != null) {
                // A charset parameter in the content type overrides the UTF-8 default.
                charset = contentType.charset(UTF8)
            }

            // An empty entry leaves a blank line between the headers and the body text.
            logBuffer += ""
            if (isPlaintext(buffer)) {
                logBuffer += buffer.readString(charset)
                logBuffer += "--> END ${request.method} (${requestBody.contentLength()}-byte body)"
            } else {
                logBuffer += "--> END ${request.method} (binary ${requestBody.contentLength()}-byte body omitted)"
            }
        }

        // The request batch is sent before proceed(), so it is recorded even when the call throws.
        // Clearing the list makes the response batch start fresh.
        RemoteLog.getInstance().log("${Date()} [${ReleaseTree.getSessionId()}, 3.0.13] ${logBuffer.joinToString("\n")}")
        FirebaseCrashlytics.getInstance().log(logBuffer.joinToString("\n"))
        logBuffer.clear()

        val startNs = System.nanoTime()
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            logBuffer += "<-- HTTP FAILED: $e"
            throw e
        }

        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        val responseBody = response.body!!
        val contentLength = responseBody.contentLength()
        // For example, a length of 512 gives "512-byte", and -1 gives "unknown-length".
        val bodySize = if (contentLength != -1L) contentLength.toString() + "-byte" else "unknown-length"
        // For example: "<-- STATUS CODE 200 OK <url> (84ms, 512-byte body)". The size part appears
        // only at basic level.
        logBuffer += "<-- STATUS CODE ${response.code}${
        if (response.message.isEmpty()) "" else " ${response.message}"
        } ${
        response.request.url
        } (${
        tookMs
        }ms${
        if (!logBody) ", $bodySize body" else ""
        })"

        if (logBody) {
            val headers = response.headers
            for (i in 0..headers.size - 1) {
                logBuffer += "${headers.name(i)}: ${headers.value(i)}"
            }
        }

        // promisesBody() is false for responses that cannot carry a body, such as HEAD requests or
        // 204 and 304 responses.
        if (!logBody || !response.promisesBody()) {
            logBuffer += "<-- END HTTP"
        } else if (isEncodedBody(response.headers)) {
            logBuffer += "<-- END HTTP (encoded body omitted)"
        } else {
            val source = responseBody.source()
            // Requesting Long.MAX_VALUE fills the source's buffer with the whole body without
            // consuming it, so the caller still reads every byte.
            source.request(Long.MAX_VALUE) // Buffer the entire body.
            var buffer = source.buffer

            var gzippedLength: Long? = null
            // For gzip, the compressed size is recorded first. A clone is then decompressed,
            // leaving the caller's compressed bytes intact.
            if ("gzip".equals(response.headers["Content-Encoding"], ignoreCase = true)) {
                gzippedLength = buffer.size
                GzipSource(buffer.clone()).use { gzippedResponseBody ->
                    buffer = Buffer()
                    buffer.writeAll(gzippedResponseBody)
                }
            }

            var charset = UTF8
            val contentType = responseBody.contentType()
            if (contentType != null) {
                charset = contentType.charset(UTF8)
            }

            // The plaintext check runs on the decompressed bytes when the body was gzipped.
            if (!isPlaintext(buffer)) {
                logBuffer += "<-- END HTTP (binary ${buffer.size}-byte body omitted)"
                return response
            }

            // A declared length of 0 skips the text. An unknown length (-1) still prints it.
            if (contentLength != 0L) {
                // A clone is read so the buffered body stays unread. Output is cut to 500
                // characters, and "..." is always appended.
                logBuffer += "${buffer.clone().readString(charset).take(500)}..."
            }

            if (gzippedLength != null) {
                // For example: "<-- END HTTP (2048-byte, 600-gzipped-byte body)".
                logBuffer += "<-- END HTTP (${buffer.size}-byte, $gzippedLength-gzipped-byte body)"
            } else {
                logBuffer += "<-- END HTTP (${buffer.size}-byte body)"
            }
        }


        RemoteLog.getInstance()
            .log("${Date()} [${ReleaseTree.getSessionId()}, 3.0.13] ${logBuffer.joinToString("\n")}")
        FirebaseCrashlytics.getInstance().log(logBuffer.joinToString("\n"))
        logBuffer.clear()

        return response
    }

    /**
     * Returns true only for an encoding other than identity or gzip. For example, "br" gives true,
     * while "gzip", "identity" or no header gives false.
     */
    private fun isEncodedBody(headers: Headers): Boolean {
        val headerValue = headers["Content-Encoding"]
        return headerValue != null && !headerValue.equals("identity", ignoreCase = true) && !headerValue.equals(
            "gzip",
            ignoreCase = true
        )
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    fun isPlaintext(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            // At most 64 bytes are copied, so a 10-byte body copies 10 bytes. The original buffer
            // is never consumed.
            val byteCount = if (buffer.size < 64L) buffer.size else 64L
            buffer.copyTo(prefix, 0, byteCount)
            // Up to 16 code points are checked. For example, "{\n" passes because a newline is a
            // control character that also counts as whitespace, while a leading 0x00 byte fails.
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }

    }
}
