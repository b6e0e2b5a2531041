/*
 * Carries the list whose sync failed and the error that ended it; MyListSyncManager posts it on
 * the event bus.
 */
package app.mylist

class MyListSyncFailure(val myListFilter: MyListFilter, val error: Throwable)
