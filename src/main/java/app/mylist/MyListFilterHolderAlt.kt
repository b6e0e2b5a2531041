package app.mylist

/**
 * Same shape as MyListFilterHolder: holds one filter fixed at construction.
 */
class MyListFilterHolderAlt(
    val myListFilter: MyListFilter
)
