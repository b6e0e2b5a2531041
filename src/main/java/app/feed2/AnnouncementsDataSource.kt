/*
 * Holds a settable list of announcements as a feed data source and signals every assignment
 * through a PublishSubject that observeChanged exposes. itemCount and getItem both read the
 * current list, and a null list counts as empty.
 */
package app.feed2

import io.reactivex.subjects.PublishSubject
import me.optimize.data.model.Announcement
import me.optimize.data.model.PostType
import io.reactivex.Observable

class AnnouncementsDataSource : FeedDataSource {

    var items: List<Announcement>? = null
        set(value) {
            // Stored before dataChanged.onNext(true) runs, so anything reading items during that call
            // already sees the new list.
            field = value
            dataChanged.onNext(true)
        }
    /**
     * PublishSubject replays nothing, so a subscriber learns only of assignments made after it
     * subscribed. The value sent is always true.
     */
    private val dataChanged: PublishSubject<Boolean> = PublishSubject.create()

    override fun getPostType(): PostType = PostType.Announcement

    override fun observeChanged(): Observable<Boolean> = dataChanged

    override val itemCount: Int get() = items?.size ?: 0

    override fun getItem(position: Int): Any? {
        // While items is unset or null, every position returns null instead of throwing.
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
