/*
 * Mirrors the playback service's current track and play state in a small bar, and sends play,
 * pause and stop to it. The browser is created once in onCreate, connected in onStart and
 * disconnected in onStop. When it connects, a controller is built and registered, and its callback
 * then rebinds the views on every metadata or state change. All view writes go through the
 * nullable binding, so updates that arrive while no view exists are dropped.
 */
package media

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binding.MiniAudioPlayerBinding
import com.squareup.picasso.Picasso
import me.optimize.R
import me.optimize.media.MediaPlaybackService

/**
 * The small player bar a screen shows while MediaPlaybackService runs: title, subtitle and art of
 * the current track, play/pause and stop. Like the full player (AudioPlayerFragment) it reaches the
 * service through a media browser connection, held from start to stop.
 */
class AudioPlayerMiniFragment : Fragment() {

    /**
     * Assigned in onCreate, which always runs before onStart uses it.
     */
    private lateinit var mediaBrowser: MediaBrowserCompat
    /**
     * Non-null only between onConnected and onStop; button taps outside that window do nothing.
     */
    private var mediaController: MediaControllerCompat? = null
    /**
     * Cleared in onDestroyView, so callbacks that arrive later cannot touch views that no longer
     * exist.
     */
    private var binding: MiniAudioPlayerBinding? = null

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The session token is available only after connecting, so the controller cannot be
            // built any earlier.
            val controller = MediaControllerCompat(requireContext(), mediaBrowser.sessionToken)
            controller.registerCallback(controllerCallback)
            mediaController = controller
            // The current metadata and state are bound at once, because the callback reports only
            // later changes.
            controller.metadata?.let { bindMetadata(it) }
            bindPlaybackState(controller.playbackState)
        }
    }

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            bindPlaybackState(state)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            metadata?.let { bindMetadata(it) }
        }
    }

    private fun bindMetadata(metadata: MediaMetadataCompat) {
        val binding = binding ?: return
        binding.titleTextView.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
        binding.subtitleTextView.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
        metadata.description.iconUri?.let {
            Picasso.get()
                .load(it)
                .placeholder(R.drawable.ic_image_placeholder)
                .into(binding.thumbnailImageView)
        }
    }

    private fun bindPlaybackState(state: PlaybackStateCompat?) {
        val binding = binding ?: return
        // A null state, and every state other than playing, including buffering and paused, shows
        // the play icon.
        val isPlaying = state?.state == PlaybackStateCompat.STATE_PLAYING
        binding.playToggleButton.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The last argument passes no root hints to the service.
        mediaBrowser = MediaBrowserCompat(requireContext(),
            ComponentName(requireContext(), MediaPlaybackService::class.java),
            connectionCallback,
            null)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val binding = MiniAudioPlayerBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.playToggleButton.setOnClickListener {
            val controller = mediaController ?: return@setOnClickListener
            // The choice uses the controller's state at the moment of the tap, not the icon shown.
            if (controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
                controller.transportControls.pause()
            } else {
                controller.transportControls.play()
            }
        }
        // Stopping shuts the service down; the host then slides this bar out.
        binding.stopButton.setOnClickListener { mediaController?.transportControls?.stop() }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        mediaBrowser.connect()
    }

    override fun onStop() {
        super.onStop()
        // Unregistering before disconnecting stops state updates from reaching the fragment once
        // it is no longer started.
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
        mediaBrowser.disconnect()
    }
}
