/*
 * Keeps the Complete, Save and Favorite lists in step between local storage and the server. A sync
 * for one list fetches the server's item ids and drops local changes the server already reflects.
 * It then sends the rest one at a time, fetches the list content, rewrites local items in server
 * order and saves a new sync date. Each list has its own disposable field, which is non-null while
 * its sync runs and blocks a second start until doFinally clears it. Other code learns of results
 * only through MyListSyncStart, MyListSyncSuccess and MyListSyncFailure events. initialize must
 * run before sharedInstance is read, or the lateinit access throws.
 */
package app.mylist

import app.account.FeedRepository
import app.content.payload.ContentReference
import api.payload.MyListAddItemPayload
import api.getErrorDescription
import eventbus.EventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.Logger
import me.optimize.data.model.SafeMyList
import java.util.ArrayList
import java.util.Date

class MyListSyncManager(val storage: MyListRepository, val dataProvider: FeedRepository) {
    companion object {
        lateinit var sharedInstance: MyListSyncManager

        fun initialize(storage: MyListRepository, dataProvider: FeedRepository) {
            sharedInstance = MyListSyncManager(storage, dataProvider)
        }
    }

    private var favoriteDisposable : Disposable? = null
    private var completeDisposable : Disposable? = null
    private var saveDisposable : Disposable? = null

    /**
     * Stamps every list with the current time, which becomes the date each next sync passes to
     * getChangedItems and resetItems.
     */
    fun resetSyncDates() {
        val filters = MyListFilter.values()

        for (filter in filters) {
            storage.saveLastSyncDate(filter, Date())
        }
    }

    /**
     * Each list starts on its own, so up to three syncs can run at once. A list that is already
     * syncing is skipped.
     */
    fun syncAll() {
        val filters = MyListFilter.values()

        for (filter in filters) {
            syncMyList(filter)
        }
    }

    /**
     * An active change adds the post to the server list, and an inactive one deletes it.
     * Downstream code treats the response as the server's latest list.
     */
    private fun syncLocalChange(change: SafeMyList): Observable<ContentReference> =
        if (change.isActive) dataProvider.apiv3.updateList(change.listHandle, MyListAddItemPayload(change.postId))
        else dataProvider.apiv3.deleteListItem(change.listHandle, change.postId)

    /**
     * Gives one stream per change, in list order. A change that fails is passed to
     * storage.touchItem for a later attempt.
     */
    private fun syncLocalChanges(list: List<SafeMyList>, payload : ContentReference) : Observable<ContentReference> {
        // concat subscribes to these one after another, so each request waits for the one before
        // it. A failed request is logged and passed to touchItem on the main thread. It is then
        // replaced by the initial payload, so the remaining changes still go out and the error
        // never reaches the subscriber.
        val output = ArrayList<Observable<ContentReference>>(list.size)

        for (change in list) {
            val observable = syncLocalChange(change)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError({ error ->
                    Logger.debug("⛑ FAILED ${change} but modified to be handled another time")
                    storage.touchItem(change)
                })
                .observeOn(Schedulers.io())
                .onErrorReturnItem(payload)

            output.add(observable)
        }

        return Observable.concat(output)
    }

    /**
     * A non-null disposable means a sync for that list has started and not yet ended.
     */
    fun isSyncRunning(myListFilter: MyListFilter): Boolean {
        return when(myListFilter) {
            MyListFilter.Complete -> completeDisposable != null
            MyListFilter.Save -> saveDisposable != null
            MyListFilter.Favorite -> favoriteDisposable != null
        }
    }

    private fun startSync(filter: MyListFilter) {
        // Prevents two calls to sync the same list from happening.
        when(filter) {
            MyListFilter.Complete -> {
                if (completeDisposable != null) return
            }
            MyListFilter.Save -> {
                if (saveDisposable != null) return
            }
            MyListFilter.Favorite -> {
                if (favoriteDisposable != null) return
            }
        }

        // This is read before the fetch. It selects the local changes to send and is also the
        // lower bound given to resetItems.
        val localLastSyncDate = storage.getLastSyncDate(filter)

        val disposable = fetchMyListPayload(filter)
            .observeOn(AndroidSchedulers.mainThread())
            .map({ payload ->
                Logger.debug("WEB STATE for ${filter.handle} ${payload.itemIds.size} ${payload.itemIds}")

                // The candidates to send are what getChangedItems returns for this list and the
                // date read before the fetch.
                val output = storage.getChangedItems(filter, localLastSyncDate).toMutableList()
                val startSyncDate = Date()

                Logger.debug("START SYNC DATE for ${filter.handle} ${startSyncDate}")

                // An add the server already holds is dropped, and removals are kept at this step.
                // Only the first matching change for each server id is checked. For example, with
                // server ids [A, B] and local changes add A, remove B and remove C, add A is
                // dropped.
                for (postId in payload.itemIds) {
                    var index = output.indexOfFirst { it.postId == postId }
                    if (index >= 0) {
                        val item = output[index]
                        if (item.isActive) {
                            Logger.debug("${filter.handle} Discarding local change item '$item' because it already exist in the server.")

                            output.removeAt(index)
                        }
                    }
                }

                // Filter the localChanges by the items
                val changesToSend = ArrayList<SafeMyList>()
                // A removal of an item the server lacks is also dropped, leaving adds of new items
                // and removals of server items. In the example, remove C is dropped and only
                // remove B is sent.
                for (change in output) {
                    if (change.isNotActive && !payload.itemIds.contains(change.postId)) {
                        Logger.debug("${filter.handle} Discarding local change item '$change' because it does not exist in the server.")
                    } else {
                        changesToSend.add(change)
                    }
                }

                Triple(payload, changesToSend, startSyncDate)
            })

            // Sync local changes against the server
            .observeOn(Schedulers.io())
            .flatMap({ triple ->
                val (initialMyListPayload, output, startSyncDate) = triple

                // With nothing to send, the payload from the first fetch is taken as the latest
                // list.
                if (output.isEmpty()) {
                    Logger.debug("NO LOCAL CHANGES for ${filter.handle}")
                    Observable.just(Pair(initialMyListPayload, startSyncDate))
                }
                else {
                    Logger.debug("LOCAL CHANGES for ${filter.handle} ${output}")

                    // With one response per change, skip keeps only the last one, the list after
                    // every change; for example, three changes skip two. If that last change
                    // failed, the initial payload is used instead.
                    syncLocalChanges(output, initialMyListPayload)
                        .skip(output.size - 1.toLong())
                        .concatMap({ updatedPayload ->
                            Logger.debug("LIST OF PAYLOADS for ${filter.handle} ${updatedPayload.itemIds}")
                            Observable.just(Pair(updatedPayload, startSyncDate))
                        })
                }
            })

            // Load server content
            .flatMap({ tuple ->
                val (latestMyListPayload, startSyncDate) = tuple

                Logger.debug("FETCH CONTENT for ${filter.handle} ${latestMyListPayload.itemIds.size}")
                // The page size is the number of server ids, or 20 when the server list is empty.
                // The fetched content is not passed on; each emission of the fetch forwards the
                // same payload and date.
                val size = if (latestMyListPayload.itemIds.isNotEmpty()) latestMyListPayload.itemIds.size else 20
                dataProvider.fetchFilteredList(filter,1,size)
                    .concatMap({
                        Observable.just(Pair(latestMyListPayload, startSyncDate))
                    })

            })

            // Index content ID locally
            .observeOn(AndroidSchedulers.mainThread())
            .map({ pair ->
                val (latestMyListPayload, startSyncDate) = pair

                Logger.debug("STORE ORDER for ${filter.handle} ${latestMyListPayload.itemIds}")

                // One millisecond before the sync started
                val operationDate = Date(startSyncDate.time - 1)
                storage.resetItems(
                    latestMyListPayload.itemIds,
                    filter,
                    localLastSyncDate,
                    operationDate
                )
                // This start date, taken after the change list was built, is what the next sync
                // reads as localLastSyncDate.
                storage.saveLastSyncDate(filter, startSyncDate)

                startSyncDate
            })
            .doFinally({
                when(filter) {
                    MyListFilter.Complete -> completeDisposable = null
                    MyListFilter.Save -> saveDisposable = null
                    MyListFilter.Favorite -> favoriteDisposable = null
                }
            })
            .subscribeOn(Schedulers.io())
            .subscribe({ startSyncDate ->
                Logger.debug("SYNC FINISHED for ${filter.handle}, $startSyncDate")
                EventBus.post(
                    MyListSyncSuccess(
                        filter
                    )
                )
            }, { error ->
                Logger.error("MyList sync failed ${error.getErrorDescription()}")
                // Failures of single change requests do not arrive here, since a payload replaced
                // them. Errors from fetching the list or its content, or from storage, do.
                EventBus.post(
                    MyListSyncFailure(
                        filter,
                        error
                    )
                )
            }, {
                Logger.debug("SYNC COMPLETED for ${filter.handle}")
            })

        // Storing the disposable marks the list as syncing for isSyncRunning and for the guard at
        // the top of startSync.
        when(filter) {
            MyListFilter.Complete -> {
                completeDisposable = disposable
            }
            MyListFilter.Save -> {
                saveDisposable = disposable
            }
            MyListFilter.Favorite -> {
                favoriteDisposable = disposable
            }
        }

        // Posted only when a sync actually starts. Both early returns skip it. Like the result
        // events, it reaches the screens on the main thread, also when a login started the sync
        // on a worker thread.
        AndroidSchedulers.mainThread().scheduleDirect { EventBus.post(MyListSyncStart(filter)) }
        Logger.debug("STARTING for ${filter.handle}")
    }

    /**
     * Reads the server's current item ids for the list by its handle.
     */
    private fun fetchMyListPayload(filter: MyListFilter): Observable<ContentReference> = dataProvider.apiv3.getList(filter.handle)

    /**
     * Public entry point; startSync repeats this check itself.
     */
    fun syncMyList(myListFilter: MyListFilter) {
        if (isSyncRunning(myListFilter)) return

        startSync(myListFilter)
    }

    /**
     * Clears every stored list item, then stamps all three lists as synced now.
     */
    fun reset() {
        storage.clearAll()
        resetSyncDates()
    }
}
