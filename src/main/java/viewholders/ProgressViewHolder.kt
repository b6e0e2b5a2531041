/*
 * Holds a row whose only bound child is a progress bar.
 */
package viewholders

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import me.optimize.R

class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
  val progressBar: ProgressBar = view.findViewById(R.id.progress)
}
