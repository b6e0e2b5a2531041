/*
 * Gives a view pager four onboarding pages: positions 0 to 2 each get a new community page, and
 * position 3, like any other, the sign-up page. Only the page in view is resumed.
 */
package pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import onboard.OnboardCommunityFragment
import onboard.OnboardSignupFragment

/**
 * The onboarding pages: the three community pages, then the sign-up page.
 */
class CollectionPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 4

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> OnboardCommunityFragment()
        1 -> OnboardCommunityFragment()
        2 -> OnboardCommunityFragment()
        else -> OnboardSignupFragment()
    }
}
