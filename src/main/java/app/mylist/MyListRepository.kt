/*
 * Declares per-filter my-list storage: items changed since a saved sync date, bulk resets,
 * touches, the sync date itself, and clearing everything.
 */
package app.mylist

import java.util.Date
import me.optimize.data.model.SafeMyList

interface MyListRepository {

    fun getChangedItems(filter: MyListFilter, lastSyncDate: Date): List<SafeMyList>
    fun resetItems(items: List<String>, filter: MyListFilter, resetBeforeDate: Date, operationDate: Date)
    fun touchItem(myList: SafeMyList)

    fun getLastSyncDate(list: MyListFilter): Date
    fun saveLastSyncDate(list: MyListFilter, date: Date)
    fun clearAll()
}
