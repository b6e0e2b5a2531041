package app.mylist

/**
 * Posted when a sync for myListFilter starts.
 */
class MyListSyncStart(
    val myListFilter: MyListFilter
)
