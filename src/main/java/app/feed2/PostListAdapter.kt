/*
 * Lists the items of a FeedDataSource as post cards and rebinds every row whenever the source
 * signals a change. Item ids and binding both branch on the source's post type. Module-session
 * types bind MediaPost items, and other types go through the generic post binder. Taps on a card's
 * sync button or sync progress view all go to PostNavigator.handleSyncTap, along with the
 * adapter's sync manager, which may be null.
 */
package app.feed2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.optimize.data.model.Announcement
import app.sync.PostNavigator
import app.sync.SyncManager
import io.realm.RealmObject
import io.reactivex.disposables.CompositeDisposable
import me.optimize.R
import me.optimize.data.model.MediaPost
import me.optimize.data.model.ModuleSession
import me.optimize.data.model.PostType
import viewholders.ArticleViewHolder

class PostListAdapter(
    private val dataSource: FeedDataSource,
    val context: Context,
    val contentSyncManager: SyncManager?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val disposables = CompositeDisposable()

    /**
     * Subscribed once at construction. The subscription is held in disposables until the adapter
     * is detached from its list.
     */
    init {
        disposables.add(dataSource.observeChanged().subscribe {
            onDataChanged(it)
        })
    }

    /**
     * Module sessions use the session id. A non-session item falls back to the id of a new
     * ModuleSession. Announcements use their own id, or 0.
     */
    override fun getItemId(position: Int): Long {
        // The module-session check comes first, so those types never reach the when below.
        if(dataSource.getPostType().isModuleSession()){
            val session = dataSource.getItem(position) as? ModuleSession ?: ModuleSession()
            return session.id.toLong()
        }

        return when(dataSource.getPostType()){
            PostType.Announcement -> {
                (dataSource.getItem(position) as? Announcement)?.id?.toLong() ?: 0
            }
            else -> {
                // Only module-session and Announcement types have ids; asking for any other type
                // throws.
                throw IllegalArgumentException("Type not implemented: ${dataSource.getPostType()}")
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSource.itemCount
    }

    /**
     * Detached when the list takes another adapter or none; the source then no longer holds this
     * adapter.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // clear disposes the change subscription; the data source itself is not closed here.
        disposables.clear()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ArticleViewHolder

        if(dataSource.getPostType().isModuleSession()){
            // An item that is not a MediaPost returns before any binding, so no content or
            // listeners are set in this call.
            val post = dataSource.getItem(position) as? MediaPost ?: return
            PostViewBinder.bindModuleSession(post, holder, context)
            // Both the button and the progress view lead to the same handleSyncTap call.
            holder.syncButton.setOnClickListener {
                onModuleItemClicked(post, this)
            }
            holder.syncProgress.setOnClickListener {
                onModuleMenuClicked(post, this)
            }
        } else {
            // A null item binds nothing. A non-RealmObject item is bound but gets no tap
            // listeners, because the handlers take RealmObjects.
            val postData = dataSource.getItem(position) ?: return
            val post = postData as? RealmObject
            PostViewBinder.bindPost(postData, holder, context, null)
            val realmPost = post ?: return
            holder.syncButton.setOnClickListener {
                onRealmItemClicked(realmPost, this)
            }
            holder.syncProgress.setOnClickListener {
                onRealmMenuClicked(realmPost, this)
            }
        }
    }

    /**
     * All four handlers make the same call and differ only in the type of post they accept.
     */
    private fun onModuleMenuClicked(post: MediaPost, listAdapter: PostListAdapter) {
        PostNavigator.handleSyncTap(post, listAdapter.contentSyncManager, listAdapter.context)
    }
    private fun onModuleItemClicked(post: MediaPost, listAdapter: PostListAdapter) {
        PostNavigator.handleSyncTap(post, listAdapter.contentSyncManager, listAdapter.context)
    }
    private fun onRealmMenuClicked(realmPost: RealmObject, listAdapter: PostListAdapter) {
        PostNavigator.handleSyncTap(realmPost, listAdapter.contentSyncManager, listAdapter.context)
    }
    private fun onRealmItemClicked(realmPost: RealmObject, listAdapter: PostListAdapter) {
        PostNavigator.handleSyncTap(realmPost, listAdapter.contentSyncManager, listAdapter.context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.post_item_card, parent, false)
        return ArticleViewHolder(v)
    }

    /**
     * The Boolean payload is ignored; every emission rebinds every row.
     */
    private fun onDataChanged(changed: Boolean?) {
        notifyDataSetChanged()
    }
}
