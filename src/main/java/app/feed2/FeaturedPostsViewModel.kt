/*
 * Loads the featured dashboard and keeps the featured list in Realm up to date. createAdapter
 * queries the stored FeaturedPost rows, newest date first, and hands that live result and its
 * Realm to FeaturedFeedAdapter. hasItems reads the size of that same result, so it reports false
 * until createAdapter has run. loadPage fetches the dashboard on the io scheduler, works out which
 * posts are not stored locally and fetches their contents. Back on the main thread it stamps the
 * current time on the matching FeaturedPost rows, and it logs errors and reports them to the view.
 * The feed is a single page: hasNextPage is false and loadNextPage does nothing.
 */
package app.feed2

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountRepository
import app.account.FeedRepository
import app.sync.SyncManager
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import me.optimize.data.model.FeaturedPost
import me.optimize.data.model.Post
import me.optimize.data.model.SafePost
import java.util.Date
import api.getErrorDescription
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.Logger

class FeaturedPostsViewModel(
    private val dataProvider: FeedRepository,
    userProvider: AccountRepository
) : BaseFeedViewModel() {

    /**
     * Holds the live result the adapter shows, and is null until createAdapter runs.
     */
    private var featuredPosts: OrderedRealmCollection<RealmObject>? = null

    /**
     * The Realm opened here is handed to the adapter, which keeps reading from it and closes it
     * when detached.
     */
    override fun createAdapter(context: Context, contentSyncManager: SyncManager): RecyclerView.Adapter<RecyclerView.ViewHolder> {
        val realm = Realm.getDefaultInstance()
        val results = realm
            .where(FeaturedPost::class.java)
            .sort("date", Sort.DESCENDING)
            .findAll() as RealmResults<RealmObject>
        featuredPosts = results
        return FeaturedFeedAdapter(results, realm, context, contentSyncManager)
    }

    override fun loadNextPage() {
    }

    override fun hasItems(): Boolean {
        return getFeaturedCount() != 0
    }

    override fun hasNextPage(): Boolean {
        return false
    }

    override fun loadPage(page: Int) {
        // Reported on the calling thread before any work starts. fetchMissingPosts later calls
        // onStart on the main thread.
        view?.onLoadStarted()
        val disposable: Disposable = dataProvider
            .fetchDashboard(page)
            .flatMap { featuredPosts -> fetchMissingPosts(featuredPosts) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ posts ->
                saveFeaturedDates(posts)
            }, { onFeaturedFeedError(it) })
        // Kept in the shared container so that disposeRequests can cancel it.
        disposables.add(disposable)
    }

    private fun saveFeaturedDates(posts: List<SafePost>) {
        // An empty list opens no Realm and writes nothing.
        if (posts.isEmpty()) return
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction({ transactionRealm ->
            updateFeaturedDates(posts, realm, transactionRealm)
        })
        realm.close()
    }

    private fun updateFeaturedDates(posts: List<SafePost>, realm: Realm, transactionRealm: Realm) {
        for (post in posts) {
            val postId = post.id
            val item = realm
                .where(FeaturedPost::class.java)
                .equalTo(realm.schema.get(FeaturedPost::class.java.simpleName)!!.primaryKey, postId)
                .findFirst() ?: continue
            item.date = Date()
        }
    }

    private fun onFeaturedFeedError(t: Throwable) {
        Logger.log("Featured Posts Feed request failed: ${t.getErrorDescription()}")
        // The view gets onStart and then onError, the same onStart that fetchMissingPosts sends
        // when a load begins.
        view?.onStart()
        view?.onError(t)
    }

    private fun getFeaturedCount(): Int {
        return featuredPosts?.size ?: 0
    }

    /**
     * Only ids whose post is not stored (as its own type, which the adapter shows) are requested;
     * when all are present, incomingOnes is empty.
     */
    private fun fetchMissingPosts(featuredPosts: List<SafePost>): ObservableSource<List<SafePost>> {
        // This Realm is opened on the io thread and closed before the content request is built, so
        // it is not held while that request runs.
        val realm = Realm.getDefaultInstance()
        // This runs on the io thread, so the view hears of it on the main thread.
        AndroidSchedulers.mainThread().scheduleDirect { view?.onStart() }

        val incomingOnes = mutableListOf<SafePost>()
        for (post in featuredPosts) {
            val id = post.id
            val existingItem = realm
                .where(post.type.realmObjectType()!!)
                .equalTo(realm.schema.get(post.type.realmObjectType()!!.simpleName)!!.primaryKey, id)
                .findFirst()
            if (existingItem == null) incomingOnes.add(post)
        }
        realm.close()
        return dataProvider
            .fetchContentsZipped(incomingOnes)
            .map { incoming ->
                keepMissingPosts(incomingOnes, incoming)
            }
    }

    /**
     * The missing posts pass through unchanged, so saveFeaturedDates only stamps posts that were
     * fetched in this load.
     */
    private fun keepMissingPosts(missingPosts: List<SafePost>, insertedOrUpdated: List<Array<Any?>>): List<SafePost> {
        return missingPosts
    }
}
