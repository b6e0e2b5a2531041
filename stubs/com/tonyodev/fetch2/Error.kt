// Stand-in for Fetch2's com.tonyodev.fetch2.Error (Fetch2 is not served here).
package com.tonyodev.fetch2

/**
 * Why a download failed. As in Fetch, [throwable] is set on the constant when it is reported, so
 * it holds the cause of the latest failure of that kind.
 */
enum class Error {
    /**
     * Far fewer kinds than Fetch2's Error.
     */
    NONE,
    UNKNOWN,
    FILE_NOT_CREATED,
    CONNECTION_TIMED_OUT,
    UNKNOWN_HOST,
    HTTP_NOT_FOUND,
    REQUEST_NOT_SUCCESSFUL;

    @Volatile
    var throwable: Throwable? = null
}
