/*
 * Shows the featured list as post cards from a live Realm collection. Each row is an Item whose
 * type and id are used to look up the full stored post in the same Realm, and a loading state is
 * shown until that post exists. The adapter owns the Realm it is given and closes it when it
 * leaves the RecyclerView. Auto-update is on (the true passed to the superclass), so changes to
 * the collection refresh the list. Sync taps on a bound post go to PostNavigator together with the
 * SyncManager.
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
import me.optimize.data.model.Item
import viewholders.ArticleViewHolder
import viewholders.ProgressViewHolder

class FeaturedFeedAdapter(
    private val feed: OrderedRealmCollection<RealmObject>,
    private val realm: Realm,
    val context: Context,
    val contentSyncManager: SyncManager
) : RealmRecyclerViewAdapter<RealmObject, RecyclerView.ViewHolder>(feed, true) {

    /**
     * Detached when the list takes another adapter or none; the Realm the adapter was given is
     * closed with it.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        realm.close()
    }

    override fun getItemCount(): Int {
        val count = super.getItemCount()
        return if (count == 0) 0 else count
    }

    override fun getItemId(position: Int): Long {
        // Position feed.size is the slot the progress row would take. Rows that are not an Item,
        // or have no id, get 0.
        if (position == feed.size) return -1L
        val item = getItem(position) as? Item
        return item?.id?.toLong() ?: 0L
    }

    /**
     * Looks up the Realm class that the item's type maps to, matching on its "id" field. The
     * result is null while that post has not been stored yet.
     */
    private fun findPost(item: Item): RealmObject? {
        val type = item.type
        return realm.where(type.realmObjectType())
            .equalTo("id", item.id)
            .findFirst()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // getItemViewType returns 1 for every position, so onCreateViewHolder only ever builds
        // ArticleViewHolder, which is why this cast holds.
        val holder = viewHolder as ArticleViewHolder
        // Rows that are not an Item are left unbound.
        val item = getItem(position) as? Item ?: return
        val post = findPost(item)
        // While the full post is missing, only the loading state is bound and no sync listeners
        // are set in this pass.
        if (post == null) {
            PostViewBinder.bindLoading(holder, context)
            return
        }
        PostViewBinder.bindPost(post, holder, context)
        // The sync button and the progress view both handle a sync tap on the same post.
        holder.syncButton.setOnClickListener { onSyncButtonClick(post) }
        holder.syncProgress.setOnClickListener { onSyncProgressClick(post) }
    }

    private fun onSyncButtonClick(post: RealmObject) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onSyncProgressClick(post: RealmObject) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.progress_item, viewGroup, false)
                ProgressViewHolder(view)
            }
            1 -> {
                val view = inflater.inflate(R.layout.post_item_card, viewGroup, false)
                ArticleViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }
}
