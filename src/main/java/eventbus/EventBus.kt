/*
 * Implements a process-wide publish/subscribe bus on a serialized PublishSubject. Callers post any
 * object and observe a stream filtered by type; the Disposables of those subscriptions are grouped
 * per subscriber key, so unregister disposes them all at once.
 */
package eventbus

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import logging.Logger
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object EventBus {
  private val subscriptionsMap: Lazy<HashMap<Any, CompositeDisposable>> = lazy {
    HashMap<Any, CompositeDisposable>()
  }

  val eventSubject: Subject<Any> =
    PublishSubject.create<Any>().toSerialized() // Serialized making it thread safe

  private val subscriptions: HashMap<Any, CompositeDisposable>
    get() = subscriptionsMap.value

  fun register(subscriber: Any, subscription: Disposable) {
    // Repeated registrations for the same key accumulate in one CompositeDisposable.
    val existingSubscriptions = subscriptions[subscriber] ?: CompositeDisposable()
    existingSubscriptions.add(subscription)
    subscriptions[subscriber] = existingSubscriptions
  }

  /**
   * ofType also passes subclasses of T.
   */
  inline fun <reified T> observe(): Observable<T> = eventSubject.ofType(T::class.java)

  fun post(event: Any) {
    // A PublishSubject has no replay, so events posted before a subscription are not seen by it.
    eventSubject.onNext(event)
  }

  fun unregister(subscriber: Any) {
    val existingSubscriptions = subscriptions[subscriber]
    if (existingSubscriptions != null) {
      // clear disposes every contained subscription, not just removes it.
      existingSubscriptions.clear()
      subscriptions.remove(subscriber)
    } else {
      Logger.e("Trying to unregister subscriber that wasn't registered")
    }
  }
}
