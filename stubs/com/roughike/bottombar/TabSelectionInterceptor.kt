// Stand-in for BottomBar's com.roughike.bottombar.TabSelectionInterceptor (the library is not
// served here).
package com.roughike.bottombar

import androidx.annotation.IdRes

/** Asked before a tapped tab is selected; true keeps the current tab. */
fun interface TabSelectionInterceptor {
    fun shouldInterceptTabSelection(@IdRes oldTabId: Int, @IdRes newTabId: Int): Boolean
}
