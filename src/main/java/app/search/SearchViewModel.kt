/*
 * Runs a paged search through FeedRepository, subscribing on the io scheduler and handling results
 * on the main thread. It tracks the current page, whether more pages exist, the last error, the
 * total and whether a request is running. search resets the state and fetches page 1, loadMore
 * fetches the page after the last successful one, and isLoading allows one request at a time. The
 * attached Listener hears only about the first page. clearSearchFeed empties the cached search
 * feed in Realm.
 */
package app.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.FeedRepository
import app.content.payload.PaginationPayload
import app.feed2.RemotePrefetchable
import app.tabs.Listener
import app.tracking.AnalyticsTracker
import api.getErrorDescription
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import timber.log.Timber
import me.optimize.data.model.FeedType
import me.optimize.data.model.Post
import me.optimize.feed.model.MixedFeed

open class SearchViewModel(private val dataProvider: FeedRepository) : ViewModel(), RemotePrefetchable {

    /**
     * Held between attachView and detachView; callbacks are skipped while it is null.
     */
    private var view: Listener? = null
    private var hasMore = false
    private var error: Throwable? = null
    var isLoading = false
        private set
    var total = 0
        private set
    private val disposables = CompositeDisposable()
    /**
     * The last page fetched successfully. It is 0 after search, so the next request is page 1.
     */
    private var page = 1
    var searchTerm = ""
        private set

    // clears all cached posts of the search feed
    private fun clearFeed(localRealm: Realm) {
        val feed: MixedFeed
        val feedType = FeedType.search
        val tag = feedType.rawValue
        var managedFeed = localRealm.where(MixedFeed::class.java)
                .equalTo(localRealm.schema.get(MixedFeed::class.java.simpleName)!!.primaryKey, tag).findFirst()
        if (managedFeed == null) {
            managedFeed = localRealm.createObject(MixedFeed::class.java, tag)
        }
        feed = managedFeed as MixedFeed
        feed.posts.removeAll(PostAcceptFilter)
    }

    private fun fetchPage(searchTerm: String, page: Int, errorHandler: ((Throwable) -> Unit)?) {
        if (isLoading) {
            //do nothing if already loading
            return
        }

        isLoading = true
        // Only page 1 drives the Listener: it shows the loading state, sets total and gets
        // onSearchLoaded or onError.
        val firstPage = page == 1
        if (firstPage) {
            // show loading indicator
            view?.onLoadStarted()
        }
        val disposable = dataProvider.search(searchTerm, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ payload -> onSearchSuccess(page, firstPage, payload) }, { throwable -> onSearchError(searchTerm, errorHandler, firstPage, throwable) })
        disposables.add(disposable)
    }

    private fun onSearchSuccess(page: Int, firstPage: Boolean, payload: PaginationPayload) {
        // A full page of 20 means more may follow. For example, a count of 13 ends paging, while a
        // count of 20 lets loadMore ask for the next page.
        setHasMore(payload.count == 20)
        setError(null)
        // The page advances only on success. If page 4 fails while page is still 3, the next
        // loadMore asks for page 4 again.
        this.page = page
        isLoading = false
        if (firstPage) {
            total = payload.total
            view?.onSearchLoaded()
        }
    }

    private fun onSearchError(searchTerm: String, errorHandler: ((Throwable) -> Unit)?, firstPage: Boolean, throwable: Throwable) {
        setError(throwable)
        Timber.e("API Search failed with query \"" + searchTerm + "\": " + throwable.getErrorDescription())
        isLoading = false
        // Failures of later pages reach only errorHandler; failures of the first page also reach
        // the Listener.
        errorHandler?.invoke(throwable)
        if (firstPage) {
            view?.onError(throwable)
        }
    }

    override fun hasMore() = hasMore

    override fun getError() = error

    fun cancelSearch() {
        // clear disposes the running subscription but keeps the composite usable. Since no
        // callback will then run, isLoading is reset here.
        disposables.clear()
        isLoading = false
    }

    fun clearSearchFeed() {
        // Opens a Realm instance of its own on the calling thread and closes it once the
        // synchronous transaction ends.
        val localRealm = Realm.getDefaultInstance()
        localRealm.executeTransaction { clearFeed(it) }
        localRealm.close()
    }

    open fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    fun attachView(view: Listener) {
        this.view = view
    }

    fun detachView() {
        this.view = null
    }

    open fun setError(error: Throwable?) {
        this.error = error
    }

    fun search(query: String) {
        cancelSearch()
        searchTerm = query
        page = 0
        AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.SearchResults(query))
        fetchPage(query, 1, null)
    }

    fun loadMore(errorHandler: ((Throwable) -> Unit)?) {
        if (isLoading) return

        // Before any page has succeeded, page is 0, so this requests page 1. errorHandler may be
        // null.
        fetchPage(searchTerm, page + 1, errorHandler)
    }

    // matches every post
    private object PostAcceptFilter : Function1<Post, Boolean> {
        override fun invoke(post: Post): Boolean = true
    }

    class SearchViewModelFactory(private val dataProvider: FeedRepository) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(dataProvider) as T
    }
}
