package app.mylist

/**
 * Posted when a sync for myListFilter has finished.
 */
class MyListSyncSuccess(
    val myListFilter: MyListFilter
)
