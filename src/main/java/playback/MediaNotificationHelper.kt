/*
 * Builds and posts the single media-playback notification for a media session. show calls
 * buildNotification, which reads the session controller's metadata and playback state. On Android
 * O and later it also makes sure the low-importance channel exists. It then assembles a
 * media-style notification with play/pause, rewind and fast-forward buttons. The buttons and the
 * swipe-away delete intent send media-button pending intents through MediaButtonReceiver, while
 * tapping the notification body opens AudioPlayerActivity. Posting always uses the same
 * notification id, so each call replaces the notification already shown instead of adding another.
 */
package playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.session.MediaSession
import android.os.Build
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.session.MediaButtonReceiver
import me.optimize.R
import me.optimize.media.audio.AudioPlayerActivity

class MediaNotificationHelper(private val notificationManager: NotificationManager) {

    companion object {
        private const val CHANNEL_ID = "optimize"
        private const val NOTIFICATION_PENDING_REQUEST_CODE = 344
        private const val NOTIFICATION_ID = 8376
    }

    /**
     * Runs on every O-and-later build, but the early returns make it a no-op below Android O and
     * once the channel exists, so these channel settings are applied only when it is first
     * created.
     */
    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }
        val name: String = context.getString(R.string.app_name)
        val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW).apply {
            description = name
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * The fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent across builds, and
     * CLEAR_TOP removes any activities above an existing AudioPlayerActivity in its task.
     */
    private fun createContentIntent(context: Context): PendingIntent {
        val intent = Intent(context, AudioPlayerActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, NOTIFICATION_PENDING_REQUEST_CODE, intent, flags)
    }

    private fun createForwardAction(context: Context): Notification.Action {
        return Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_media_notification_forward30),
                context.getString(R.string.fast_forward),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_FAST_FORWARD)
        ).build()
    }

    /**
     * The icon and label follow isPlaying, but the button always sends the same toggle action, so
     * the receiving session decides whether to play or pause.
     */
    private fun createPlayPauseAction(context: Context, isPlaying: Boolean): Notification.Action {
        val icon = if (isPlaying) R.drawable.playlistcore_notification_pause else R.drawable.playlistcore_notification_play
        val title = context.getString(if (isPlaying) R.string.playlistcore_default_notification_pause else R.string.playlistcore_default_notification_play)
        return Notification.Action.Builder(
                Icon.createWithResource(context, icon),
                title,
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)
        ).build()
    }

    private fun createRewindAction(context: Context): Notification.Action {
        return Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_media_notification_rewind30),
                context.getString(R.string.rewind),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_REWIND)
        ).build()
    }

    fun buildNotification(context: Context, mediaSession: MediaSession): Notification? {
        val mediaController = mediaSession.controller
        // Without both metadata and playback state there is nothing to display, so the caller gets
        // null, and show then skips notify entirely.
        if (mediaController.metadata == null || mediaController.playbackState == null) {
            return null
        }
        val description = mediaController.metadata!!.description
        val isPlaying = mediaController.playbackState != null && mediaController.playbackState!!.state == PlaybackStateCompat.STATE_PLAYING
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context)
            Notification.Builder(context, CHANNEL_ID)
        } else Notification.Builder(context)
        val mediaStyle = Notification.MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(0)
        builder.setStyle(mediaStyle)
        builder.setSmallIcon(R.drawable.ic_hollow_circle)
        builder.setLargeIcon(description.iconBitmap)
        builder.setContentIntent(createContentIntent(context))
        builder.setContentTitle(description.title)
        builder.setContentText(description.subtitle)
        builder.setSubText(description.description)
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        // Swiping the notification away sends a stop media-button event to the session.
        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
        builder.addAction(createPlayPauseAction(context, isPlaying))
        builder.addAction(createRewindAction(context))
        builder.addAction(createForwardAction(context))
        return builder.build()
    }

    fun show(context: Context, mediaSession: MediaSession) {
        val notification = buildNotification(context, mediaSession) ?: return
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
}
