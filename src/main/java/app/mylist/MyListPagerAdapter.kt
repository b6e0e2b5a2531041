/*
 * Gives the pager one page per MyListFilter constant, turning each position into its filter
 * through fromIndex for both the page fragment and its title. Only the visible page's fragment is
 * resumed.
 */
package app.mylist

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.tracking.StringResources

class MyListPagerAdapter(fm: FragmentManager, private val stringRes: StringResources) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The count follows the enum, so a new constant needs the next unused index.
     */
    override fun getCount(): Int = MyListFilter.values().size

    override fun getItem(position: Int): Fragment {
        val filter = MyListFilter.fromIndex(position)
        return MyListItemsFragment.newInstance(filter)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return stringRes.getString(MyListFilter.fromIndex(position).titleRes)
    }
}
