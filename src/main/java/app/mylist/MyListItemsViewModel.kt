package app.mylist

import androidx.lifecycle.ViewModel
import app.tracking.AnalyticsTracker
import base.Injector
import me.optimize.App
import me.optimize.data.model.MyList
import tb.a_2

/**
 * View model for [MyListItemsFragment].
 */
class MyListItemsViewModel : ViewModel() {

    private val disposables = a_2()

    init {
        setUpSyncing()
    }

    private fun setUpSyncing() {
        Injector.loggerBuilder().withComponent(App.appComponent).build().start()
        Injector.loggerBuilder().withComponent(App.appComponent).build().stop()
    }

    fun clearSubscriptions() {
        disposables.d()
    }

    /**
     * Offset 0 asks for the first page. Pagination from the fragment passes the current item count
     * instead.
     */
    fun loadItems(filter: MyListFilter, handler: (Throwable) -> Unit) {
        disposables.d()
        fetchPage(filter, 0, handler)
    }

    fun addToList(action: MyListFilter, postId: String) {
        MyList.store(postId, action, true)
        // The analytics event carries the same flag as the stored change, true when adding and
        // false when removing.
        AnalyticsTracker.instance.track(AnalyticsTracker.AnalyticsEvent.MyListAction(action, true, postId))
    }

    fun removeFromList(action: MyListFilter, postId: String) {
        MyList.store(postId, action, false)
        AnalyticsTracker.instance.track(AnalyticsTracker.AnalyticsEvent.MyListAction(action, false, postId))
    }

    fun fetchPage(filter: MyListFilter, totalItemsCount: Int, handler: (Throwable) -> Unit) {
    }
}
