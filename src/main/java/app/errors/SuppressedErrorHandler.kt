/*
 * Adapts ThrowableSuppressor by attaching the second throwable to the first through addSuppressed.
 */
package app.errors

import app.reflect.ThrowableSuppressor

class SuppressedErrorHandler : ThrowableSuppressor() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }

}
