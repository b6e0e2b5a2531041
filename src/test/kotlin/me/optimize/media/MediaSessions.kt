/*
 * Replaces the system media session service with in-process objects. SessionManagerShadow answers
 * each new MediaSession with a Session behind an ISession proxy. The session's controller proxy
 * forwards transport commands to the session's callback, and state or metadata set on the session
 * is stored and pushed to every registered controller callback. ParamsMediaPlayer adds kept
 * playback params to ShadowMediaPlayer.
 */
package me.optimize.media

import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.view.KeyEvent
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers.createDelegatingProxy

/**
 * Stands in for Android's media session service (system_server), which Robolectric leaves as a
 * do-nothing proxy: a session's state and metadata reach its controllers, and a controller's
 * transport controls and media buttons reach the session's callback. Use with
 * `@Config(shadows = [RealMediaController::class, SessionManagerShadow::class])`.
 */
object MediaSessions {
    /**
     * cb is the MediaSession's callback stub, where every controller command ends.
     */
    class Session(val cb: ISessionCallback) {
        var state: PlaybackState? = null
        var metadata: MediaMetadata? = null
        val callbacks = ArrayList<ISessionControllerCallback>()
        /**
         * createDelegatingProxy forwards each interface call to the delegate's method with the
         * same name and parameters, so the names and signatures here must match
         * ISessionController.
         */
        private val controller = createDelegatingProxy(ISessionController::class.java, Controller(this))

        fun asBinder() = Binder()
        fun getController(): ISessionController = controller
        /**
         * Iterates over a copy, so a callback that unregisters during the call does not change the
         * list being walked.
         */
        fun setPlaybackState(s: PlaybackState?) { state = s; callbacks.toList().forEach { it.onPlaybackStateChanged(s) } }
        /**
         * Only the metadata is kept and announced; the other parameters match the ISession method
         * the proxy forwards.
         */
        fun setMetadata(m: MediaMetadata?, duration: Long, description: String?) { metadata = m; callbacks.toList().forEach { it.onMetadataChanged(m) } }
    }

    /**
     * Its methods are reached only by reflection through the proxy, hence the unused suppression.
     */
    @Suppress("unused")
    class Controller(private val s: Session) {
        private val binder = Binder()
        fun asBinder() = binder
        fun registerCallback(pkg: String?, cb: ISessionControllerCallback) { s.callbacks.add(cb) }
        fun unregisterCallback(cb: ISessionControllerCallback) { s.callbacks.remove(cb) }
        fun getPlaybackState() = s.state
        fun getMetadata() = s.metadata
        /**
         * Each command passes 0 as the caller's pid and uid.
         */
        fun play(pkg: String?) = s.cb.onPlay(pkg, 0, 0)
        fun pause(pkg: String?) = s.cb.onPause(pkg, 0, 0)
        fun stop(pkg: String?) = s.cb.onStop(pkg, 0, 0)
        fun rewind(pkg: String?) = s.cb.onRewind(pkg, 0, 0)
        fun fastForward(pkg: String?) = s.cb.onFastForward(pkg, 0, 0)
        fun seekTo(pkg: String?, pos: Long) = s.cb.onSeekTo(pkg, 0, 0, pos)
        fun prepareFromUri(pkg: String?, uri: Uri?, extras: Bundle?) = s.cb.onPrepareFromUri(pkg, 0, 0, uri, extras)
        fun sendCustomAction(pkg: String?, action: String?, args: Bundle?) = s.cb.onCustomAction(pkg, 0, 0, action, args)
        fun sendMediaButton(pkg: String?, key: KeyEvent?): Boolean {
            // The key event travels inside an ACTION_MEDIA_BUTTON intent, and the button is always
            // reported as handled.
            s.cb.onMediaButtonFromController(pkg, 0, 0, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))
            return true
        }
    }
}

/** MediaSessionManager handing each new MediaSession a [MediaSessions.Session] (Robolectric's gives none). */
@Implements(MediaSessionManager::class)
class SessionManagerShadow {
    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun createSession(cb: MediaSession.CallbackStub, tag: String?, info: Bundle?): ISession =
        createDelegatingProxy(ISession::class.java, MediaSessions.Session(cb))
}

/** Lets MediaController's own code run (talking to [MediaSessions]) instead of Robolectric's ShadowMediaController. */
@Implements(MediaController::class)
class RealMediaController

/** ShadowMediaPlayer, which leaves MediaPlayer's native playback params null, keeping them as a device does. */
@Implements(MediaPlayer::class)
class ParamsMediaPlayer : ShadowMediaPlayer() {
    /**
     * Starts at 1x, so a read before any set still returns a speed.
     */
    private var params = PlaybackParams().setSpeed(1f)

    @Implementation
    fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    fun setPlaybackParams(p: PlaybackParams) { params = p }
}
