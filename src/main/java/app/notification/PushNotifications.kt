/*
 * initialize registers the channel under channelId, the ID that notifications must name to be
 * posted to this channel.
 */
package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Push set-up at start: the channel that NotificationHelper posts new-post notifications to.
 */
object PushNotifications {
    const val channelId = "optimize_new_post_notification_channel_id"

    fun initialize(context: Context) {
        // Channels exist only from API 26. On older versions nothing is created, and none is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "New posts", NotificationManager.IMPORTANCE_HIGH)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
