/*
 * Pauses playback through a MediaController on the given session token when the system broadcasts
 * that audio is about to become noisy, such as when headphones are unplugged. The registered flag
 * makes repeated register calls register once and makes unregister a no-op when nothing is
 * registered, since unregisterReceiver throws for a receiver that is not registered.
 */
package app.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.session.MediaController
import android.media.session.MediaSession

class NoisyReceiver(private val context: Context, sessionToken: MediaSession.Token) : BroadcastReceiver() {
    private val mediaController = MediaController(context, sessionToken)
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private var registered: Boolean = false

    fun register() {
        if (!registered) {
            context.registerReceiver(this, intentFilter)
            registered = true
        }
    }

    fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            // Goes through the session's transport controls, so the pause is handled by the
            // session callback rather than by a player directly.
            mediaController.transportControls.pause()
        }
    }
}
