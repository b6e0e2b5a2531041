package app.mylist

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.di.TrackingComponent
import me.optimize.App

class MyListViewModel(private val state: SavedStateHandle) : ViewModel() {

    init {
        // Runs once per ViewModel instance, so tracking setup is not repeated on configuration
        // changes.
        setUpTracking()
    }

    private fun setUpTracking() {
        TrackingComponent.builder().withComponent(App.appComponent).build().attach()
        TrackingComponent.builder().withComponent(App.appComponent).build().inject()
    }

    /**
     * Returns 0, the first page, when nothing has been saved yet.
     */
    fun getCurrentItem(): Int = state.get<Int>(CURRENT_ITEM_SAVED_STATE_KEY) ?: 0

    /** @param currentItem Index of last selected view pager item */
    fun saveCurrentItem(currentItem: Int) {
        // SavedStateHandle keeps this value across process recreation, not only configuration
        // changes.
        state.set(CURRENT_ITEM_SAVED_STATE_KEY, currentItem)
    }

    companion object {
        private const val CURRENT_ITEM_SAVED_STATE_KEY = "CURRENT_ITEM_SAVED_STATE_KEY"
    }
}
