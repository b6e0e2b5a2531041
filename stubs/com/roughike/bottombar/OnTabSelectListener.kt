// Stand-in for BottomBar's com.roughike.bottombar.OnTabSelectListener (the library is not served
// here).
package com.roughike.bottombar

import androidx.annotation.IdRes

fun interface OnTabSelectListener {
    fun onTabSelected(@IdRes tabId: Int)
}
