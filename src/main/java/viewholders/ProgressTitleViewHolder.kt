/*
 * Holds the progress bar and the title and subtitle text views of a row, looked up once when the
 * holder is created.
 */
package viewholders

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.optimize.R

class ProgressTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
  val progressBar: ProgressBar = view.findViewById(R.id.progress)
  val subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)
  val titleTextView: TextView = view.findViewById(R.id.titleTextView)
}
