/*
 * Starts suspend lambdas, or resumes an existing Unit continuation, through the interceptor of the
 * continuation's context using cancellable resumption. Any exception thrown while creating,
 * intercepting or resuming is caught by runCatching and delivered to a continuation through
 * resumeWithException. Failures therefore reach the awaiting code as a resumed exception instead
 * of propagating out of the starter call.
 */
@file:OptIn(InternalCoroutinesApi::class)

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

public fun <T> (suspend () -> T).startCoroutine(
    completion: Continuation<T>
) {
    runCatching {
        // The coroutine is built without starting, wrapped with the context's interceptor, then
        // started by resuming it with Unit.
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit), null)
    }.onFailure {
        completion.resumeWithException(it)
    }
}

public fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((Throwable) -> Unit)? = null
) {
    runCatching {
        // onCancellation is passed through unchanged, so the caller's handler sees a cancellation
        // that happens before the block runs.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(
            Result.success(Unit),
            onCancellation
        )
    }.onFailure {
        completion.resumeWithException(it)
    }
}

public fun Continuation<Unit>.resumeCancellableUnit(caller: Continuation<*>) {
    runCatching {
        intercepted().resumeCancellableWith(Result.success(Unit), null)
    }.onFailure {
        // The failure goes to caller, not to the continuation being resumed.
        caller.resumeWithException(it)
    }
}
