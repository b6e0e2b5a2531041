/*
 * Plays one video, using the downloaded local file when the stored VideoInfo marks its download
 * Completed and otherwise fetching Vimeo download links. The player and media session are built in
 * onStart and released in onStop, so every start rebuilds playback and reloads the media through
 * resolveAndPlay. playbackPosition is shared state: onCreate seeds it from MediaPositionStore,
 * saved instance state overrides it, pause and picture-in-picture changes refresh it, and loading
 * and resuming seek to it. Back presses and leaving the app switch to picture-in-picture where the
 * device supports it.
 */
package me.optimize.media.video

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.support.v4.media.session.MediaSessionCompat

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import base.BaseActivity

import com.vimeo.networking.VimeoClient
import com.vimeo.networking.callbacks.ModelCallback
import com.vimeo.networking.model.Video
import com.vimeo.networking.model.error.VimeoError

import app.realm.RealmStore

import app.binding.VideoPlayerBinding

import api.getErrorUserMessage

import java.io.File

import logging.Logger

import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.VideoInfo
import me.optimize.media.MediaPlaybackService.ServiceController

import playback.MediaPositionStore

import app.sync.SyncManager

import app.tracking.AnalyticsTracker
import app.tracking.AnalyticsTracker.AnalyticsEvent
import app.tracking.AnalyticsTracker.PlayerState

/**
 * The activity registers itself as the player's listener in onStart, so onPlayerStateChanged and
 * onPlayerError receive that player's events.
 */
class VideoPlayerActivity : BaseActivity(), Player.Listener {

    companion object {

        /**
         * Required intent extra; onCreate calls finish when it is missing, and its value keys the
         * Realm lookup and the position store.
         */
        val videoIdExtra = "video_id_extra"
        private val videoPositionKey = "video_position"

    }

    var videoId: String? = null
        private set

    lateinit var player: SimpleExoPlayer
    private val positionStore = MediaPositionStore()
    /**
     * Set to !isInPip on each picture-in-picture change; while true, onResume skips its seek.
     */
    private var shouldResume = false
    private var playbackPosition: Long = 0
    /**
     * Set on STATE_ENDED and cleared on STATE_READY; while true, the save methods skip writing to
     * the position store.
     */
    private var ended = false
    private lateinit var binding: VideoPlayerBinding
    private lateinit var mediaSessionCompat: MediaSessionCompat

    private fun fetchVimeoVideo(vimeoId: String) {
        VimeoClient.getInstance().fetchNetworkContent("/videos/$vimeoId",
            object : ModelCallback<Video>(Video::class.java) {
                override fun success(video: Video) {
                    // A null download list loads nothing; otherwise the third entry is used, or
                    // the last one when fewer than three exist, e.g. two entries give index 1.
                    video.download?.also { videos ->
                        videos.getOrElse(2) { videos.last() }.also { videoFile -> loadMediaItem(Uri.parse(videoFile.link)) }
                    }
                }

                override fun failure(error: VimeoError) {
                    Logger.log("Vimeo error: ${error.getErrorUserMessage()}")
                }
            })
    }

    private fun resolveAndPlay() {
        // A completed download plays the file named by the video id in the downloads directory,
        // and the return skips the network fetch.
        videoInfo?.let { if (it.downloadStatus == DownloadStatus.Completed) {
            loadMediaItem(Uri.fromFile(File(SyncManager.getDownloadsDirectory(this),videoInfo!!.id)))
            return
        } }

    // Without a Realm record, the intent's videoId itself is used as the Vimeo id.
    videoInfo?.let(fun(videoInfo: VideoInfo) {
        fetchVimeoVideo(videoInfo.vimeoID) }) ?: videoId?.let(fun(id: String) {
        fetchVimeoVideo(id) })

}
private var videoInfo: VideoInfo? = null

    private fun loadMediaItem(uri: Uri) {
        player.setMediaItem(MediaItem.Builder().setUri(uri).build())
        // Seeking before prepare makes playback start at the saved position; zero skips the seek.
        if (playbackPosition > 0L) player.seekTo(playbackPosition)
        player.prepare()
    }

    fun handlePipExit() {
        // Runs 30 ms after the picture-in-picture request; if the activity did not enter it,
        // pipAllowed becomes false, so onBackPressed falls through to the default back handling.
        pipAllowed = isInPictureInPictureMode
        if (!isInPictureInPictureMode) onBackPressed()
    }

    fun enterPictureInPicture() {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt < Build.VERSION_CODES.N) return
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // The position is captured before the mode switch so the smaller window can continue from
        // it.
        playbackPosition = player.currentPosition
        if (sdkInt >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        } else {
            enterPictureInPictureMode()
        }
        // Check the picture-in-picture state again shortly after requesting it
        Handler().postDelayed({ handlePipExit() }, 30L)
    }

    private var pipAllowed = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ServiceController.stopService(this)
        if (intent.extras == null || !intent.hasExtra(videoIdExtra)) finish()
        videoId = intent?.extras?.getString(videoIdExtra)
        videoInfo = RealmStore.queryFirst(VideoInfo()) {
            equalTo(VideoInfo::id.name, videoId)
        }
        playbackPosition = positionStore.getPosition(videoId)
        // A saved instance state takes precedence over the position loaded from the store.
        savedInstanceState?.let{
            playbackPosition = it.getLong(videoPositionKey)
        }
    }

    override fun onPause() {
        playbackPosition = player.currentPosition
        super.onPause()
    }

    override fun onPictureInPictureModeChanged(isInPip: Boolean, pipConfig: Configuration) {

        // Leaving picture-in-picture sets shouldResume, which stops onResume from seeking back to
        // this position.
        pipConfig?.let { playbackPosition = player.currentPosition; shouldResume = !isInPip }
        super.onPictureInPictureModeChanged(isInPip, pipConfig)
    }

    override fun onPlayerError(error: PlaybackException) {
        setResult(Activity.RESULT_CANCELED)
        finishAndRemoveTask()
    }

    /**
     * STATE_READY and STATE_BUFFERING keep the screen on and are tracked as Playing; STATE_IDLE
     * and STATE_ENDED turn the screen timeout back on, and only STATE_READY sets RESULT_OK.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        val title = videoInfo?.title ?: ""
        when (playbackState) {
            // STATE_ENDED sets ended and deletes the stored position, so the next open starts from
            // zero.
            Player.STATE_ENDED -> {
                ended = true
                binding.playerView.setKeepScreenOn(false)
                positionStore.delete(videoId)
            }
            Player.STATE_READY -> {
                setResult(Activity.RESULT_OK)
                ended = false
                binding.playerView.keepScreenOn = true
                AnalyticsTracker.sharedInstance.track(AnalyticsEvent.VideoAction(PlayerState.Playing,title))
            }
            Player.STATE_BUFFERING -> {
                binding.playerView.keepScreenOn = true
                AnalyticsTracker.sharedInstance.track(AnalyticsEvent.VideoAction(PlayerState.Playing,title))
            }
            Player.STATE_IDLE -> {
                binding.playerView.keepScreenOn = false
                AnalyticsTracker.sharedInstance.track(AnalyticsEvent.VideoAction(PlayerState.Pause,title))
            }
            else->{}
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back enters picture-in-picture until handlePipExit clears pipAllowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && pipAllowed) enterPictureInPicture()
        else super.onBackPressed()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        playbackPosition = savedInstanceState!!.getLong(videoPositionKey)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        playbackPosition = savedInstanceState.getLong(videoPositionKey)
    }

    override fun onResume() {
        super.onResume()
        if (playbackPosition > 0L && !shouldResume) player.seekTo(playbackPosition)
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putLong(videoPositionKey,player.currentPosition)
        super.onSaveInstanceState(outState, outPersistentState)
        // Skipped after playback ends so the delete done in STATE_ENDED is not undone by a late
        // save.
        if (!ended) {
            positionStore.savePosition(videoId, player.currentPosition)
            positionStore.commitPending()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(videoPositionKey,player.currentPosition)
        super.onSaveInstanceState(outState)
        if (!ended) {
            positionStore.savePosition(videoId, player.currentPosition)
            positionStore.commitPending()
        }
    }

    override fun onStart() {
        super.onStart()
        // A fresh player is built on each start because onStop releases the previous one.
        player = SimpleExoPlayer.Builder(this).build()
        binding.playerView.player = player
        player.addListener(this)
        player.setPlayWhenReady(true)
        mediaSessionCompat = MediaSessionCompat(this, packageName)
        MediaSessionConnector(mediaSessionCompat).setPlayer(player)
        mediaSessionCompat.setActive(true)
        resolveAndPlay()
    }

    override fun onStop() {
        super.onStop()
        binding.playerView.player = null
        player.release()
        mediaSessionCompat.release()
        // On devices with picture-in-picture, stopping also finishes the activity and removes its
        // task.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        finishAndRemoveTask()
    }

    override fun onUserLeaveHint() {
        // Pressing home or switching apps moves playback into picture-in-picture when the device
        // allows it.
        super.onUserLeaveHint()
        enterPictureInPicture()
    }
}
