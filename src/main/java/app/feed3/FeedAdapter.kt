/*
 * Shows synced posts as article cards in a RecyclerView and turns sync events into row updates.
 * updateFeed swaps the whole list, doing a full refresh when the old list was empty and a DiffUtil
 * pass otherwise. onSyncProgress sends a ProgressUpdate payload to the matching row, so the
 * payload bind redraws only its download progress. The inner SwipeCallback asks for confirmation
 * before deleting a swiped post through the sync manager. Binding, progress lookup and swiping all
 * read the same feed field.
 */
package app.feed3

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.feed2.PostViewBinder
import app.sync.ContentSync
import app.sync.PostNavigator
import app.sync.SyncManager
import app.ui.dialogs.CoachDialogs
import io.realm.RealmModel
import me.optimize.R
import me.optimize.data.model.MediaItem2
import timber.log.Timber
import viewholders.ArticleViewHolder

class FeedAdapter(val contentSyncManager: SyncManager, val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replaced whole by updateFeed and never changed in place, so any list passed to the diff
     * stays a stable snapshot.
     */
    private var feed: List<out RealmModel> = listOf()
    val swipeCallback = SwipeCallback()

    fun updateFeed(newFeed: List<out RealmModel>) {
        val old = feed
        Timber.d("updating feed new: $newFeed, old: $feed")
        feed = newFeed

        Timber.d("notifying change")
        // With no previous rows a diff would only report inserts, so one full refresh is used
        // instead.
        if (old.isEmpty()) {
            notifyDataSetChanged()
            return
        }

        val callback = FeedDiffCallback(old, newFeed)
        // Runs on the calling thread with move detection on; rows are matched by MediaItem2 id in
        // FeedDiffCallback.
        DiffUtil.calculateDiff(callback, true).dispatchUpdatesTo(this)
    }

    fun onSyncProgress(progress: FeedViewState.ProgressUpdate) {
        Timber.d("updating sync progress")
        if (feed.isEmpty()) return

        Timber.d("searching for index of changed viewholder")
        // Every row is cast to MediaItem2 to read its id, so the feed must hold only MediaItem2
        // rows when progress arrives.
        val index = feed.indexOfFirst { (it as MediaItem2).id == progress.id }
        Timber.d("notifying the item changed, index: $index")

        // Passing the progress object as payload routes this change to the three-argument
        // onBindViewHolder instead of a full rebind.
        notifyItemChanged(index, progress)
    }

    override fun getItemCount() = feed.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder always inflates post_item_card into an ArticleViewHolder, so this
        // cast holds for every row.
        val articleHolder = holder as ArticleViewHolder
        val post = feed.get(position)
        PostViewBinder.bindPost(post, articleHolder, context, null)
        PostViewBinder.bindDownloadItem(post, articleHolder, context)
        articleHolder.showHeader()

        // Both the sync button and the progress view run the same sync tap handling for the post
        // captured at bind time.
        articleHolder.syncButton.setOnClickListener {
            PostNavigator.handleSyncTap(post, contentSyncManager, context)
        }
        articleHolder.syncProgress.setOnClickListener {
            PostNavigator.handleSyncTap(post, contentSyncManager, context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.post_item_card, parent, false)
        return ArticleViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        Timber.d("Binding viewholder with payload: $payloads")
        // With no payloads the base implementation calls the two-argument overload, which does the
        // full bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        Timber.d("getting the payload")
        // Only the first payload is examined, and payloads of any other type leave the row
        // unchanged.
        if (payloads.first() is FeedViewState.ProgressUpdate) {
            val articleHolder = holder as ArticleViewHolder

            val progress = payloads.first() as FeedViewState.ProgressUpdate
            Timber.d("updating the view holder with progress: $progress")
            PostViewBinder.bindDownloadProgress(
                articleHolder,
                context,
                progress.progress,
                progress.fileSize
            )
        }
    }

    /**
     * Allows swiping left or right but no dragging; a swipe opens a confirmation dialog rather
     * than removing the row directly.
     */
    inner class SwipeCallback :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ) = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Ask for confirmation before deleting the swiped post
            val position = viewHolder.bindingAdapterPosition

            // The adapter position can be -1 (no position) while the holder is being removed or
            // the adapter is changing; such swipes are dropped.
            if (position < 0 || position >= feed.size) return

            val item = feed[position]
            // Rows that are not MediaItem2 cannot be deleted, so their swipe ends here.
            val mediaItem: MediaItem2 = item as? MediaItem2 ?: return
            val title = mediaItem.title

            val onPositive =
                DialogInterface.OnClickListener { dialog, which ->
                    contentSyncManager.deletePost(item)
                    ContentSync.updateMixedFeed()
                }
            // Refreshing all rows redraws the swiped card, which the swipe animation left out of
            // place, when the user cancels.
            val onNegative = DialogInterface.OnClickListener { dialog, which ->
                notifyDataSetChanged()
            }
            val onDismiss = DialogInterface.OnDismissListener {
                notifyDataSetChanged()
            }
            val dialog = CoachDialogs.createDeleteSyncedDialog(
                context, title, onPositive, onNegative, onDismiss
            )
            dialog.show()
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Non-article holders get no flags and cannot be swiped; article holders get left and
            // right for both the idle and the swipe state, matching the constructor.
            return if (viewHolder !is ArticleViewHolder) {
                0
            } else {
                ItemTouchHelper.Callback.makeFlag(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) or
                    ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
            }
        }
    }
}
