/*
 * Keeps the Realm MyList rows and each list's last sync date for the sync code. resetItems mirrors
 * a received list: it deactivates older active rows, then reactivates or creates one row per item
 * with descending timestamps. getChangedItems returns rows modified since a date as SafeMyList
 * copies. touchItem moves a row's modifiedDate to now, so the next changed-items query includes
 * it. Every write runs in executeTransaction on the Realm given at construction.
 */
package app.mylist

import app.account.PreferencesStore
import io.realm.Realm
import io.realm.RealmResults
import me.optimize.data.model.Lists
import me.optimize.data.model.MyList
import me.optimize.data.model.SafeMyList
import java.util.Date

class MyListRepositoryImpl(val realm: Realm = Realm.getDefaultInstance(),
                           private val sharedPreferencesProvider: PreferencesStore) : MyListRepository {

    override fun getLastSyncDate(list: MyListFilter): Date = sharedPreferencesProvider.getLastSyncDate(list)

    override fun getChangedItems(filter: MyListFilter, lastSyncDate: Date): List<SafeMyList> =
            (queryChangedSince(filter, lastSyncDate) as RealmResults<MyList>).map { myList -> SafeMyList.fromMyList(myList) }

    override fun resetItems(items: List<String>, filter: MyListFilter, resetBeforeDate: Date, operationDate: Date) {
        val results = realm.where(MyList::class.java)
                .equalTo("isActive", true)
                .equalTo("listHandle", filter.handle)
                .lessThan("modifiedDate", resetBeforeDate)
                .findAll()

        // The candidate rows are queried before the transaction and deactivated inside it,
        // alongside the new items.
        realm.executeTransaction { replaceListItems(filter, items, results, operationDate, it) }
    }

    private fun replaceListItems(filter: MyListFilter, items: List<String>, results: RealmResults<MyList>, operationDate: Date, realm: Realm) {
        val handle = filter.handle

        // The Lists row is looked up by its primary key, the handle, and created if absent.
        val listsModel = realm.where(Lists::class.java)
                .equalTo(
                        realm.schema.get(Lists::class.java.simpleName)!!.primaryKey,
                        handle
                ).findFirst()
                ?: realm.createObject(Lists::class.java, handle)

        // The stored posts are replaced wholesale by the received ids, in their given order.
        listsModel.posts.deleteAllFromRealm()
        listsModel.posts.addAll(items)

        // Every active row last changed before resetBeforeDate starts out inactive; the loop below
        // reactivates those still listed. Rows changed at or after that date are left alone.
        results.forEach { it.isActive = false }

        items.forEachIndexed { index, postId ->

            // Earlier items get later dates, so sorting by modifiedDate keeps the given order
            val currentItemDate = Date(operationDate.time - index)
            // With operationDate at 10000 ms and items a, b, c, the dates are 10000, 9999 and 9998
            // ms.
            val myListCompositeId = MyList.compositeId(postId, filter)

            val existingResult = realm.where(MyList::class.java)
                    .equalTo(
                            realm.schema.get(MyList::class.java.simpleName)!!.primaryKey,
                            myListCompositeId
                    ).findFirst()

            if (existingResult != null) {
                // An existing row changes only if the new date is later than its own. A row
                // modified after its computed date keeps its state and date.
                if (currentItemDate.after(existingResult.modifiedDate)) {
                    existingResult.isActive = true
                    existingResult.modifiedDate = currentItemDate
                }
            } else {
                realm.createObject(
                        MyList::class.java,
                        MyList.compositeId(
                                postId,
                                filter
                        )
                ).apply {
                    this.postId = postId
                    this.listHandle = filter.handle
                    this.isActive = true
                    this.modifiedDate = currentItemDate
                }
            }
        }
    }

    override fun saveLastSyncDate(list: MyListFilter, date: Date) {
        sharedPreferencesProvider.setLastSyncDate(list, date)
    }

    override fun touchItem(myList: SafeMyList) {
        // Looks the row up by the composite id of postId and listHandle; if no row matches,
        // nothing is written.
        realm.where(MyList::class.java)
                .equalTo(
                        realm.schema.get(MyList::class.java.simpleName)!!.primaryKey,
                        MyList.compositeId(myList.postId, myList.listHandle)
                )
                .findFirst()?.let { result ->
                    realm.executeTransaction {
                        touchModifiedDate(result, it)
                    }
                }
    }

    private fun touchModifiedDate(result: MyList, realm: Realm) {
        result.modifiedDate = Date()
    }

    private fun clearMyLists() {
        // Deletes the MyList rows of all lists; called only inside clearAll's transaction.
        realm.delete(MyList::class.java)
    }

    override fun clearAll() {
        realm.executeTransaction { clearMyLists() }
    }

    /**
     * greaterThanOrEqualTo includes rows stamped exactly at the sync date. The frozen copy can be
     * read without the live Realm updating it.
     */
    fun queryChangedSince(filter: MyListFilter, lastSyncDate: Date): Any {
        return realm.where(MyList::class.java)
                .equalTo("listHandle", filter.handle)
                .greaterThanOrEqualTo("modifiedDate", lastSyncDate)
                .findAll()
                .freeze()
    }
}
