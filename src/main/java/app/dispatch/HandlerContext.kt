/*
 * Runs coroutine blocks by posting them to an Android Handler, and pairs each context with an
 * "immediate" variant that runs blocks in place when already on that handler's looper thread. The
 * public constructor makes the posting context, which builds its immediate sibling at once.
 * Equality and hash use only handler identity, so both variants compare equal.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.dispatch

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.InternalCoroutinesApi
import kotlin.coroutines.CoroutineContext

internal class HandlerContext private constructor(
    private val handler: Handler,
    private val name: String?,
    private val invokeImmediately: Boolean
) : HandlerDispatcher() {

    @Volatile
    private var _immediate: HandlerContext? = if (invokeImmediately) this else null
    /**
     * The immediate context stores itself in _immediate first, so building one from the posting
     * context stops after a single extra object.
     */
    private val immediateContext: HandlerContext =
        _immediate ?: HandlerContext(handler, name, true).also { _immediate = it }

    /**
     * Creates a context that posts blocks to [handler]; [name] is used by [toString].
     */
    public constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    override val immediate: HandlerContext
        get() = immediateContext

    override fun equals(other: Any?): Boolean {
        return other is HandlerContext && other.handler === handler
    }

    override fun hashCode(): Int {
        return System.identityHashCode(handler)
    }

    override fun toString(): String =
        toStringInternalImpl() ?: run {
            val str = name ?: handler.toString()
            if (invokeImmediately) "$str.immediate" else str
        }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        // Example: the immediate context called on the handler's own looper thread returns false
        // and the block runs at once; the posting context always returns true.
        return !invokeImmediately || Looper.myLooper() != handler.looper
    }

}
