/*
 * Wraps a row view that needs no child lookups beyond itemView.
 */
package viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlainViewHolder(view: View) : RecyclerView.ViewHolder(view)
