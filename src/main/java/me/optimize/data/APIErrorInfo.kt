/*
 * Holds one API error's code and message. It derives a "code - message" description and a
 * user-facing text that swaps in a fixed sentence only for the invalid-grant code.
 */
package me.optimize.data

class APIErrorInfo(code: String, message: String, data: ErrorData?) {
    class ErrorData

    class ErrorConstants {

        companion object ErrorConstantsAccessor {
            @JvmStatic
            val invalidGrant: String = "invalid_grant"
        }
    }

    var code: String = code

    var message: String = message

    // The data argument is not kept: this property stays null and assignments are ignored.
    var data: ErrorData? = null
        get() = field
        set(value) {}

    val description: String
        get() {
            return "$code - $message"
        }

    val userDescription: String
        get() {
            // Only an exact, case-sensitive match of invalidGrant gets the fixed text; any other
            // code shows the stored message as is.
            return if (code == ErrorConstants.invalidGrant) {
                "Invalid username/email and password combination"
            } else {
                message
            }
        }
}
