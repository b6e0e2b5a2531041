/*
 * Wraps every screen layout in a drawer. Subclasses call setContentView as usual and get the side
 * menu plus a menu button on their toolbar, and they can show or hide the toolbar's search and
 * order actions.
 */
package me.optimize.sidebar

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import base.BaseActivity
import me.optimize.R
import me.optimize.menu.MenuFragment

/**
 * A main screen with its own toolbar (title, search and order buttons in its layout), beside the
 * side menu (MenuFragment in a drawer) that the toolbar's navigation button opens.
 */
open class SidebarActivity : BaseActivity() {

    /**
     * Puts the screen's layout in the drawer's content and the side menu in its start edge.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_sidebar)
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        // attachToRoot is true, so the screen's views go straight into sidebar_content and need no
        // further adding.
        layoutInflater.inflate(layoutResID, findViewById(R.id.sidebar_content), true)
        // A layout without a toolbar simply gets no menu button.
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            setNavigationIcon(R.drawable.ic_menu)
            setNavigationContentDescription(R.string.menu)
            setNavigationOnClickListener { drawer.openDrawer(GravityCompat.START) }
        }
        // After a recreation the fragment manager has restored the menu already.
        if (supportFragmentManager.findFragmentById(R.id.menu_container) == null) {
            // commit is asynchronous, so the menu fragment is attached after this method returns.
            supportFragmentManager.beginTransaction().replace(R.id.menu_container, MenuFragment()).commit()
        }
    }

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
        // A layout that lacks the button is ignored, with no exception.
        findViewById<View>(id)?.visibility = visibility
    }
}
