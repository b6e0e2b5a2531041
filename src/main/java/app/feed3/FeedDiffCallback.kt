/*
 * Compares two feed snapshots for DiffUtil: rows are the same item only when both are MediaItem2
 * with equal id, and their contents match when the two objects are equal by equals.
 */
package app.feed3

import androidx.recyclerview.widget.DiffUtil
import io.realm.RealmModel
import me.optimize.data.model.MediaItem2

internal class FeedDiffCallback(
    private val oldFeed: List<out RealmModel>,
    private val newFeed: List<out RealmModel>
) : DiffUtil.Callback() {


    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldFeed[oldItemPosition] == newFeed[newItemPosition]


    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldFeed[oldItemPosition]
        val new = newFeed[newItemPosition]

        if (old is MediaItem2 && new is MediaItem2) {
            return old.id == new.id
        }
        // A pair where either row is not a MediaItem2 counts as different items, so such rows are
        // removed and inserted again rather than updated.
        return false
    }

    override fun getNewListSize() = newFeed.size

    override fun getOldListSize() = oldFeed.size
}
