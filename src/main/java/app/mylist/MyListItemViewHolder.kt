/*
 * Holds the views of one list row, each found by ID once when the holder is created. Binding code
 * can then reach the thumbnail, texts, favorite, complete and save buttons and progress bar
 * without searching the layout again. Every ID must exist in the row layout, otherwise
 * construction throws.
 */
package app.mylist

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.optimize.R

class MyListItemViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
    val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
    val title: TextView = itemView.findViewById(R.id.title)
    val subtitle: TextView = itemView.findViewById(R.id.subtitle)
    val favoriteButton: ImageButton = itemView.findViewById(R.id.favorite_button)
    val completeButton: ImageButton = itemView.findViewById(R.id.complete_button)
    val saveButton: ImageButton = itemView.findViewById(R.id.save_button)
    val progressBar: ProgressBar = itemView.findViewById(R.id.progress)
}
