/*
 * Shows a Realm-backed list of saved items in a RecyclerView, one card per MyList row, with an
 * optional progress footer when showProgress is true. For each row, onBindViewHolder follows the
 * row's related object and hands its three list buttons to MyListButtonBinder. It then fills the
 * title, the subtitle and a rounded thumbnail whose box size depends on the object's type. Taps
 * open the post through PostViewBinder. View type 1 marks the footer and 0 marks a card, so
 * getItemViewType and onCreateViewHolder must agree on these numbers.
 */
package app.mylist

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import me.optimize.R
import me.optimize.data.model.MasterClass
import me.optimize.data.model.MyList
import me.optimize.data.model.Note
import me.optimize.data.model.PlusOne
import me.optimize.data.model.MediaItem2
import me.optimize.data.model.MediaPost
import app.feed2.PostViewBinder
import java.text.SimpleDateFormat
import viewholders.ProgressViewHolder

/**
 * autoUpdate is true, so the base adapter reacts to changes in posts on its own. posts is also
 * kept here to find the footer slot at posts.size.
 */
class MyListAdapter(private val posts: RealmResults<MyList>, filter: MyListFilter, val context: Context, private val viewModel : MyListItemsViewModel) :
    RealmRecyclerViewAdapter<MyList, RecyclerView.ViewHolder>(posts, true) {

    private val realm = Realm.getDefaultInstance()

    private var showProgress = false

    /**
     * When showProgress is true, one footer row follows the last result. For example, 5 results
     * give a count of 6.
     */
    override fun getItemCount(): Int {
        var itemCount = super.getItemCount()
        if (showProgress) {
            itemCount += 1
        }
        return itemCount
    }

    /**
     * The footer slot at posts.size gets -1. A row whose item or postId is null gets 0.
     */
    override fun getItemId(position: Int): Long {
        if (position == posts.size) {
            return -1L
        }
        return getItem(position)?.postId?.toLong() ?: 0
    }

    /**
     * The slot just past the results is the footer, and only while showProgress is true.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == posts.size && showProgress) {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The footer spins only while showProgress is true.
        if (viewHolder is ProgressViewHolder) {
            val progressBar = viewHolder.progressBar
            progressBar.isIndeterminate = showProgress
            return
        }

        val holder = viewHolder as MyListItemViewHolder
        // A missing row, or a row with no related object, leaves the holder as it is.
        val item = getItem(position) ?: return

        val myListItem = item.relatedObject() ?: return

        holder.itemView.setOnClickListener {
            onItemClick(myListItem, this, it)
        }

        // Every related object must be a MediaItem2, or this cast throws ClassCastException.
        MyListButtonBinder.bind(
            myListItem as MediaItem2,
            context,
            viewModel,
            holder.favoriteButton,
            holder.completeButton,
            holder.saveButton,
            holder.progressBar)

        // Each type fills title and subtitle from its own fields and picks a thumbnail box.
        // PlusOne, MasterClass and a MediaPost that is not coming soon get a wide 100 by 58 dp
        // box, and Note gets a tall 68 by 100 dp box.
        if (myListItem is PlusOne) {
            holder.title.text = myListItem.title
            holder.subtitle.text = myListItem.subtitle
            holder.subtitle.maxLines = 3
            holder.thumbnail.visibility = View.VISIBLE

            // A null URL becomes "", for which loadThumbnail clears the view.
            loadThumbnail(holder.thumbnail, myListItem.thumbnailURL ?: "")
            setThumbnailSize(holder.thumbnail, 100f, 58f, context)
        } else if (myListItem is Note) {
            holder.title.text = myListItem.title
            holder.subtitle.text = myListItem.subtitle
            holder.subtitle.maxLines = 3
            holder.thumbnail.visibility = View.VISIBLE

            loadThumbnail(holder.thumbnail, myListItem.thumbnailURLString)
            setThumbnailSize(holder.thumbnail, 68f, 100f, context)
        } else if (myListItem is MasterClass) {
            holder.title.text = myListItem.title
            holder.subtitle.text = myListItem.tagLine
            holder.subtitle.maxLines = 3
            holder.thumbnail.visibility = View.VISIBLE

            loadThumbnail(holder.thumbnail, myListItem.thumbnailURL ?: "")
            setThumbnailSize(holder.thumbnail, 100f, 58f, context)
        } else if (myListItem is MediaPost) {
            holder.title.text = myListItem.title
            holder.subtitle.maxLines = 3
            holder.thumbnail.visibility = View.VISIBLE

            loadThumbnail(holder.thumbnail, myListItem.videoThumbnailURL ?: "")
            // A coming-soon post replaces its video thumbnail with a fixed placeholder, and the
            // second Picasso load into the same view supersedes the first. Its subtitle shows the
            // session date and start time instead of a description, and no thumbnail size is set
            // in this branch.
            if (myListItem.isComingSoon) {
                loadThumbnail(
                    holder.thumbnail,
                    "https://media.example/wp-content/uploads/20191030051058/coming-soon.jpg"
                )
                // The date uses the full month name and the time a 12-hour clock, for example 9:05
                // AM. PST is appended as fixed text.
                val sourceDateFormat = SimpleDateFormat("MMMM d, yyyy");
                holder.subtitle.text = "Date: ${sourceDateFormat.format(myListItem.sessionDate)}"
                val time = SimpleDateFormat("h:mm a")
                holder.subtitle.text = "${holder.subtitle.text}\nStart Time: ${time.format(myListItem.sessionTime)} PST"
            } else {
                // A blank description falls back to the post type's single title.
                holder.subtitle.text = if (myListItem.description.isBlank()) myListItem.type.singleTitle else myListItem.description
                setThumbnailSize(holder.thumbnail, 100f, 58f, context)
            }
        }
    }

    /**
     * viewType 1 comes only from the footer case in getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        if (viewType == 1) {
            val view = inflater.inflate(R.layout.progress_item, parent, false)
            return ProgressViewHolder(view)
        }

        val view = inflater.inflate(R.layout.mylist_item_card, parent, false)
        return MyListItemViewHolder(view)
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result, so 100 by 58 dp at
     * density 2.0 gives 200 by 116 px. The layout params are changed in place, so requestLayout is
     * needed for the new size to take effect.
     */
    private fun setThumbnailSize(thumbnail: ImageView, widthDp: Float, heightDp: Float, context: Context) {
        thumbnail.layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp,
            context.resources.displayMetrics
        ).toInt()
        thumbnail.layoutParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, heightDp,
            context.resources.displayMetrics
        ).toInt()
        thumbnail.requestLayout()
    }

    /**
     * Opens the post with the adapter's context, and the post must be a MediaItem2.
     */
    private fun onItemClick(post: RealmModel, adapter: MyListAdapter, view: View) {
        val context = adapter.context

        PostViewBinder.openPost(post as MediaItem2, context)
    }

    /**
     * RoundedCornersTransformation takes a corner radius of 10 and a margin of 3, both in pixels.
     */
    private fun loadThumbnail(thumbnail: ImageView, urlString: String) {
        // Picasso throws on an empty path, so an empty URL loads null: the view is cleared and its
        // pending request cancelled.
        Picasso.get()
            .load(urlString.ifEmpty { null })
            .transform(RoundedCornersTransformation(10, 3))
            .into(thumbnail)
    }

    companion object {

    }

}
