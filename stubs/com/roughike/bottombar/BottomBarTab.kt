// Stand-in for BottomBar's com.roughike.bottombar.BottomBarTab (the library is not served here).
package com.roughike.bottombar

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.DrawableRes

/** One tab of a [BottomBar]: its icon above its title, in the inactive colour unless selected. */
@SuppressLint("ViewConstructor", "AppCompatCustomView")
class BottomBarTab internal constructor(context: Context, id: Int, title: String?, @DrawableRes icon: Int) :
    TextView(context) {
    /**
     * The active colour stays the default text colour, since there is no setActiveColor here, and
     * tabs have no badges, unlike BottomBarTab.
     */
    private val activeColor = currentTextColor
    private var inActiveColor = Color.GRAY

    init {
        this.id = id
        text = title
        gravity = Gravity.CENTER
        if (icon != 0) setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
        applyColor()
    }

    fun setInActiveColor(color: Int) {
        inActiveColor = color
        applyColor()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyColor()
    }

    private fun applyColor() {
        val color = if (isSelected) activeColor else inActiveColor
        setTextColor(color)
        compoundDrawableTintList = ColorStateList.valueOf(color)
    }
}
