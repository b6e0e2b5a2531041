/*
 * Turns a tapped MenuItem into one action: starting an in-app screen, showing a page in
 * WebBrowserActivity, opening an external link, offering a share sheet, or signing out. Web pages,
 * the interview session, external links and sharing leave the caller open underneath. Items with
 * no branch reach an empty else and do nothing. The podcast and share branches also record an
 * event with AnalyticsTracker's shared instance.
 */
package menu

import android.app.Activity
import android.content.Context
import android.content.Intent
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.PostType
import me.optimize.features.bestof.FeaturedActivity
import me.optimize.features.profile.ManageProfileActivity
import me.optimize.features.settings.SettingsActivity
import me.optimize.features.signin.LoginActivity
import me.optimize.features.signup.CreateAccountActivity
import me.optimize.menu.MenuItem
import me.optimize.post.moduleSession.ModuleSessionActivity
import me.optimize.ui.activities.AnnouncementsActivity
import me.optimize.ui.activities.MainActivity
import me.optimize.ui.activities.SyncedContentActivity
import me.optimize.ui.activities.WebBrowserActivity
import app.tracking.AnalyticsTracker
import app.tracking.Clock

object MenuNavigator {

    /**
     * Opens the destination of [item]. Screens that replace the current one
     * also finish the calling activity.
     */
    fun navigate(item: MenuItem, context: Context) {
        when (item) {
            MenuItem.Home -> {
                // The as? cast lets these branches run from a context that is not an Activity. In
                // that case the new screen is started and nothing is finished.
                context.startActivity(Intent(context, MainActivity::class.java))
                (context as? Activity)?.finish()
            }
            MenuItem.Profile -> {
                context.startActivity(Intent(context, ManageProfileActivity::class.java))
                (context as? Activity)?.finish()
            }
            MenuItem.Coach -> {
                // Passes the page and its heading as the string extras url and title. The caller
                // is not finished, so leaving the page returns to it.
                val intent = Intent(context, WebBrowserActivity::class.java).apply {
                    putExtra("url", "https://www.brightpath.example/coach")
                    putExtra("title", "Brightpath Coach")
                }
                context.startActivity(intent)
            }
            MenuItem.SyncedContent -> {
                context.startActivity(Intent(context, SyncedContentActivity::class.java))
                (context as? Activity)?.finish()
            }
            MenuItem.Interviews -> {
                val intent = Intent(context, ModuleSessionActivity::class.java).apply {
                    // Carries PostType.Interview.rawValue in the post_type extra, and the caller
                    // stays open beneath the session.
                    putExtra("post_type", PostType.Interview.rawValue)
                }
                context.startActivity(intent)
            }
            MenuItem.PodcastLink -> {
                val url = "https://podcasts.google.com/?feed=aHR0cDovL2JyaWFuam9obnNvbi5saWJzeW4uY29tL3Jzcw&ep=14"
                // The link goes to Clock.openUrl instead of an in-app screen. The same string is
                // then logged as an external-link event, so the tracking call runs after openUrl
                // returns.
                Clock.openUrl(url, context)
                AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.LinkExternal(url))
            }
            MenuItem.Featured -> {
                context.startActivity(Intent(context, FeaturedActivity::class.java))
                (context as? Activity)?.finish()
            }
            MenuItem.Notifications -> {
                context.startActivity(Intent(context, AnnouncementsActivity::class.java))
                (context as? Activity)?.finish()
            }
            MenuItem.Announcement -> {
                val intent = Intent(context, WebBrowserActivity::class.java).apply {
                    putExtra("url", "https://www.brightpath.example/gift")
                    // Unlike the Coach entry, the title comes from a string resource rather than a
                    // fixed literal, so it can be localized.
                    putExtra("title", context.getString(R.string.menu_label_coach_overview))
                }
                context.startActivity(intent)
            }
            MenuItem.Help -> {
                context.startActivity(Intent(context, SettingsActivity::class.java))
                (context as? Activity)?.finish()
            }
            MenuItem.ShareApp -> {
                // The implicit ACTION_SEND intent is wrapped in a chooser so the user picks the
                // receiving app. The share event is tracked with the fixed label unknown because
                // the chooser reports no choice back to this code.
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "Check this out!")
                    putExtra(Intent.EXTRA_TEXT, "Hey, I think you may enjoy Brightpath! Check it out. https://brightpath.example")
                }
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.menu_label_refer)))
                AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.Share("unknown"))
            }
            MenuItem.Login -> {
                context.startActivity(Intent(context, LoginActivity::class.java))
                (context as? Activity)?.finish()
            }
            MenuItem.Logout -> {
                // Logout runs first, so CreateAccountActivity starts only after session.logout()
                // has returned. The menu's activity is then finished.
                App.appComponent.session.logout()
                context.startActivity(Intent(context, CreateAccountActivity::class.java))
                (context as? Activity)?.finish()
            }
            else -> {}
        }
    }
}
