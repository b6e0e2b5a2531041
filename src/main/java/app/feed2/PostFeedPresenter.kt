/*
 * Loads one post type page by page for the feed screen. The type picks the data source, which is
 * closed when the view model is cleared, picks the adapter, and selects the repository call in
 * loadPage. Each request runs on the IO scheduler, reports back on the main thread and is kept in
 * disposables; success and failure both end with onRequestComplete. Paging counts the items
 * already in the source.
 */
package app.feed2

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountRepository
import app.account.FeedRepository
import app.feed.ModuleSessionFeedDataSource
import app.features.FeatureManager
import app.sync.SyncManager
import api.getErrorDescription
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import logging.Logger
import me.optimize.data.model.PostType

open class PostFeedPresenter(private val postType: PostType,
                             private val dataProvider: FeedRepository,
                             userProvider: AccountRepository,
                             featuresManager: FeatureManager) : BaseFeedViewModel()
{

    private val source: FeedDataSource

    private val loadedCount
            get() = source.itemCount

    init {
        source = if (postType.isModuleSession())
            ModuleSessionFeedDataSource(postType) else PostsFeedDataSource(postType)
    }

    override fun onCleared()
    {
        source.close()
    }

    override fun createAdapter(context: Context, contentSyncManager: SyncManager): RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        // Module session lists share the presenter's source; other types get a FeedAdapter built
        // without it.
        return if (postType.isModuleSession()) {
            PostListAdapter(source, context, contentSyncManager)
        } else {
            FeedAdapter(context, postType, contentSyncManager)
        }
    }

    /**
     * The request yields no data; the view is only told that loading ended.
     */
    private fun onFeedLoaded(unit: Unit)
    {
        Logger.debug("Got more data")
        view?.onRequestComplete()
    }

    private fun onFeedError(e: Throwable)
    {
        Logger.error("Feed request failed: ${e.getErrorDescription()}")
        view?.onRequestComplete()
        view?.onError(e)
    }

    override fun loadPage(page: Int)
    {
        val result =
        when (postType) {
            PostType.PlusOne -> dataProvider.fetchPlusOnes(page, feedFilter)
            PostType.Note -> dataProvider.fetchNotes(page, feedFilter)
            PostType.MasterClass -> dataProvider.fetchMasterClasses(page, feedFilter)
            // These two types throw before onLoadStarted, so no request or progress state begins.
            PostType.Interview,
            PostType.Announcement -> throw IllegalArgumentException("Type $postType not implemented")
            PostType.CoachMastery,
            PostType.LuminarySession,
            PostType.LiveCoaching,
            PostType.CoachTools,
            PostType.CoachTraining,
            PostType.CoachPractices -> dataProvider.fetchSessions(postType, page, feedFilter)
        }

        view?.onLoadStarted()
        val disposable = result.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( { onFeedLoaded(it) }, { onFeedError(it) })
        // Kept with the view model's other subscriptions so it can be disposed together with them.
        disposables.add(disposable)
    }

    override fun loadNextPage()
    {
        // pages hold 20 items each
        val pages = loadedCount / 20
        // Example: 45 loaded items make 2 full pages, so page 3 is requested; 0 items request page
        // 1.
        val page = pages + 1
        loadPage(page)
    }

    override fun hasItems(): Boolean
    {
        return loadedCount != 0
    }

    override fun hasNextPage(): Boolean {
        // Every type except Announcement reports a next page, whatever has been loaded.
        return when (postType) {
            PostType.Announcement -> false
            PostType.PlusOne,
            PostType.Note,
            PostType.MasterClass,
            PostType.Interview,
            PostType.CoachMastery,
            PostType.LuminarySession,
            PostType.LiveCoaching,
            PostType.CoachTools,
            PostType.CoachTraining,
            PostType.CoachPractices -> true
        }
    }
}
