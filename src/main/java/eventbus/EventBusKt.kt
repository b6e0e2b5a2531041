/*
 * Lets a Disposable register itself with EventBus under a subscriber key.
 */
package eventbus

import io.reactivex.disposables.Disposable

fun Disposable.registerSubscriber(subscriber: Any) = EventBus.register(subscriber, this)
