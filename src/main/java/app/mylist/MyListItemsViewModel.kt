/*
 * Holds a list screen's Rx subscriptions in one CompositeDisposable and passes add or remove
 * actions to the MyList store, tracking each with an analytics event. loadItems clears earlier
 * subscriptions before requesting the first page.
 */
package app.mylist

import androidx.lifecycle.ViewModel
import app.tracking.AnalyticsTracker
import me.optimize.data.model.MyList
import io.reactivex.disposables.CompositeDisposable

/**
 * View model for [MyListItemsFragment].
 */
class MyListItemsViewModel : ViewModel() {

    private val disposables = CompositeDisposable()

    fun clearSubscriptions() {
        disposables.clear()
    }

    fun loadItems(filter: MyListFilter, handler: (Throwable) -> Unit) {
        disposables.clear()
        // Count 0 is the first page; the scroll listener passes the current item count for later
        // pages.
        fetchPage(filter, 0, handler)
    }

    fun addToList(action: MyListFilter, postId: String) {
        // addToList and removeFromList differ only in the boolean given to both the store and the
        // tracked event.
        MyList.store(postId, action, true)
        AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.MyListAction(action, true, postId))
    }

    fun removeFromList(action: MyListFilter, postId: String) {
        MyList.store(postId, action, false)
        AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.MyListAction(action, false, postId))
    }

    fun fetchPage(filter: MyListFilter, totalItemsCount: Int, handler: (Throwable) -> Unit) {
    }
}
