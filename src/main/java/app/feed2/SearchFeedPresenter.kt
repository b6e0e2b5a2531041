/*
 * Loads all announcements in one request into an AnnouncementsDataSource, the buffer shared with
 * the PostListAdapter. There is no paging: hasNextPage is always false.
 */
package app.feed2

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountRepository
import app.account.FeedRepository
import app.sync.SyncManager
import api.getErrorDescription
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import logging.Logger
import me.optimize.data.model.Announcement

open class SearchFeedPresenter(private val dataProvider: FeedRepository,
                               userProvider: AccountRepository) : BaseFeedViewModel() {

    private val buffer = AnnouncementsDataSource()

    private val items: List<Announcement>?
        get() = buffer.items

    private val itemCount: Int
        get() = items?.size ?: 0

    override fun createAdapter(context: Context, contentSyncManager: SyncManager): RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        // The adapter reads the same buffer, and no sync manager is passed.
        return PostListAdapter(buffer, context, null)
    }

    private fun onFeedLoaded(list: List<Announcement>) {
        Logger.debug("Got more data")
        // Each result replaces the buffer's items rather than appending to them.
        buffer.items = list
        view?.onRequestComplete()
    }

    private fun onFeedError(e: Throwable) {
        Logger.error("Feed request failed: ${e.getErrorDescription()}")
        view?.onRequestComplete()
        view?.onError(e)
    }

    /**
     * The page number is ignored; each call fetches the full list again.
     */
    override fun loadPage(page: Int)
    {
        view?.onLoadStarted()
        val disposable = dataProvider.fetchAnnouncements()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { onFeedLoaded(it) }, { onFeedError(it) })
        disposables.add(disposable)
    }

    override fun hasItems(): Boolean
    {
        return itemCount != 0
    }

    override fun hasNextPage(): Boolean
    {
        // With no next page, loadMore returns early, so the empty loadNextPage is never reached from
        // there.
        return false
    }

    override fun loadNextPage() {
    }
}
