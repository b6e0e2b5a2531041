/*
 * Wraps one MediaPlayer as a state machine for speech audio from a Uri, reporting state changes
 * and periodic progress to optional listeners. load() moves to PREPARING and starts an async
 * prepare; play and seek requests made before preparation are held in playOnPrepare and
 * seekOnPrepare and replayed by onPrepared. While playing, a single-thread scheduler ticks every
 * PROGRESSION_DELTA ms and posts to a Handler, which builds a BoundedPlaybackState for the
 * progress listener. MediaPlayer queries are gated by isPrepared(). After release() neither the
 * MediaPlayer nor the scheduler can be used again.
 */
package app.media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import logging.Logger
import me.optimize.media.audio.PlayerState
import playback.BoundedPlaybackState
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class AudioPlayer(private val context: Context) : 
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnInfoListener {

    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Set when play() arrives before preparation; consumed by onPrepared and cleared by pause,
     * reset and release.
     */
    private var playOnPrepare: Boolean = false
    /**
     * Latest 0-100 value from onBufferingUpdate, reset to 0 by load().
     */
    private var bufferPercent = 0
    /**
     * Pending seek in ms; 0 means none, and a seek made while prepared clears it.
     */
    private var seekOnPrepare = 0
    private var playbackState: PlayerState = PlayerState.IDLE
    private val executorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Bound to the Looper of the thread that constructs the player; constructing on a thread
     * without a Looper throws.
     */
    private val handler = Handler()
    private var stateListener: ((PlayerState, PlayerState) -> Unit)? = null
    /**
     * Receives null whenever the player is not prepared.
     */
    private var progressListener: ((BoundedPlaybackState?) -> Unit)? = null

    init {
        initMediaPlayer()
    }

    /**
     * setDataSource is only legal on an idle MediaPlayer, so a player that already holds a source
     * needs reset() first; otherwise the exception lands in the catch and the state becomes ERROR.
     */
    fun load(uri: Uri) {
        bufferPercent = 0
        setState(PlayerState.PREPARING)
        try {
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            setState(PlayerState.ERROR)
            Logger.exception(e)
        }
    }

    fun setProgressListener(listener: ((BoundedPlaybackState?) -> Unit)?) {
        progressListener = listener
    }

    fun setStateListener(listener: ((PlayerState, PlayerState) -> Unit)?) {
        stateListener = listener
    }

    /**
     * Returns the MediaPlayer to its idle state so load() can be called again.
     */
    fun reset() {
        setState(PlayerState.IDLE)
        stopProgressTimer()
        try {
            mediaPlayer.reset()
        } catch (e: Exception) {
            Logger.exception(e)
        }
        // Cleared so a pending play or seek request does not fire on the next prepare.
        playOnPrepare = false
        seekOnPrepare = 0
    }

    /**
     * Unlike reset(), the MediaPlayer and executor cannot be reused afterwards; a new AudioPlayer
     * is needed.
     */
    fun release() {
        setState(PlayerState.IDLE)
        stopProgressTimer()
        try {
            mediaPlayer.release()
        } catch (e: Exception) {
            Logger.exception(e)
        }
        playOnPrepare = false
        executorService.shutdown()
    }

    /**
     * Clears playOnPrepare even when not playing, so pausing during PREPARING cancels the pending
     * auto-start.
     */
    fun pause() {
        if (isPlaying()) {
            mediaPlayer.pause()
            setState(PlayerState.PAUSED)
            stopProgressTimer()
        }
        playOnPrepare = false
    }

    /**
     * Example: play(5000) while PREPARING sets playOnPrepare and stores 5000 as the pending seek;
     * onPrepared then calls play(5000), which seeks to 5000 and starts.
     */
    fun play(playFromTime: Int? = null) {
        if (isPrepared()) {
            if (playFromTime != null) seekTo(playFromTime)
            mediaPlayer.start()
            setState(PlayerState.PLAYING)
            startProgressTimer()
        } else {
            playOnPrepare = true
            if (playFromTime != null && playFromTime > 0) seekTo(playFromTime)
        }
    }

    /**
     * Example: at 12,000 ms this seeks to 42,000; when not prepared the position reads 0, so
     * 30,000 is stored as the pending seek.
     */
    fun skipForward() {
        seekTo(getCurrentPosition() + Defaults.SKIP_DELTA)
    }

    /**
     * Example: at 12,000 ms, 12,000 minus 30,000 is clamped to 0.
     */
    fun skipBack() {
        seekTo(Math.max(0, getCurrentPosition() - Defaults.SKIP_DELTA))
    }

    fun isPlaying(): Boolean = isPrepared() && mediaPlayer.isPlaying

    fun getDuration(): Int = if (isPrepared()) mediaPlayer.duration else 0

    /**
     * Returns false and changes nothing while unprepared, so the caller has to apply the speed
     * again after PREPARED.
     */
    fun setPlaybackSpeed(speed: Float): Boolean {
        return if (isPrepared()) {
            val playbackParams = mediaPlayer.playbackParams
            playbackParams.setSpeed(speed)
            playbackParams.audioFallbackMode = PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT
            mediaPlayer.playbackParams = playbackParams
            true
        } else false
    }

    /**
     * When prepared, pendingSeek stays 0, so the stored seek is cleared; when not, a later call
     * overwrites an earlier one and the last request wins.
     */
    fun seekTo(timeMillis: Int) {
        var pendingSeek = 0
        if (isPrepared()) {
            mediaPlayer.seekTo(timeMillis)
            notifyProgress()
        } else {
            // Remembered until the player is prepared
            pendingSeek = timeMillis
        }
        seekOnPrepare = pendingSeek
    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        bufferPercent = percent
        Logger.debug("\uD83D\uDCFB onBufferingUpdate $percent")
        if (isPrepared()) notifyProgress()
    }

    override fun onCompletion(mp: MediaPlayer?) {
        setState(PlayerState.COMPLETED)
        stopProgressTimer()
        Logger.debug("\uD83D\uDCFB onCompletion")
    }

    /**
     * Returning false makes MediaPlayer also call onCompletion, so the state listener sees ERROR
     * followed by COMPLETED.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        setState(PlayerState.ERROR)
        Logger.error("MediaPlayer failed during an asynchronous operation with ${ when (what) {
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "MEDIA_ERROR_SERVER_DIED"
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> "MEDIA_ERROR_UNKNOWN"
            else -> "MEDIA_ERROR_UNEXPECTED" } } - ${ when (extra) {
            MediaPlayer.MEDIA_ERROR_IO -> "MEDIA_ERROR_IO"
            MediaPlayer.MEDIA_ERROR_MALFORMED -> "MEDIA_ERROR_MALFORMED"
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "MEDIA_ERROR_TIMED_OUT"
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "MEDIA_ERROR_UNSUPPORTED"
            else -> "UNEXPECTED" } }")
        return false
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Logger.warn("MediaPlayer communicated a warning: ${ when (what) {
            MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> "MEDIA_INFO_BAD_INTERLEAVING"
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> "MEDIA_INFO_BUFFERING_END"
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> "MEDIA_INFO_BUFFERING_START"
            MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> "MEDIA_INFO_METADATA_UPDATE"
            MediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> "MEDIA_INFO_NOT_SEEKABLE"
            MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT -> "MEDIA_INFO_SUBTITLE_TIMED_OUT"
            MediaPlayer.MEDIA_INFO_UNKNOWN -> "MEDIA_INFO_UNKNOWN"
            MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE -> "MEDIA_INFO_UNSUPPORTED_SUBTITLE"
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> "MEDIA_INFO_VIDEO_RENDERING_START"
            MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> "MEDIA_INFO_VIDEO_TRACK_LAGGING"
            else -> "MEDIA_UNEXPECTED_INFO" } } - $extra")
        return false
    }

    /**
     * Either branch goes through seekTo, which clears seekOnPrepare once the player is prepared.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        setState(PlayerState.PREPARED)
        Logger.debug("\uD83D\uDCFB onPrepared")
        if (playOnPrepare) play(seekOnPrepare) else seekTo(seekOnPrepare)
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
        Logger.debug("\uD83D\uDCFB onSeekComplete")
    }

    /**
     * Runs once from init, so the lateinit mediaPlayer is set before any public method can touch
     * it.
     */
    private fun initMediaPlayer() {
        mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioAttributes(createAudioAttributes())
        mediaPlayer.setOnInfoListener(this)
        mediaPlayer.setOnErrorListener(this)
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnSeekCompleteListener(this)
        mediaPlayer.setOnBufferingUpdateListener(this)
    }

    private fun createAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build()
    }

    private fun isPrepared(): Boolean = PlayerState.isLoadedState(playbackState)

    private fun getCurrentPosition(): Int = if (isPrepared()) mediaPlayer.currentPosition else 0

    private fun notifyProgress() {
        progressListener?.invoke(buildPlaybackState())
    }

    /**
     * Cancelling first keeps a single task running; the isShutdown check stops scheduling after
     * release(), where the executor would reject it. First tick after 100 ms, then every 500 ms.
     */
    private fun startProgressTimer() {
        stopProgressTimer()
        if (!executorService.isShutdown) progressTask = executorService.scheduleAtFixedRate(
                { runProgressUpdate() },
                Defaults.PROGRESSION_START_DELAY,
                Defaults.PROGRESSION_DELTA,
                TimeUnit.MILLISECONDS
        )
    }

    private fun stopProgressTimer() {
        // cancel(false) does not interrupt a tick in progress, and a post already queued on the
        // handler can still deliver one more progress update.
        progressTask?.cancel(false)
    }

    private fun runProgressUpdate() {
        // By posting on the main thread, we make sure that the rendering of the progress state and playback state are
        // not out of sync.
        handler.post(progressRunnable)
    }

    /**
     * One Runnable reused for every tick rather than a new one per post.
     */
    private val progressRunnable = Runnable { notifyProgress() }

    /**
     * The listener is called synchronously on the caller's thread, even when the new state equals
     * the old one.
     */
    private fun setState(state: PlayerState) {
        val oldState = playbackState
        playbackState = state
        stateListener?.invoke(oldState, state)
    }

    /**
     * Null until the first startProgressTimer; a cancelled task stays referenced until replaced.
     */
    private var progressTask: ScheduledFuture<*>? = null

    private fun buildPlaybackState(): BoundedPlaybackState? {
        if (!isPrepared()) return null

        val position = getCurrentPosition()
        val duration = getDuration()
        // Converts the buffered percent to ms: 40% of a 200,000 ms track gives 80,000.
        val buffer = (bufferPercent * duration / 100)
        val speed: Float = mediaPlayer.playbackParams.speed

        return BoundedPlaybackState(position, buffer, duration, speed)
    }


    /**
     * SKIP_DELTA is 30,000 ms; progress ticks start after 100 ms and repeat every 500 ms.
     */
    companion object Defaults {
        const val SKIP_DELTA = 30 * 1000
        const val PROGRESSION_DELTA = (1000 / 2).toLong()
        const val PROGRESSION_START_DELAY = 100L
    }
}
