/*
 * Runs a suspend lambda immediately on the calling thread instead of dispatching it, with the
 * completion context's thread-local state installed around the call. The result is delivered
 * through a possibly probe-wrapped completion: it is resumed with the value if the block returned,
 * with the exception if it threw, or left untouched if the block suspended.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

public fun <T> (suspend () -> T).startUndispatched(
    completion: Continuation<T>
) {
    // Debug probes may wrap completion here, so every later resume goes through wrapper.
    val wrapper = probeCoroutineCreated(completion)
    // Runs the block on the current thread with the completion's thread context installed
    val result = try {
        val context = completion.context
        // The returned old state must be handed back to restoreThreadContext, which the finally
        // block does even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            (this as (Continuation<T>) -> Any?).invoke(wrapper)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        wrapper.resumeWithException(e)
        // Returning here keeps wrapper from being resumed a second time below.
        return
    }
    // A suspended block resumes wrapper itself later, so only a direct return is delivered now.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        wrapper.resume(result as T)
    }
}

public fun <R, T> (suspend R.() -> T).startUndispatchedWithReceiver(
    receiver: R,
    completion: Continuation<T>
) {
    val wrapper = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            (this as (R, Continuation<T>) -> Any?).invoke(receiver, wrapper)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        wrapper.resumeWithException(e)
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        wrapper.resume(result as T)
    }
}
