/*
 * Lists the posts of the single MixedFeed record stored in the default Realm under the search
 * feed's id, plus one footer row while the RemotePrefetchable reports more content. The adapter
 * opens its own Realm, queries the results in init and listens to them, and any change redraws the
 * whole list. The footer row shows a spinner, or the last error's description once the prefetcher
 * reports one. The listener and the Realm are released when the adapter is detached from its
 * RecyclerView.
 */
package app.feed2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import me.optimize.R
import me.optimize.data.model.FeedType
import me.optimize.data.model.MasterClass
import me.optimize.data.model.MediaPost
import me.optimize.data.model.Note
import me.optimize.data.model.PlusOne
import me.optimize.feed.model.MixedFeed
import api.getErrorDescription
import viewholders.ArticleViewHolder
import viewholders.ProgressTitleViewHolder

class MixedFeedAdapter(private val context: Context,
                       private val remoteContentPrefetchable: RemotePrefetchable)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RealmChangeListener<RealmResults<MixedFeed>>
{
    /**
     * Only the first matching record is used; with no record the list has no posts.
     */
    private val currentFeed: MixedFeed?
        get() = if (results.isEmpty()) null else results.first()

    private var results: RealmResults<MixedFeed>

    private val postCount: Int
        get() = currentFeed?.posts?.size ?: 0

    private val db = Realm.getDefaultInstance()

    init {
        // An open transaction on this thread's Realm is cancelled first, discarding its
        // uncommitted writes.
        if (db.isInTransaction)
            db.cancelTransaction()

        results = db.where(MixedFeed::class.java)
                .equalTo("id", FeedType.search.rawValue)
                .findAll()

        results.addChangeListener(this)
    }

    fun refreshFooter()
    {
        // The footer is the last row, so changing it redraws only the spinner or error.
        notifyItemChanged(itemCount - 1)
    }

    override fun onChange(changedResults: RealmResults<MixedFeed>)
    {
        notifyDataSetChanged()
    }

    /**
     * Detached when the list takes another adapter or none: stops listening and closes the Realm
     * opened for the results.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView)
    {
        results.removeChangeListener(this)
        db.close()
    }


    /**
     * Example: 5 posts with more to come give 6 rows, positions 0 to 4 of type 0 and position 5 of
     * type 1, the footer.
     */
    override fun getItemCount(): Int
    {
        val total = postCount
        return if (remoteContentPrefetchable.hasMore()) total + 1 else total
    }

    override fun getItemViewType(position: Int): Int = if (position >= postCount) 1 else 0

    fun refreshRealm()
    {
        // Brings the feed's Realm up to its latest version, which can lead to onChange.
        currentFeed?.realm?.refresh()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        if (holder is ProgressTitleViewHolder) {
            val error = remoteContentPrefetchable.getError()
            if (error != null) {
                holder.progressBar.isIndeterminate = false
                holder.progressBar.visibility = View.GONE
                holder.titleTextView.visibility = View.VISIBLE
                holder.subtitleTextView.visibility = View.VISIBLE
                val message = error.getErrorDescription()
                holder.subtitleTextView.text = message
            } else {
                holder.progressBar.isIndeterminate = true
                holder.progressBar.visibility = View.VISIBLE
                holder.titleTextView.visibility = View.GONE
                holder.subtitleTextView.visibility = View.GONE
            }
            return
        }
        val articleHolder = holder as ArticleViewHolder
        val post = currentFeed?.getItem(position)
        // A post row without data is drawn as a loading placeholder.
        if (post == null) {
            PostViewBinder.bindLoading(articleHolder, context)
            return
        }

        articleHolder.showHeader()
        // Post kinds other than these four get only the header shown, leaving the rest of the
        // holder as it was last bound.
        when (post) {
            is PlusOne -> PostViewBinder.bindPlusOne(post, articleHolder, context)
            is Note -> PostViewBinder.bindNote(post, articleHolder, context, null)
            is MasterClass -> PostViewBinder.bindMasterClass(post, articleHolder, context)
            is MediaPost -> PostViewBinder.bindModuleSession(post, articleHolder, context)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val inflater = LayoutInflater.from(context)

        // View types match getItemViewType: 0 for post cards, 1 for the footer.
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.post_item_card, parent, false)
                ArticleViewHolder(view)
            }
            1 -> {
                val view = inflater.inflate(R.layout.load_content_item, parent, false)
                ProgressTitleViewHolder(view = view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }
}
