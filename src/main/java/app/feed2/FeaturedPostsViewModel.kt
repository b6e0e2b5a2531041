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
import mg.Logger
import ud.describe

/**
 * Featured feed with a single page, so hasNextPage is always false.
 */
class FeaturedPostsViewModel(
    private val dataProvider: FeedRepository,
    userProvider: AccountRepository
) : BaseFeedViewModel() {

    private var featuredPosts: OrderedRealmCollection<RealmObject>? = null

    /**
     * The Realm opened here is handed to the adapter and not closed, since the adapter keeps
     * reading from it.
     */
    override fun createAdapter(context: Context, contentSyncManager: SyncManager): RecyclerView.Adapter<RecyclerView.ViewHolder> {
        val realm = Realm.getDefaultInstance()
        val results = realm
            .where(FeaturedPost::class.java)
            .u("date", Sort.DESCENDING)
            .k() as RealmResults<RealmObject>
        // Kept so hasItems can count the live results.
        featuredPosts = results
        return FeaturedFeedAdapter(results, realm, context, contentSyncManager)
    }

    override fun clearData() {
    }

    override fun hasItems(): Boolean {
        return getFeaturedCount() != 0
    }

    override fun hasNextPage(): Boolean {
        return false
    }

    /**
     * Posts not yet stored are fetched first; on success the featured dates are stamped, and a
     * failure goes to onFeaturedFeedError.
     */
    override fun loadPage(page: Int) {
        view?.onComplete()
        val disposable: tb.b_2 = dataProvider
            .fetchDashboard(page)
            .l { featuredPosts -> fetchMissingPosts(featuredPosts) }
            .Z(jc.a_2.a())
            .L(sb.a_2.c())
            .V({ render ->
                saveFeaturedDates(render)
            }, { onFeaturedFeedError(it) })
        disposables.b(disposable)
    }

    private fun saveFeaturedDates(dates: List<SafePost>) {
        // An empty list returns before any Realm is opened.
        if (dates.isEmpty()) return
        val realm = Realm.getDefaultInstance()
        realm.R1({ transactionRealm ->
            updateFeaturedDates(dates, realm, transactionRealm)
        })
        realm.close()
    }

    private fun updateFeaturedDates(dates: List<SafePost>, realm: Realm, transactionRealm: Realm) {
        // Ids with no stored FeaturedPost are skipped; each match gets the current time as its
        // date.
        for (one in dates) {
            val postId = one.id
            val item = realm
                .where(FeaturedPost::class.java)
                .i(realm.e1().e(FeaturedPost::class.java.simpleName)!!.l(), postId)
                .m() as FeaturedPost? ?: continue
            item.date = Date()
        }
    }

    /**
     * Logs the failure, then tells the view to show the error.
     */
    private fun onFeaturedFeedError(t: Throwable) {
        Logger.log("Featured Posts Feed request failed: ${t.describe()}")
        view?.onStart()
        view?.onError(t)
    }

    private fun getFeaturedCount(): Int {
        return featuredPosts?.size ?: 0
    }

    /**
     * Only ids with no stored Post are requested; when all are present, incomingOnes is empty.
     */
    private fun fetchMissingPosts(featuredPosts: List<SafePost>): pb.n_2<List<SafePost>> {
        val realm = Realm.getDefaultInstance()
        view?.onStart()

        val incomingOnes = mutableListOf<SafePost>()
        for (one in featuredPosts) {
            val id = one.id
            val existingItem = realm
                .where(Post::class.java)
                .i(realm.e1().e(Post::class.java.simpleName)!!.l(), id)
                .m() as Post?
            if (existingItem == null) incomingOnes.add(one)
        }
        // Closed once the lookups finish, before the request is built.
        realm.close()
        return dataProvider
            .fetchContentsZipped(incomingOnes)
            .G { incoming ->
                keepMissingPosts(incomingOnes, incoming)
            }
    }

    private fun keepMissingPosts(missingPosts: List<SafePost>, insertedOrUpdated: List<SafePost>): List<SafePost> {
        return missingPosts
    }
}
