package app.mylist

/**
 * Holds a single filter, fixed at construction.
 */
class MyListFilterHolder(
    val myListFilter: MyListFilter
)
