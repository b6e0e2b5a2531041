/*
 * Looks up a stored post by id in the default Realm and, if it is a MediaItem2, opens the system
 * share chooser with a plain-text message made from its title and share URL. A share analytics
 * event is then recorded. A missing post is a silent no-op, and any other stored type throws.
 */
package app.postdetail

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.tracking.AnalyticsTracker
import io.realm.Realm
import me.optimize.data.model.MediaItem2
import me.optimize.data.model.PostType

object ShareHelper {
    private fun createShareIntent(): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
        }

    fun shareContent(
        postId: String,
        postType: PostType,
        activity: FragmentActivity
    ): Unit {
        // postType.realmObjectType() chooses the Realm class to query; when no row matches the id,
        // findFirst gives null and the method returns.
        val content = Realm.getDefaultInstance()
            .where(postType.realmObjectType())
            .equalTo("id", postId)
            .findFirst()
            ?: return

        // A row found for an unsupported type raises IllegalArgumentException instead of being
        // ignored.
        when (content) {
            is MediaItem2 -> {
                val sendIntent = createShareIntent().apply {
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "Check out the ${postType.singleTitle}: \"${content.title}\" ${content.shareURL}"
                    )
                    putExtra(Intent.EXTRA_SUBJECT, "Check this out!")
                }

                val shareIntent = Intent.createChooser(
                    sendIntent,
                    "Share ${postType.singleTitle}"
                )

                activity.startActivity(shareIntent)
                // Recorded as soon as the chooser launches, whether or not the user picks an app.
                AnalyticsTracker.sharedInstance.track(AnalyticsTracker.AnalyticsEvent.Share("unknown"))
            }

            else -> throw IllegalArgumentException("Type not implemented: $postType")
        }
    }
}
