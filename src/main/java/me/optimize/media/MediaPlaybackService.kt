/*
 * Runs audio playback behind a MediaSession so that controllers, the notification and browser
 * clients all drive one AudioPlayer. onCreate builds the helpers, player and session, then wires
 * three paths: session callbacks forward commands to the player, the player's state listener turns
 * PlayerState into a PlaybackState through applyPlayerState and updatePlaybackState, and the
 * progress listener pushes position updates through updatePlaybackState. Track details arrive as
 * extras in onPrepareFromUri, go through updateMetadata, and album art is filled in later by
 * loadAlbumArt. metadataBuilder and stateBuilder are shared and rebuilt after each change, and
 * ServiceController publishes whether the service is running.
 */
package me.optimize.media

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.service.media.MediaBrowserService
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import eventbus.EventBus
import events.MediaPlayerEvent
import me.optimize.R
import me.optimize.data.model.AudioInfo
import me.optimize.media.audio.PlayerState
import app.media.AudioPlayer
import app.media.NoisyReceiver
import playback.MediaNotificationHelper
import playback.MediaPositionStore
import playback.ThumbnailLoader
import logging.Logger

/**
 * By using [MediaSession], [MediaPlaybackService] handles all the communication between the application and the media player (which lives in [AudioPlayer])
 *
 */
class MediaPlaybackService : MediaBrowserService() {
    /** Mutable builder for this service's [MediaMetadata].  */
    private val metadataBuilder = MediaMetadata.Builder()
    /**
     * Reused for every update: setState and setExtras overwrite the previous values, while the
     * actions set in onCreate stay on every built state.
     */
    private lateinit var stateBuilder: PlaybackState.Builder
    /**
     * Stays null until the end of onCreate, so the listeners and helpers read it through null
     * checks.
     */
    private var mediaSession: MediaSession? = null
    private lateinit var mediaPlaybackNotification: MediaNotificationHelper
    /**
     * Holds resume positions keyed by media id: saved while playing, flushed with commitPending
     * otherwise, and deleted when a track completes.
     */
    private lateinit var mediaPositionProvider: MediaPositionStore
    private var player: AudioPlayer? = null
    /** The album art's loader, kept while it loads (it holds Picasso's target). */
    private var thumbnailLoader: ThumbnailLoader? = null
    /**
     * Registered only while the player is PLAYING and unregistered on every other state and in
     * onDestroy.
     */
    private lateinit var becomingNoisyReceiver: NoisyReceiver

    /**
     * The local session is finished and published with its token before it is stored in the field,
     * so state changes only reach the session after that assignment.
     */
    override fun onCreate() {
        super.onCreate()

        val notificationService =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mediaPlaybackNotification = MediaNotificationHelper(notificationService)
        mediaPositionProvider = MediaPositionStore()

        player = AudioPlayer(this)

        // 1. Create a MediaSession.
        val mediaSession = MediaSession(baseContext, TAG)
        // 2. Set initial PlaybackState with the supported actions.
        stateBuilder = PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY
                        or PlaybackState.ACTION_STOP
                        or PlaybackState.ACTION_PAUSE
                        or PlaybackState.ACTION_PLAY_PAUSE
                        or PlaybackState.ACTION_REWIND
                        or PlaybackState.ACTION_FAST_FORWARD
                        or PlaybackState.ACTION_SEEK_TO
            )

        // The first state only advertises the supported actions; setSessionToken lets browser
        // clients connect to this session.
        mediaSession.setPlaybackState(stateBuilder.build())
        setSessionToken(mediaSession.sessionToken)

        // Go to the foreground if a notification could be built
        val notification = mediaPlaybackNotification.buildNotification(this, mediaSession)

        // buildNotification can return null, and in that case the service does not enter the
        // foreground here.
        notification?.let {
            startForeground(NOTIFICATION_ID, it)
        }

        becomingNoisyReceiver = NoisyReceiver(this, mediaSession.sessionToken)

        // Set final variables
        this.mediaSession = mediaSession

        // Each player state change is mirrored into the session first, and then foreground status,
        // the noisy receiver and the notification are adjusted.
        player?.setStateListener { oldState, newState ->
            this.mediaSession?.let {
                applyPlayerState(newState)

                Logger.log("\uD83D\uDCFB️ STATE CHANGE ${oldState} -> ${newState}")
                when (newState) {
                    PlayerState.PLAYING -> {
                        // updateMetadata writes a duration of 0 when a track is prepared, so the
                        // real duration is only published once playback starts.
                        updateDuration(player?.getDuration() ?: 0)
                        val notification = mediaPlaybackNotification.buildNotification(this, it)
                        notification?.let {
                            startForeground(NOTIFICATION_ID, it)
                        }
                        becomingNoisyReceiver.register()
                    }

                    else -> {
                        becomingNoisyReceiver.unregister()
                        // Passing false leaves the notification posted while the service leaves
                        // the foreground, so paused playback stays visible.
                        stopForeground(false)

                        // handle an edge case for playback completion
                        if (oldState == PlayerState.PLAYING && newState == PlayerState.COMPLETED) {
                            // A finished track has its saved position deleted, so the next play
                            // starts at 0, and then the service stops. This only happens when the
                            // session metadata carries a media id.
                            val trackId = it.controller.metadata?.description?.mediaId
                            trackId?.let {
                                mediaPositionProvider.delete(it)
                                shutdown()
                            }
                        }

                        // Brings the notification back for states that isActiveState accepts,
                        // after leaving the foreground above.
                        if (PlayerState.isActiveState(newState)) {
                            mediaPlaybackNotification.show(this, it)
                        }
                    }
                }
            }
        }

        player?.setProgressListener { progress ->
            progress?.let {
                // Progress ticks keep the session's current state and only refresh the numbers;
                // STATE_PLAYING is the fallback when the session has no state yet.
                val state = this.mediaSession?.controller?.playbackState?.state ?: PlaybackState.STATE_PLAYING
                updatePlaybackState(state, it.position.toLong(), it.getBufferedPosition().toLong(), it.duration.toLong(), it.getSpeed())
            }
        }

        this.mediaSession?.setCallback(object : MediaSession.Callback() {
            override fun onPlay() {
                player?.play()
            }

            override fun onPause() {
                player?.pause()
            }

            override fun onStop() {
                shutdown()
            }

            override fun onSeekTo(pos: Long) {
                player?.seekTo(pos.toInt())
            }

            override fun onRewind() {
                player?.skipBack()
            }

            override fun onFastForward() {
                player?.skipForward()
            }

            override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
                // The reset runs before the null check, so a null uri still leaves the player
                // reset with nothing loaded.
                player?.reset()

                if (uri == null) {
                    return
                }

                // Metadata is applied before loading, and it throws IllegalArgumentException when
                // a required key is missing, which stops the load.
                updateMetadata(extras)
                player?.load(uri)

                extras?.let {
                    it.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.let { mediaId ->
                        val position = mediaPositionProvider.getPosition(mediaId).toInt()
                        player?.seekTo(position)
                        this@MediaPlaybackService.mediaSession?.let {
                            startForeground(NOTIFICATION_ID, mediaPlaybackNotification.buildNotification(this@MediaPlaybackService, it))
                        }
                    }
                }
            }

            override fun onCustomAction(action: String, extras: Bundle?) {
                when (action) {
                    "playback_rate" -> {
                        // With no extras the rate falls back to 1f, while extras without the key
                        // give Bundle's default of 0f.
                        val speed = if (extras == null) 1f else extras.getFloat("args_playback_rate")
                        player?.setPlaybackSpeed(speed)
                    }
                }
            }

            override fun onSetPlaybackSpeed(speed: Float) {
                player?.setPlaybackSpeed(speed)
            }
        })

        // Marked running only after the whole setup has finished.
        ServiceController.markRunning()
    }

    /**
     * Pending positions are committed before the player goes away. The state listener is cleared
     * before release, so any state change during release never reaches the session or stops the
     * service again.
     */
    override fun onDestroy() {
        mediaPositionProvider.commitPending()
        becomingNoisyReceiver.unregister()
        player?.setStateListener(null)
        player?.release()
        ServiceController.markStopped()
        super.onDestroy()
    }

    /**
     * The service stops itself, the shared flag is cleared and a Stop event is posted; onDestroy
     * later marks it stopped again.
     */
    private fun shutdown() {
        stopSelf()
        MediaPlaybackService.ServiceController.markStopped()
        EventBus.post(MediaPlayerEvent.Stop())
    }

    /**
     * Updates only the duration in the shared builder, republishes the metadata and refreshes the
     * notification.
     */
    private fun updateDuration(duration: Int) {
        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration.toLong())
        mediaSession?.let {
            it.setMetadata(metadataBuilder.build())
            mediaPlaybackNotification.show(this@MediaPlaybackService, it)
        }
    }

    /**
     * Null extras change nothing. Otherwise album art starts loading, required fields are copied,
     * duration is reset to 0 and album art is cleared until loadAlbumArt and the PLAYING state
     * fill them in.
     */
    private fun updateMetadata(metadataExtras: Bundle?) {
        if (metadataExtras != null) {
            val albumArtUrl = metadataExtras.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
                ?: throw IllegalArgumentException("METADATA_KEY_ALBUM_ART_URI is missing")
            loadAlbumArt(albumArtUrl)
            metadataBuilder
                .putString(
                    MediaMetadata.METADATA_KEY_ALBUM,
                    metadataExtras.getString(
                        MediaMetadata.METADATA_KEY_ALBUM
                    )
                        ?: throw IllegalArgumentException("METADATA_KEY_ALBUM is missing")
                )
                .putString(
                    MediaMetadata.METADATA_KEY_ARTIST,
                    metadataExtras.getString(
                        MediaMetadata.METADATA_KEY_ARTIST
                    )
                        ?: throw IllegalArgumentException("METADATA_KEY_ARTIST is missing")
                )
                .putString(
                    MediaMetadata.METADATA_KEY_TITLE,
                    metadataExtras.getString(
                        MediaMetadata.METADATA_KEY_TITLE
                    )
                        ?: throw IllegalArgumentException("METADATA_KEY_TITLE is missing")
                )
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, albumArtUrl)
                .putString(
                    MediaMetadata.METADATA_KEY_MEDIA_ID,
                    metadataExtras.getString(
                        MediaMetadata.METADATA_KEY_MEDIA_ID
                    )
                        ?: throw IllegalArgumentException("METADATA_KEY_MEDIA_ID is missing")
                )
                .putString(
                    MediaMetadata.METADATA_KEY_DISPLAY_TITLE,
                    metadataExtras.getString(
                        MediaMetadata.METADATA_KEY_DISPLAY_TITLE
                    )
                        ?: throw IllegalArgumentException("METADATA_KEY_DISPLAY_TITLE is missing")
                )
                .putString(
                    MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
                    metadataExtras.getString(
                        MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE
                    )
                        ?: throw IllegalArgumentException("METADATA_KEY_DISPLAY_SUBTITLE is missing")
                )
                .putString(
                    MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION,
                    metadataExtras.getString(
                        MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION
                    )
                        ?: throw IllegalArgumentException("METADATA_KEY_DISPLAY_DESCRIPTION is missing")
                )
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 0L)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, null)

            // The media URI is a required key only on API 26 and above; older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                metadataBuilder.putString(
                    MediaMetadata.METADATA_KEY_MEDIA_URI,
                    metadataExtras.getString(MediaMetadata.METADATA_KEY_MEDIA_URI)
                        ?: throw IllegalArgumentException("METADATA_KEY_MEDIA_URI is missing")
                )
            }

            // The audio type string must match an AudioType name, since valueOf throws for
            // anything else. Two groups of types set a 60x60 art bitmap, and other types add none.
            metadataExtras.getString(metadataExtra_AudioType)
                ?.let { AudioInfo.AudioType.valueOf(it) }
                ?.let { audioType ->
                    when (audioType) {
                        AudioInfo.AudioType.MASTER_CLASS_MEDITATION,
                        AudioInfo.AudioType.PLUS_ONE_MEDITATION
                        -> {
                            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_master_class_meditation)
                            drawable?.let { it.toBitmap(60, 60) }
                                ?.let { bitmap ->
                                    metadataBuilder.putBitmap(
                                        MediaMetadata.METADATA_KEY_ART,
                                        bitmap
                                    )
                                }
                        }

                        AudioInfo.AudioType.MASTER_CLASS_AFFIRMATIONS -> {
                            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_master_class_affirmations)
                            drawable?.let { it.toBitmap(60, 60) }
                                ?.let { bitmap ->
                                    metadataBuilder.putBitmap(
                                        MediaMetadata.METADATA_KEY_ART,
                                        bitmap
                                    )
                                }
                        }

                        else -> {}
                    }
                }

            // These extras are copied as they are and may be null.
            metadataBuilder.putString(
                metadataExtra_PostId,
                metadataExtras.getString(metadataExtra_PostId)
            )

            metadataBuilder.putString(
                metadataExtra_PostType,
                metadataExtras.getString(metadataExtra_PostType)
            )

            metadataBuilder.putString(
                metadataExtra_Author,
                metadataExtras.getString(metadataExtra_Author)
            )

            // Publishes the new metadata to the session and refreshes the notification with it.
            mediaSession?.let {
                it.setMetadata(metadataBuilder.build())
                mediaPlaybackNotification.show(this@MediaPlaybackService, it)
            }
        }
    }

    /**
     * The loader is kept in a field while it works, and each call replaces the previous one. When
     * the image arrives, the bitmap goes into the shared builder and the metadata is republished.
     */
    private fun loadAlbumArt(imageUrl: String) {
        val loader = ThumbnailLoader(
            this,
            object : ThumbnailLoader.ThumbnailListener {
                override fun onThumbnailLoaded(loader: ThumbnailLoader) {
                    metadataBuilder.putBitmap(
                        MediaMetadata.METADATA_KEY_ALBUM_ART,
                        loader.thumbnail
                    )
                    mediaSession?.let {
                        it.setMetadata(metadataBuilder.build())
                        mediaPlaybackNotification.show(this@MediaPlaybackService, it)
                    }
                }
            }
        )
        thumbnailLoader = loader
        loader.loadThumbnail(imageUrl)
    }

    /**
     * The update time is elapsedRealtime, so clients can project the position from position, speed
     * and elapsed time. The extras carry the duration, and when metadata exists they also carry
     * the media id and display title.
     */
    private fun updatePlaybackState(state: Int, position: Long, bufferedPosition: Long, duration: Long, speed: Float) {
        stateBuilder.setState(state, position, speed, SystemClock.elapsedRealtime())
        stateBuilder.setBufferedPosition(bufferedPosition)

        val stateExtras = Bundle()
        stateExtras.putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
        mediaSession?.let {
            it.controller?.metadata?.description?.mediaId?.let { mediaId ->
                stateExtras.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mediaId)
                stateExtras.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, it.controller?.metadata?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE))

                // write position for resume only if playing
                if (state == PlaybackState.STATE_PLAYING && position > 0) {
                    mediaPositionProvider.savePosition(mediaId, position)
                } else {
                    mediaPositionProvider.commitPending()
                }
            }
        }
        stateBuilder.setExtras(stateExtras)
        mediaSession?.setPlaybackState(stateBuilder.build())
    }

    /**
     * Converts a PlayerState and reuses position, duration, speed and buffer from the session's
     * last state. Example: PAUSED keeps the last position (say 30000) and duration, while IDLE
     * publishes position 0 and duration 0.
     */
    private fun applyPlayerState(state: PlayerState) {
        val convertedState = when (state) {
            PlayerState.IDLE -> PlaybackState.STATE_NONE
            PlayerState.COMPLETED -> PlaybackState.STATE_STOPPED

            PlayerState.RETRIEVING,
            PlayerState.PREPARING -> PlaybackState.STATE_CONNECTING

            PlayerState.PREPARED -> PlaybackState.STATE_BUFFERING
            PlayerState.SEEKING -> PlaybackState.STATE_FAST_FORWARDING
            PlayerState.PLAYING -> PlaybackState.STATE_PLAYING
            PlayerState.PAUSED -> PlaybackState.STATE_PAUSED
            PlayerState.ERROR -> PlaybackState.STATE_ERROR
        }

        val trackId = mediaSession?.controller?.metadata?.description?.mediaId
        // The stored position survives only for a loaded state when the session has no playback
        // state yet, and the branches below replace it in every other case.
        var position = mediaPositionProvider.getPosition(trackId)
        if (PlayerState.isLoadedState(state)) {
            mediaSession?.controller?.playbackState?.let {
                position = it.position
            }
        } else {
            position = 0
        }

        var total = 0L
        if (PlayerState.isLoadedState(state)) {
            total = mediaSession?.controller?.playbackState?.extras?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        }

        // Speed and buffered position carry over from the last published state, and both fall back
        // to 0 when there is none.
        val speed = mediaSession?.controller?.playbackState?.playbackSpeed ?: 0f
        val bufferedPosition = mediaSession?.controller?.playbackState?.bufferedPosition ?: 0
        
        updatePlaybackState(
            convertedState,
            position,
            bufferedPosition,
            total,
            speed
        )
    }


    /**
     * Every client gets the same root, with no extras.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot(MEDIA_ROOT_ID, null)
    }

    /**
     * The root has no children and gets a null result; other parent ids receive no result.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<List<MediaBrowser.MediaItem?>>) {
        if (MEDIA_ROOT_ID == parentMediaId) {
            result.sendResult(null)
        }
    }

    /**
     * A process-wide running flag with LiveData for observers. Setting LiveData.value has to
     * happen on the main thread, as it does for the onCreate and onDestroy calls here.
     */
    object ServiceController {
        private var running = false
        private val runningState = MutableLiveData<Boolean>()
        val runningLiveData: LiveData<Boolean> = runningState

        val isRunning: Boolean
            get() = running

        fun markRunning() {
            running = true
            runningState.value = running
        }

        fun markStopped() {
            running = false
            runningState.value = running
        }

        /**
         * On API 26 and above, startForegroundService expects the service to call startForeground,
         * which onCreate does only when a notification is built.
         */
        fun startService(context: Context?) {
            val intent = Intent(context, MediaPlaybackService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(intent)
            } else {
                context?.startService(intent)
            }
        }

        /**
         * A null context makes both helpers do nothing.
         */
        fun stopService(context: Context?) {
            val intent = Intent(context, MediaPlaybackService::class.java)
            context?.stopService(intent)
        }
    }

    companion object {
        private const val TAG = "MediaPlaybackService"
        /**
         * The notification id used for every startForeground call in this service.
         */
        const val NOTIFICATION_ID = 8376
        private val MEDIA_ROOT_ID = "empty_root_id"
        /**
         * Bundle keys for app-specific values that updateMetadata reads from the extras and copies
         * into the metadata.
         */
        const val metadataExtra_AudioType = "me.optimize.android.media.audio_type"
        const val metadataExtra_PostId = "me.optimize.android.media.post_id"
        const val metadataExtra_PostType = "me.optimize.android.media.post_type"
        const val metadataExtra_Author = "me.optimize.android.media.author"
    }
}
