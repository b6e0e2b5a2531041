/*
 * Shows an ordered Realm collection of feed entries as post cards, with an optional progress row
 * at the end. The collection is passed to RealmRecyclerViewAdapter with automatic updates turned
 * on, so changes reach the list. Each entry is an Item, and its type and id are used to find the
 * actual post in the given Realm at bind time. The feed type adds extras: headers for
 * announcements and synced content, download state for synced content, and the tag name for Tag2.
 * The adapter takes over the Realm and closes it on detach.
 */
package app.feed2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.sync.PostNavigator
import app.sync.SyncManager
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmRecyclerViewAdapter
import me.optimize.R
import me.optimize.data.model.FeedType
import me.optimize.data.model.Item
import viewholders.ArticleViewHolder
import viewholders.ProgressViewHolder

class RealmFeedAdapter(
    private val feed: OrderedRealmCollection<RealmObject>,
    private val realm: Realm,
    val context: Context,
    private val type: FeedType,
    val contentSyncManager: SyncManager
) :
    RealmRecyclerViewAdapter<RealmObject, RecyclerView.ViewHolder>(feed, true) {

    /**
     * Never changed in this class, so whether the progress row shows depends only on the feed
     * type.
     */
    private var loading = true

    companion object {
        const val VIEW_TYPE_PROGRESS = 0
        const val VIEW_TYPE_POST = 1
    }

    private fun findRealmObject(item: Item): RealmObject? {
        // Looks up the post by id in the model class for the Item's type. It returns null when the
        // post is not stored, and that row is then left unbound.
        return realm.where(item.type.realmObjectType())
            .equalTo("id", item.id)
            .findFirst()
    }

    override fun getItemViewType(position: Int): Int {
        // The progress row sits one past the last entry: with 10 entries it is at position 10.
        return if(position == feed.size && shouldShowProgress()) VIEW_TYPE_PROGRESS else VIEW_TYPE_POST
    }

    private fun shouldShowProgress() =
        when (type) {
            // Synced content, featured and Tag2 never show the row; other types show it while
            // loading is true.
            FeedType.syncedContent, FeedType.featured -> false
            is FeedType.Tag2 -> false
            else -> loading
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = loading
        } else {
            val holder = holder as ArticleViewHolder

            // Entries that are not Items are skipped without binding.
            val feedItem = getItem(position) as? Item ?: return
            val post: RealmObject = findRealmObject(feedItem) ?: return

            // The tag name is passed only for Tag2 feeds; every other type passes null.
            PostViewBinder.bindPost(post, holder, context, (type as? FeedType.Tag2)?.tagName)

            if(type == FeedType.announcements || type == FeedType.syncedContent){
                holder.showHeader()
            }

            if(type == FeedType.syncedContent){
                PostViewBinder.bindDownloadItem(post, holder, context)
            }

            // Listeners are replaced on each bind, so a recycled holder acts on its current post.
            holder.syncButton.setOnClickListener {
                onPostClicked(post, this)
            }
            holder.syncProgress.setOnClickListener {
                onPostMenuClicked(post, this)
            }
        }
    }

    private fun onPostMenuClicked(
        post: RealmObject,
        adapter: RealmFeedAdapter
    ) {
        PostNavigator.handleSyncTap(post, adapter.contentSyncManager, adapter.context)
    }

    private fun onPostClicked(
        post: RealmObject,
        adapter: RealmFeedAdapter
    ) {
        PostNavigator.handleSyncTap(post, adapter.contentSyncManager, adapter.context)
    }

    /**
     * Detached when the list takes another adapter or none; the Realm the adapter was given is
     * closed with it.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // super runs first so its collection listener is removed before the Realm that owns the
        // collection is closed.
        super.onDetachedFromRecyclerView(recyclerView)
        realm.close()
    }

    override fun getItemCount(): Int {
        val itemCount = super.getItemCount()
        // An empty feed shows no progress row either. Otherwise one row is added when needed: 10
        // entries give 11.
        if (itemCount == 0) return 0
        return if (shouldShowProgress()) itemCount + 1 else itemCount
    }

    override fun getItemId(position: Int): Long {
        // -1 marks the progress row; entries that are not Items get 0.
        if (position == feed.size) return -1
        val feedItem = getItem(position) as? Item
        return feedItem?.id?.toLong() ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        // Only the two view types from getItemViewType are expected; any other value throws.
        return when (viewType) {
            VIEW_TYPE_POST -> {
                val v =
                    inflater.inflate(R.layout.post_item_card, parent, false)
                ArticleViewHolder(v)
            }
            VIEW_TYPE_PROGRESS -> {
                val v = inflater.inflate(R.layout.progress_item, parent, false)
                ProgressViewHolder(v)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }
}
