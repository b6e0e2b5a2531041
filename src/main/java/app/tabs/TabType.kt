/*
 * Lists the app's tab kinds, maps a tab's resource id to its kind and tells which toolbar actions
 * each kind offers. Notifications has no id in fromId, so that lookup never returns it.
 */
package app.tabs

import me.optimize.R

/***
 * Enum class used to hold the different types of tabs
 */
enum class TabType {
    PlusOne,
    Note,
    MasterClass,
    Offline,
    Notifications,
    Join,
    Coach,
    MyList,
    Featured;

    /**
     * The when covers every constant with no else branch, so adding a tab kind forces a choice of
     * actions here. For example, PlusOne gives search and ordering, Featured only search, and Join
     * an empty list.
     */
    val availableToolbarActions: List<ToolbarAction>
        get() {
            return when (this) {
                PlusOne,
                Note,
                MasterClass -> {
                    listOf(ToolbarAction.SEARCH, ToolbarAction.ORDERING)
                }
                Offline,
                Notifications,
                Coach,
                MyList,
                Featured -> {
                    listOf(ToolbarAction.SEARCH)
                }
                Join -> {
                    emptyList()
                }
            }
        }

    companion object {
        /**
         * This function takes in the resource id to check what type of tab we are in.
         */
        fun fromId(id: Int): TabType {
            // Any id not listed, such as an unrelated view id, throws IllegalArgumentException, so
            // callers must pass only these tab ids.
            return when (id) {
                R.id.tab_classes -> MasterClass
                R.id.tab_join -> Join
                R.id.tab_notes -> Note
                R.id.tab_plus_one -> PlusOne
                R.id.tab_offline -> Offline
                R.id.tab_coach -> Coach
                R.id.tab_my_list -> MyList
                R.id.tab_featured -> Featured
                else -> throw IllegalArgumentException("Type String: $id is not supported for TabType")
            }
        }
    }
}
