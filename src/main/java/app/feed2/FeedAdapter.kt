/*
 * Shows the posts of one PostType, binding each post with the PostViewBinder call for that type
 * and sending sync taps to PostNavigator. The secondary constructor opens the default Realm, reads
 * the stored feed object for PlusOne, MasterClass, Note or Interview, and passes both the posts
 * and the Realm to the primary constructor. From then on the adapter owns that Realm and closes it
 * on detach. While showProgress is true, a progress row is appended after the posts, and
 * getItemCount, getItemViewType and getItemId all treat position feed.size as that row.
 * Module-session types are bound from a collection handed to the primary constructor, since
 * feedPosts rejects them.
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
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmRecyclerViewAdapter
import me.optimize.R
import me.optimize.data.model.Interview
import me.optimize.data.model.MasterClass
import me.optimize.data.model.MediaItem2
import me.optimize.data.model.MediaPost
import me.optimize.data.model.Note
import me.optimize.data.model.PlusOne
import me.optimize.data.model.PostType
import me.optimize.feed.model.InterviewFeed
import me.optimize.feed.model.MasterClassFeed
import me.optimize.feed.model.NoteFeed
import me.optimize.feed.model.PlusOneFeed
import viewholders.ArticleViewHolder
import viewholders.PlainViewHolder
import viewholders.ProgressViewHolder

class FeedAdapter(
    private val feed: OrderedRealmCollection<RealmObject>,
    private val realm: Realm,
    val context: Context,
    private val type: PostType,
    val contentSyncManager: SyncManager
) : RealmRecyclerViewAdapter<RealmObject, RecyclerView.ViewHolder>(feed, true) {

    /**
     * Builds the list from the stored feed object for the type; the default Realm opened here
     * stays with the adapter until it is detached.
     */
    constructor(
        context: Context,
        type: PostType,
        contentSyncManager: SyncManager,
        realm: Realm = Realm.getDefaultInstance()
    ) : this(
        feedPosts(type, realm),
        realm,
        context,
        type,
        contentSyncManager
    )

    /**
     * The helper sits in the companion because arguments to a this(...) delegation cannot call
     * instance members.
     */
    companion object {

        // Only the first stored feed object of the type is read. When none exists, the posts of a
        // newly constructed feed object are used instead. The cast to RealmList<RealmObject> is
        // unchecked.
        private fun feedPosts(type: PostType, realm: Realm): RealmList<RealmObject> {
            when (type) {
                PostType.PlusOne -> {
                    val feed = realm
                        .where(PlusOneFeed::class.java)
                        .findFirst()
                    return (feed?.posts ?: PlusOneFeed().posts) as RealmList<RealmObject>
                }
                PostType.MasterClass -> {
                    val feed = realm
                        .where(MasterClassFeed::class.java)
                        .findFirst()
                    return (feed?.posts ?: MasterClassFeed().posts) as RealmList<RealmObject>
                }
                PostType.Note -> {
                    val feed = realm
                        .where(NoteFeed::class.java)
                        .findFirst()
                    return (feed?.posts ?: NoteFeed().posts) as RealmList<RealmObject>

                }
                PostType.Interview -> {
                    val feed = realm
                        .where(InterviewFeed::class.java)
                        .findFirst()
                    return (feed?.posts ?: InterviewFeed().posts) as RealmList<RealmObject>
                }
                else -> throw IllegalArgumentException("Attempting to use sync for feeds")
            }
        }
    }

    /**
     * The setter calls notifyDataSetChanged so that the row count and the type of the last row
     * change together.
     */
    var showProgress: Boolean = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Detached when the list takes another adapter or none; the Realm the adapter was given is
     * closed with it.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        realm.close()
    }

    /**
     * Example: 20 posts with showProgress true give 21 rows, and index 20 is the progress row.
     * With showProgress false they give 20 rows. An empty feed gives 0 rows in both cases, so a
     * spinner never shows on its own.
     */
    override fun getItemCount(): Int {
        val count = super.getItemCount()
        return when {
            count == 0 -> 0
            showProgress -> count + 1
            else -> count
        }
    }

    override fun getItemId(position: Int): Long {
        // The progress row gets -1. Rows that are not a MediaItem2, or have no id, get 0.
        if (position == feed.size) return -1L
        val item = getItem(position) as? MediaItem2
        return item?.id?.toLong() ?: 0L
    }

    override fun getItemViewType(position: Int): Int {
        // When showProgress is false, the count equals feed.size, so every reachable position is a
        // post card.
        return if (position == feed.size && showProgress) 0 else 1
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ProgressViewHolder) {
            // The progress row exists only while showProgress is true, so the bar is indeterminate
            // whenever it is bound.
            viewHolder.progressBar.isIndeterminate = showProgress
            return
        }

        if (viewHolder is PlainViewHolder) {
            return
        }

        val holder = viewHolder as ArticleViewHolder
        // Module-session types are checked before the named types, so they take the module binding
        // even if the type would also match one of the named branches.
        val isModuleSession = type.isModuleSession()

        when {
            isModuleSession -> {
                // In each branch, an item of another class returns early and leaves the holder as
                // it is.
                val post = getItem(position) as? MediaPost ?: return
                PostViewBinder.bindModuleSession(post, holder, context)
                // The sync button and the progress view both handle a sync tap on the same post.
                holder.syncButton.setOnClickListener { onModulePostSyncButtonClick(post) }
                holder.syncProgress.setOnClickListener { onModulePostSyncProgressClick(post) }
            }
            type == PostType.PlusOne -> {
                val post = getItem(position) as? PlusOne ?: return
                PostViewBinder.bindPlusOne(post, holder, context)
                holder.syncButton.setOnClickListener { onPlusOneSyncButtonClick(post) }
                holder.syncProgress.setOnClickListener { onPlusOneSyncProgressClick(post) }
            }
            type == PostType.MasterClass -> {
                val post = getItem(position) as? MasterClass ?: return
                PostViewBinder.bindMasterClass(post, holder, context)
                holder.syncButton.setOnClickListener { onMasterClassSyncButtonClick(post) }
                holder.syncProgress.setOnClickListener { onMasterClassSyncProgressClick(post) }
            }
            type == PostType.Note -> {
                val post = getItem(position) as? Note ?: return
                PostViewBinder.bindNote(post, holder, context, null)
                holder.syncButton.setOnClickListener { onNoteSyncButtonClick(post) }
                holder.syncProgress.setOnClickListener { onNoteSyncProgressClick(post) }
            }
            type == PostType.Interview -> {
                val post = getItem(position) as? Interview ?: return
                PostViewBinder.bindInterview(post, holder, context)
                holder.syncButton.setOnClickListener { onInterviewSyncButtonClick(post) }
                holder.syncProgress.setOnClickListener { onInterviewSyncProgressClick(post) }
            }
            else -> throw IllegalArgumentException("Type not implemented: $type")
        }
    }

    /**
     * All ten handlers make the same handleSyncTap call; they differ only in the post type they
     * accept.
     */
    private fun onModulePostSyncButtonClick(post: MediaPost) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onModulePostSyncProgressClick(post: MediaPost) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onPlusOneSyncButtonClick(post: PlusOne) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onPlusOneSyncProgressClick(post: PlusOne) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onMasterClassSyncButtonClick(post: MasterClass) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onMasterClassSyncProgressClick(post: MasterClass) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onNoteSyncButtonClick(post: Note) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onNoteSyncProgressClick(post: Note) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onInterviewSyncButtonClick(post: Interview) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    private fun onInterviewSyncProgressClick(post: Interview) {
        PostNavigator.handleSyncTap(post, contentSyncManager, context)
    }

    /**
     * View type 0 builds the progress row, 1 the post card and 2 the plain card. Any other value
     * throws.
     */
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
            2 -> {
                val view = inflater.inflate(R.layout.corporate_card, viewGroup, false)
                PlainViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }
}
