/*
 * Shows the posts of one stored MixedFeed in a RecyclerView, one card per post. The feed is chosen
 * by using the feed type's raw value as its id. The adapter opens its own Realm, queries the
 * matching feeds at construction and listens to them, redrawing the whole list on any change.
 * Detaching from the list removes the listener and closes that Realm. Each bind gets the post by
 * position, picks a binder by the post's model class and sends sync-button taps to PostNavigator.
 */
package app.feed2

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.sync.PostNavigator
import app.sync.SyncManager
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmResults
import me.optimize.R
import me.optimize.data.model.FeedType
import me.optimize.data.model.Interview
import me.optimize.data.model.MasterClass
import me.optimize.data.model.MediaPost
import me.optimize.data.model.Note
import me.optimize.data.model.PlusOne
import me.optimize.feed.model.MixedFeed
import viewholders.ArticleViewHolder

class MixedFeedAdapter2(
    private val type: FeedType,
    val contentSyncManager: SyncManager,
    val context: Context,
    private val adapterType: FeedHeaderMode
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    RealmChangeListener<RealmResults<MixedFeed>> {
    private val realm = Realm.getDefaultInstance()
    private val feeds: RealmResults<MixedFeed>

    /**
     * Only the first match is used; an empty result gives null, so the list shows no rows.
     */
    val feed: MixedFeed?
        get() = if (feeds.isEmpty()) null else feeds.first()

    /**
     * Counts the feed's posts, or 0 when there is no feed or no post list.
     */
    override fun getItemCount(): Int = feed?.posts?.size ?: 0

    /**
     * There is a single view type, so every row uses the post_item_card layout.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ArticleViewHolder
        val post = feed?.getItem(position)
        // A null post binds a loading state and gets no tap listener.
        if (post == null) {
            PostViewBinder.bindLoading(holder, context)
            return
        }

        // Any mode but NO_HEADERS shows the header; PLUS_ONE also overwrites it below for Note and
        // MasterClass posts.
        if (adapterType != FeedHeaderMode.NO_HEADERS) {
            holder.showHeader()
        }

        // A post of none of these five classes has no content bound here, but still gets the sync
        // listener below.
        when (post) {
            is PlusOne -> PostViewBinder.bindPlusOne(post, holder, context)
            is Note -> {
                PostViewBinder.bindNote(post, holder, context, null)
                // This runs after bindNote, so this caption is the last text written to the header
                // in this bind.
                if (adapterType == FeedHeaderMode.PLUS_ONE) {
                    holder.header.text = "+1 INSPIRED BY Note"
                }
            }
            is MasterClass -> {
                PostViewBinder.bindMasterClass(post, holder, context)
                if (adapterType == FeedHeaderMode.PLUS_ONE) {
                    holder.header.text = "FEATURED OPTIMAL LIVING 101 CLASS"
                }
            }
            is Interview -> PostViewBinder.bindInterview(post, holder, context)
            is MediaPost -> PostViewBinder.bindModuleSession(post, holder, context)
        }

        // The listener is replaced on every bind, so a recycled holder acts on the post it now
        // shows.
        holder.syncButton.setOnClickListener {
            onPostClicked(post, this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.post_item_card, parent, false)
        return ArticleViewHolder(v)
    }

    init {
        // Cancelling discards any uncommitted writes pending on this thread's Realm before the
        // query runs.
        if (realm.isInTransaction) {
            realm.cancelTransaction()
        }

        // Create the initial results from the database.
        feeds = realm.where(MixedFeed::class.java)
            .equalTo("id", type.rawValue)
            .findAll()

        // Register this adapter as a listener to changes
        // in the data source
        feeds.addChangeListener(this)

    }

    /**
     * The change data is ignored; any change rebinds every row.
     */
    override fun onChange(data: RealmResults<MixedFeed>?) {
        notifyDataSetChanged()
    }

    /**
     * Detached when the list takes another adapter or none: stops listening and closes the Realm
     * opened for the results.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        feeds.removeChangeListener(this)
        realm.close()
    }

    /**
     * The adapter is passed only so its sync manager and context can be read.
     */
    private fun onPostClicked(post: RealmObject, adapter: MixedFeedAdapter2) {
        PostNavigator.handleSyncTap(post, adapter.contentSyncManager, adapter.context)
    }
}
