/*
 * Keeps the selected pager page in a SavedStateHandle so the selection survives configuration
 * changes and process recreation.
 */
package app.mylist

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class MyListViewModel(private val state: SavedStateHandle) : ViewModel() {

    /**
     * Returns 0 until saveCurrentItem has stored a value.
     */
    fun getCurrentItem(): Int = state.get<Int>(CURRENT_ITEM_SAVED_STATE_KEY) ?: 0

    /** @param currentItem Index of last selected view pager item */
    fun saveCurrentItem(currentItem: Int) {
        state.set(CURRENT_ITEM_SAVED_STATE_KEY, currentItem)
    }

    companion object {
        private const val CURRENT_ITEM_SAVED_STATE_KEY = "CURRENT_ITEM_SAVED_STATE_KEY"
    }
}
