/*
 * Shows an array of MenuItem entries in a RecyclerView, inflating one menu_item row per entry.
 * MoreHeader rows are restyled as section headers, and every other row gets an icon and a title.
 * Each bind attaches a click listener that passes the tapped item to MenuNavigator, and setItems
 * swaps the array and redraws all rows.
 */
package menu

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import me.optimize.R
import me.optimize.menu.MenuItem

class MenuAdapter(private var items: Array<MenuItem>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! means a layout without menu_icon or menu_title throws as soon as the holder is
         * created.
         */
        val imageView = view.findViewById<ImageView>(R.id.menu_icon)!!
        val titleView = view.findViewById<TextView>(R.id.menu_title)!!

        // Turns the row into a section header: no icon, small blue title, no margins.
        fun styleAsHeader(context: Context) {
            imageView.visibility = View.GONE

            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.blue))
            // Converts 20dp to pixels for the current screen density. On a density of 2.0 this
            // gives 40 pixels at the top and bottom.
            val paddingPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.resources.displayMetrics).toInt()
            titleView.setPadding(0, paddingPixels, 0, paddingPixels)
            // The cast throws if the title's parent supplies layout params that have no margins.
            val layoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams;
            layoutParams.setMargins(0,0,0,0);
        }
    }

    private fun handleItemClick(item: MenuItem, adapter: MenuAdapter, view: View) {
        // The adapter's own context is passed on, so MenuNavigator can finish it when it is an
        // Activity.
        MenuNavigator.navigate(item, adapter.context)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.menu_item, viewGroup, false)

        return MenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Giving MoreHeader its own view type 1 makes RecyclerView recycle header holders only among
     * header rows. As a result, the one-way changes made by styleAsHeader never reach an ordinary
     * item row.
     */
    override fun getItemViewType(position: Int): Int {
        val currentItem = items[position]
        return when (currentItem) {
            MenuItem.MoreHeader -> 1
            else -> 0
        }
    }

    fun setItems(items: Array<MenuItem>) {
        this.items = items
        // Rebinds every row, with no per-item animation.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val currentItem: MenuItem = items[position]

        val viewHolder = viewHolder as MenuViewHolder
        when (currentItem) {
            MenuItem.MoreHeader -> {
                viewHolder.styleAsHeader(context)
                viewHolder.titleView.text = context.getString(currentItem.getTitle())
            }
            else -> {
                viewHolder.imageView.setImageResource(currentItem.getIcon())
                viewHolder.titleView.text = context.getString(currentItem.getTitle())
            }
        }

        // A new listener is set on every bind and replaces the one from the row's previous item. A
        // recycled row therefore always navigates to the item it currently shows.
        viewHolder.itemView.setOnClickListener { view: View -> handleItemClick(currentItem, this, view) }
    }
}
