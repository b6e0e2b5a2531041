package me.optimize.data

import api.getApiErrors
import io.reactivex.Observable

class OptimizeAPIError(error: Throwable): Throwable(error) {

    companion object {
        fun <T> wrapException(exception: Throwable): Observable<T> {
            // An error that is already an OptimizeAPIError goes to Observable.error unchanged, so causes are
            // not nested twice.
            return if (exception is OptimizeAPIError) {
                Observable.error(exception)
            } else {
                Observable.error(OptimizeAPIError(exception))
            }
        }
    }

    /**
     * Parsed once, from the wrapped cause, when this error is built.
     */
    val apiErrorList: Array<APIErrorInfo> = error.getApiErrors() ?: emptyArray()
}
