/*
 * Runs a feed screen for one FeedType: it builds the list adapter and loads pages. Only the Tag2
 * type gets an adapter. That adapter is a RealmFeedAdapter over the tag feed's posts, and the same
 * call keeps the collection so that item counts can be read. Loading a synced-content page only
 * calls the view's onStart. Loading a tag page rebuilds the tag feed from stored notes and saves
 * it.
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
import app.realm.save
import me.optimize.data.model.FeedType
import me.optimize.data.model.Note
import me.optimize.data.model.Post
import me.optimize.data.model.PostType
import me.optimize.feed.model.MixedFeed

open class MixedFeedPresenter(private val mixedFeedType: FeedType,
                         dataProvider: FeedRepository,
                         userProvider: AccountRepository) : BaseFeedViewModel() {

    /**
     * Set only by createAdapter for Tag2 feeds; until then postCount is 0.
     */
    private var posts: OrderedRealmCollection<RealmObject>? = null

    private val postCount: Int
        get()  {
            return posts?.size ?: 0
        }

    override fun createAdapter(context: Context, contentSyncManager: SyncManager): RecyclerView.Adapter<RecyclerView.ViewHolder>? {

        // Not closed here; it is handed to RealmFeedAdapter, which closes it when detached.
        val realm = Realm.getDefaultInstance()

        return if(mixedFeedType is FeedType.Tag2) {
            posts = MixedFeed.getPosts(mixedFeedType, realm)
            RealmFeedAdapter(posts!!, realm, context, mixedFeedType, contentSyncManager)
        } else null
    }

    override fun loadPage(page: Int) {


        // Types other than syncedContent and Tag2 load nothing and do not notify the view.
        if(mixedFeedType == FeedType.syncedContent){
            view?.onStart()

        } else if(mixedFeedType is FeedType.Tag2){

            // The tag's feed holds the stored notes that carry the tag.
            val feed = MixedFeed.createTagFeed(mixedFeedType.tagName)
            val realm = Realm.getDefaultInstance()
            // Every stored note is loaded and filtered in memory by tag name. Each match is
            // appended as a Note post in query order.
            realm.where(Note::class.java).findAll()
                .filter { note -> note.tagsBackingStore.any { it.name == mixedFeedType.tagName } }
                .forEach { note -> feed.posts.add(Post(note.id, PostType.Note.rawValue)) }
            realm.close()
            feed.save()
            view?.onRequestComplete()
        }
    }

    override fun loadNextPage() {
        // Pages hold 20 posts: with 45 loaded, 45 / 20 = 2, so page 3 is requested.
        loadPage((postCount / 20) + 1)
    }

    override fun hasItems(): Boolean = postCount != 0

    override fun hasNextPage(): Boolean {
        // Both branches return true, so every type reports a further page.
        return when(mixedFeedType){
            FeedType.syncedContent -> {
                true
            }
            else -> true
        }
    }
}
