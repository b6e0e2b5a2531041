// Stand-in for BottomBar's com.roughike.bottombar.BottomBar (the library is not served here).
package com.roughike.bottombar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.annotation.XmlRes
import me.optimize.R
import org.xmlpull.v1.XmlPullParser

/**
 * A row of tabs, read from a tab XML (`<tabs><tab id=".." title=".." icon=".." /></tabs>`): the
 * layout attribute `bb_tabXmlResource` or [setItems]. One tab is selected at a time; tapping
 * another selects it unless the [TabSelectionInterceptor] (asked with the current and the tapped
 * tab's ids) keeps the current one. The [OnTabSelectListener] hears the id of each tab a tap
 * selects.
 */
class BottomBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private var onTabSelectListener: OnTabSelectListener? = null
    private var tabSelectionInterceptor: TabSelectionInterceptor? = null
    private var currentPosition = -1

    init {
        orientation = HORIZONTAL
        // Only bb_tabXmlResource is read; the library's other BottomBar layout attributes, such as
        // tab colours and behaviours, are ignored.
        val styled = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.bb_tabXmlResource))
        val tabXml = styled.getResourceId(0, 0)
        styled.recycle()
        if (tabXml != 0) setItems(tabXml)
    }

    /**
     * Replaces the tabs with those of [xmlRes]; the tab at the selected position is selected again
     * (the first when none was). The listener is not told: only a tap or the first
     * [setOnTabSelectListener] tells it.
     */
    fun setItems(@XmlRes xmlRes: Int) {
        val position = currentPosition
        removeAllViews()
        val parser = resources.getXml(xmlRes)
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "tab") continue
                // Only id, title and icon are read from each tab; the per-tab colour and badge
                // attributes that BottomBar accepts are ignored.
                val titleRes = parser.getAttributeResourceValue(null, "title", 0)
                val tab = BottomBarTab(
                    context,
                    parser.getAttributeResourceValue(null, "id", NO_ID),
                    if (titleRes != 0) resources.getString(titleRes) else parser.getAttributeValue(null, "title"),
                    parser.getAttributeResourceValue(null, "icon", 0)
                )
                val position = childCount
                tab.setOnClickListener { onTabClicked(position) }
                addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
        } finally {
            parser.close()
        }
        if (childCount > 0) select(position.coerceIn(0, childCount - 1))
    }

    /** Sets the listener and tells it at once of the selected tab, if there is one. */
    fun setOnTabSelectListener(listener: OnTabSelectListener) {
        onTabSelectListener = listener
        if (currentPosition >= 0) listener.onTabSelected(currentTabId())
    }

    fun setTabSelectionInterceptor(interceptor: TabSelectionInterceptor) {
        tabSelectionInterceptor = interceptor
    }

    fun getTabAtPosition(position: Int): BottomBarTab = getChildAt(position) as BottomBarTab

    private fun currentTabId(): Int = if (currentPosition >= 0) getTabAtPosition(currentPosition).id else NO_ID

    private fun onTabClicked(position: Int) {
        if (position == currentPosition) return
        val newTabId = getTabAtPosition(position).id
        if (tabSelectionInterceptor?.shouldInterceptTabSelection(currentTabId(), newTabId) == true) return
        select(position)
        onTabSelectListener?.onTabSelected(newTabId)
    }

    private fun select(position: Int) {
        currentPosition = position
        for (i in 0 until childCount) {
            getTabAtPosition(i).isSelected = i == position
        }
    }
}
