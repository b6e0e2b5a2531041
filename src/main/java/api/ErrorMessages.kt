/*
 * Turns Throwables into API error entries and readable text. getApiErrors is the base. An
 * HttpException yields entries built from its status code and, when present, the server's JSON
 * error message. An OptimizeAPIError yields its own apiErrorList, and any other throwable yields
 * null. getErrorDescription and getErrorUserMessage join those entries and fall back to generic
 * text on null.
 */
package api

import com.google.gson.Gson
import com.google.gson.JsonElement
import me.optimize.data.APIErrorInfo
import me.optimize.data.OptimizeAPIError
import timber.log.Timber
import retrofit2.HttpException

fun Throwable.getApiErrors(): Array<APIErrorInfo>? {
    return when (this) {
        is HttpException -> {
            val statusCode = "${code()}"
            val stdMessage = localizedMessage ?: ""
            // Fallback entry holding the status code and the exception's message. It is returned
            // alone when the body yields no usable message.
            val apiErrorList: Array<APIErrorInfo> = arrayOf(APIErrorInfo(statusCode, stdMessage, null))

            val errorStr = response()?.errorBody()?.string()
            try {
                val errorJson = Gson().fromJson(errorStr, JsonElement::class.java)
                if (errorJson.isJsonObject) {
                    val errMsgJson = errorJson.asJsonObject["error"]
                    // Only a primitive error value is used. For a 401 with body {"error":"Invalid
                    // token"}, the result is the server entry followed by the fallback entry.
                    if (errMsgJson.isJsonPrimitive) {
                        val httpStatus = code().toString()
                        val apiStdErrorMessage = errMsgJson.asString

                        return arrayOf(
                            APIErrorInfo(
                                httpStatus,
                                apiStdErrorMessage,
                                null
                            ),
                            apiErrorList[0]
                        )
                    }
                }
            } catch (ex: Exception) {
                // Any parse failure is logged as a warning and the fallback list is returned. This
                // includes a body that is not JSON or that lacks an error key.
                Timber.w(this::class.java.name + ".getApiErrors: %s", ex.localizedMessage)
            }
            apiErrorList
        }
        is OptimizeAPIError -> apiErrorList
        else -> null
    }
}

fun Throwable.getErrorDescription(): String {
    // joinToString separates entries with ", ". Non-API throwables get the full describeThrowable
    // text, including the stack trace.
    return getApiErrors()?.joinToString { it.description } ?: describeThrowable()
}

fun Throwable.getErrorUserMessage(): String {
    // User-facing variant that uses userDescription. Without API errors it falls back to the
    // message, then the class name, and never includes a stack trace.
    return getApiErrors()?.joinToString { it.userDescription }
            ?: localizedMessage ?: this::class.java.name
}

fun Throwable.describeThrowable(): String {
    val baseStr = (localizedMessage ?: message ?: "exception with no message")
    val exceptionNamePostfix = " (${this::class.java.name})"

    // Each frame is prefixed with a newline and the frames are joined with ", ". Two frames A and
    // B give "msg (Name)\nA, \nB".
    return if (stackTrace.isNotEmpty()) {
        baseStr + exceptionNamePostfix + stackTrace.joinToString { "\n$it" }
    } else {
        baseStr + exceptionNamePostfix
    }
}
