package app.feed2

import kc.a_2
import me.optimize.data.model.Announcement
import me.optimize.data.model.PostType
import pb.k_2

class AnnouncementsDataSource : FeedDataSource {

    var items: List<Announcement>? = null
        set(value) {
            // Stored before dataChanged.e(true) runs, so anything reading items during that call
            // already sees the new list.
            field = value
            dataChanged.e(true)
        }
    private val dataChanged: a_2<Boolean> = a_2.f0()

    override fun getPostType(): PostType = PostType.Announcement

    override fun observeChanged(): k_2<Boolean> = dataChanged

    override fun getItemCount(): Int = items?.size ?: 0

    override fun getItem(position: Int): Any? {
        // With no list yet, every position gives null instead of an exception.
        val items = this.items ?: return null
        if (position >= items.size) {
            throw IllegalArgumentException("$TAG: feed has no item for position $position")
        }

        return items[position]
    }

    companion object {
        private const val TAG = "AnnouncementsDataSource"
    }
}
