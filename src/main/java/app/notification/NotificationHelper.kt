/*
 * Builds the notification shown for a pushed post. The post type picks the small icon and the
 * launcher bitmap is the large icon. A missing title falls back to the app name. Tapping the
 * notification fires a one-shot intent and then dismisses it.
 */
package app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import me.optimize.R
import me.optimize.data.model.PostType
import me.optimize.post.PostActivity
import me.optimize.ui.activities.MainActivity

object NotificationHelper {

    private fun createPendingIntent(postId: String, postType: PostType?, context: Context): PendingIntent {
        // A null type opens MainActivity with no extras; otherwise PostActivity receives the id
        // and the type's raw value.
        val intent: Intent = if (postType != null) {
            Intent(context, PostActivity::class.java).apply {
                putExtra("post_id", postId)
                putExtra("post_type", postType.rawValue)
            }
        } else {
            Intent(context, MainActivity::class.java)
        }

        // Clears any activities stacked above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Extras don't tell PendingIntents apart, so the request code keeps posts separate: "42"
        // gives 42, while any non-numeric id gives 0 and shares that code.
        val requestCodeFromId: Int = postId.toIntOrNull() ?: 0
        // One-shot means the intent can be sent only once; immutable means whoever fires it can't
        // change its extras.
        return PendingIntent.getActivity(context, requestCodeFromId, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The else branch covers null and every other PostType.
     */
    private fun getSmallIconResource(postType: PostType?): Int {
        return when (postType) {
            PostType.Note -> R.drawable.ic_stat_notes
            PostType.PlusOne -> R.drawable.ic_stat_plus_one
            PostType.MasterClass -> R.drawable.ic_stat_classes
            PostType.Interview -> R.drawable.ic_stat_interviews
            else -> R.drawable.ic_stat_info
        }
    }

    fun buildNotification(
            id: String,
            text: String,
            title: String?,
            type: PostType?,
            context: Context): Notification {
        val smallIconResId: Int = this.getSmallIconResource(type)
        val largeIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        val pendingIntent: PendingIntent = createPendingIntent(id, type, context)

        val notificationTitle: String = title ?: context.resources.getString(R.string.app_name)

        // From Android O on, the platform builder posts into the PushNotifications channel. Older
        // versions ignore channels, so the compat builder sets default sound, vibration and lights
        // plus high priority instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O build, which uses the channel
            Notification.Builder(context, PushNotifications.channelId)
                    .setSmallIcon(smallIconResId)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(notificationTitle)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
        } else {
            // Other builds
            @Suppress("deprecation")
            NotificationCompat.Builder(context, PushNotifications.channelId)
                    .setSmallIcon(smallIconResId)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(notificationTitle)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build()
        }
    }
}
