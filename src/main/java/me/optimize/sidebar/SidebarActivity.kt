package me.optimize.sidebar

import android.view.View
import base.BaseActivity
import me.optimize.R

/**
 * A main screen with its own toolbar (title, search and order buttons in its layout).
 */
open class SidebarActivity : BaseActivity() {

    /**
     * Called by a list fragment once its views exist.
     */
    open fun onListFragmentViewCreated() {

    }

    fun showSearchAction() = setActionVisibility(R.id.search_button, View.VISIBLE)

    fun hideSearchAction() = setActionVisibility(R.id.search_button, View.GONE)

    fun showOrderAction() = setActionVisibility(R.id.order_option_button, View.VISIBLE)

    fun hideOrderAction() = setActionVisibility(R.id.order_option_button, View.GONE)

    private fun setActionVisibility(id: Int, visibility: Int) {
        findViewById<View>(id)?.visibility = visibility
    }
}
