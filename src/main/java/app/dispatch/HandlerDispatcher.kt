/*
 * Sealed base type for Handler-backed main coroutine dispatchers such as HandlerContext.
 */
package app.dispatch

import kotlinx.coroutines.MainCoroutineDispatcher

public sealed class HandlerDispatcher : MainCoroutineDispatcher()
