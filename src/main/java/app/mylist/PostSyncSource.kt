package app.mylist

import java.util.Date
import me.optimize.data.model.SafeMyList

interface PostSyncSource {

    fun loadItemsSince(filter: MyListFilter, modifiedDate: Date?): List<SafeMyList>
    /**
     * Despite their names, offset and limit are Date bounds, not counts or positions.
     */
    fun saveItemsInRange(itemIds: List<String>, filter: MyListFilter, offset: Date, limit: Date)
    fun saveItem(post: SafeMyList)

    fun getLastSyncDate(filter: MyListFilter): Date?
    fun syncSince(filter: MyListFilter, modifiedDate: Date?)
    fun clearSync()
}
