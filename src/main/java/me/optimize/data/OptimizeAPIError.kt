package me.optimize.data

import api.ErrorMessages
import pb.k_2

class OptimizeAPIError(error: Throwable): Throwable(error) {

    companion object {
        fun <T> wrapException(exception: Throwable): k_2<T> {
            // An error that is already an OptimizeAPIError goes to k_2.v unchanged, so causes are
            // not nested twice.
            return if (exception is OptimizeAPIError) {
                k_2.v(exception)
            } else {
                k_2.v(OptimizeAPIError(exception))
            }
        }
    }

    /**
     * Parsed once, from the wrapped cause, when this error is built.
     */
    val apiErrorList: Array<APIErrorInfo> = ErrorMessages.parseApiErrors(error)
}
