/*
 * Supplies the five welcome pages to a ViewPager2, creating each page's fragment by position when
 * the adapter asks for it.
 */
package app.ui.welcome

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class WelcomePagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> WelcomeInitialFragment()
            1 -> PlusOneIntroFragment()
            2 -> PhilosophersNoteIntroFragment()
            3 -> MasterclassesIntroFragment()
            4 -> MyListIntroFragment()
            else -> Fragment()
        }
    }
    
    override fun getItemCount(): Int {
        // This count must match the when branches; only positions 0 to 4 are requested, so the
        // blank Fragment fallback is not reached.
        return 5
    }
}
