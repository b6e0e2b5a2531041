/*
 * Holds the views of an article list row, each looked up once when the holder is created, so
 * binding code can set them without repeated findViewById calls. The helper methods only change
 * visibility or contents, so a binder calls resetTags first to undo state left by the previous
 * item, then shows the parts the new article needs.
 */
package viewholders

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.budiyev.android.circularprogressbar.CircularProgressBar
import me.optimize.R

class ArticleViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
  val author: TextView = itemView.findViewById(R.id.author)
  val description: TextView = itemView.findViewById(R.id.description)
  val header: TextView = itemView.findViewById(R.id.list_item_header)
  val info: TextView = itemView.findViewById(R.id.info)
  val interviewee: TextView = itemView.findViewById(R.id.interviewee)
  val subtitle: TextView = itemView.findViewById(R.id.subtitle)
  val syncButton: ImageButton = itemView.findViewById(R.id.sync_button)
  val syncProgress: CircularProgressBar = itemView.findViewById(R.id.sync_progress)
  val tagOne: TextView = itemView.findViewById(R.id.tag_one)
  val tagOverflow: TextView = itemView.findViewById(R.id.tag_overflow)
  val tagTwo: TextView = itemView.findViewById(R.id.tag_two)
  val tagsContainer: LinearLayout = itemView.findViewById(R.id.tags_container)
  val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
  val title: TextView = itemView.findViewById(R.id.title)

  fun hideAuthor() {
    author.visibility = View.GONE
  }

  /**
   * Recycled holders keep the visibility from their last item, so this restores the default layout
   * before rebinding.
   */
  fun resetTags() {
    subtitle.visibility = View.VISIBLE
    info.visibility = View.GONE
    tagsContainer.visibility = View.GONE
    tagOne.visibility = View.VISIBLE
    tagTwo.visibility = View.VISIBLE
    // INVISIBLE keeps the overflow label's space in the layout while hiding it, unlike GONE.
    tagOverflow.visibility = View.INVISIBLE
    tagOverflow.text = ""
    // A transparent image clears any previous sync icon without changing the button's size.
    syncButton.setImageResource(android.R.color.transparent)
  }

  fun showHeader() {
    header.visibility = View.VISIBLE
  }
}
