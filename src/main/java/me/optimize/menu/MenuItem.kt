/*
 * Defines the menu entries and three fixed orders in which they are offered. itemsFor picks one
 * list from the login and coach flags and copies it into an array. Each entry resolves its own
 * label and icon through getTitle and getIcon. Their when blocks are exhaustive, so any new entry
 * needs a branch in both.
 */
package me.optimize.menu

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import me.optimize.R

enum class MenuItem {

    Home,
    Profile,
    Notifications,
    SyncedContent,
    Help,
    ShareApp,
    Coach,
    Interviews,
    Login,
    Logout,
    MoreHeader,
    PodcastLink,
    Announcement,
    Featured,
    Settings;

    companion object {

        /**
         * Menu for signed-in users who are not coaches, and the only list that contains the Coach
         * entry.
         */
        private val member = arrayListOf(
            Home,
            ShareApp,
            Notifications,
            Coach,
            SyncedContent,
            Profile,
            Help,
            Logout,
            MoreHeader,
            PodcastLink
        )

        /**
         * Same order as the member menu, except that Coach is dropped and Featured is placed right
         * after Home.
         */
        private val coach = arrayListOf(
            Home,
            Featured,
            ShareApp,
            Notifications,
            SyncedContent,
            Profile,
            Help,
            Logout,
            MoreHeader,
            PodcastLink
        )

        /**
         * Login stands in for all the account entries, leaving six items.
         */
        private val guest = arrayListOf(
            Home,
            ShareApp,
            Login,
            Help,
            MoreHeader,
            PodcastLink
        )

        // Coaches get the coach menu only when logged in; anyone not logged in gets the guest menu.
        fun itemsFor(isLoggedIn: Boolean, isCoach: Boolean): Array<MenuItem> {
            // Example: isLoggedIn false with isCoach true fails both branches and yields the guest
            // list, which runs from Home to PodcastLink.
            val items = when {
                isLoggedIn && isCoach -> coach
                isLoggedIn -> member
                else -> guest
            }
            // toTypedArray copies the list, so each call returns a fresh array and callers cannot
            // change the shared lists above.
            return items.toTypedArray()
        }
    }

    @StringRes
    fun getTitle(): Int {
        return when (this) {
            Home -> R.string.menu_label_home
            Profile -> R.string.menu_label_profile
            Notifications -> R.string.tab_notifications
            SyncedContent -> R.string.synced_content
            Help -> R.string.menu_label_help
            ShareApp -> R.string.menu_label_refer
            Interviews -> R.string.interviews
            Coach -> R.string.menu_label_coach
            Login -> R.string.menu_label_login
            Logout -> R.string.menu_label_logout
            MoreHeader -> R.string.menu_label_more
            PodcastLink -> R.string.menu_label_podcast
            Announcement -> R.string.menu_label_coach_overview
            Featured -> R.string.menu_label_best_of
            Settings -> R.string.menu_label_settings
        }
    }

    /**
     * MoreHeader is the one entry that maps to a color resource rather than a drawable.
     */
    @DrawableRes
    fun getIcon(): Int {
        return when (this) {
            Home -> R.drawable.ic_menu_home
            Profile -> R.drawable.ic_menu_user
            Notifications -> R.drawable.ic_menu_notifications
            SyncedContent -> R.drawable.ic_menu_offline_content
            Help -> R.drawable.ic_menu_help
            ShareApp -> R.drawable.ic_menu_share
            Interviews -> R.drawable.ic_menu_interviews
            Coach -> R.drawable.ic_menu_coach
            Login -> R.drawable.ic_menu_login
            Logout -> R.drawable.ic_menu_logout
            MoreHeader -> R.color.clear
            PodcastLink -> R.drawable.ic_menu_podcast
            Announcement -> R.drawable.ic_menu_giftcard
            Featured -> R.drawable.ic_menu_featured
            Settings -> R.drawable.ic_menu_settings
        }
    }
}
