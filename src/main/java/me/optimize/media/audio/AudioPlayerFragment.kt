/*
 * Drives the audio player screen by connecting to MediaPlaybackService through a
 * MediaBrowserCompat and then steering playback with a MediaControllerCompat. onCreate starts the
 * service if needed and builds the browser, and onStart connects. Once connected, the controller
 * is stored on the activity, and connectController loads or rebinds media, wires the buttons and
 * seek bar, and registers controllerCallback. Playback state and metadata changes then flow back
 * through bindPlaybackState and bindMetadata into the view binding. onStop unregisters the
 * callback and disconnects, and a Stop event on the bus finishes the activity while the fragment
 * is resumed.
 */
package me.optimize.media.audio

import android.content.ComponentName
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import app.binding.AudioPlayerBinding
import app.tracking.AnalyticsTracker
import app.tracking.Clock
import com.squareup.picasso.Picasso
import eventbus.EventBus
import eventbus.registerSubscriber
import events.MediaPlayerEvent
import logging.Logger
import me.optimize.R
import me.optimize.data.model.PostType
import me.optimize.media.MediaPlaybackService

class AudioPlayerFragment : Fragment() {

    /**
     * Built in onCreate, which must run before the onStart connect and the onStop disconnect that
     * use it.
     */
    private lateinit var mediaBrowser: MediaBrowserCompat

    /**
     * Non-null only between onCreateView and onDestroyView; mBinding throws outside that window
     * because of the `!!`.
     */
    private var binding: AudioPlayerBinding? = null
    private val mBinding get() = binding!!
    /**
     * True while the user drags the seek bar, so incoming positions do not move the thumb or the
     * time label under their finger.
     */
    private var isSeeking = false
    /**
     * Held only by this fragment instance and starts at NORMAL each time; the service is told
     * about changes only through the speed button's custom action.
     */
    private var playbackSpeed = PlaybackSpeed.NORMAL

    /**
     * onConnected puts the controller on the activity, so that connectController and onStop can
     * later fetch it with getMediaController instead of holding their own reference.
     */
    private val connectionCallback: MediaBrowserCompat.ConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            val mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken)
            MediaControllerCompat.setMediaController(requireActivity(), mediaController)
            connectController()
        }

        override fun onConnectionFailed() {
            Logger.log("📻 The Service has refused our connection")
            // Both failure paths stop the service only if it is still flagged as running.
            if (MediaPlaybackService.ServiceController.isRunning) {
                MediaPlaybackService.ServiceController.stopService(requireContext())
            }
        }

        override fun onConnectionSuspended() {
            Logger.log("📻 The Service has crashed. Disable transport controls until it automatically reconnects")
            if (MediaPlaybackService.ServiceController.isRunning) {
                MediaPlaybackService.ServiceController.stopService(requireContext())
            }
        }
    }

    /**
     * Null updates are dropped; non-null ones are logged and handed to the matching bind method.
     */
    private var controllerCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            if (state == null) {
                return
            }
            Logger.log("🔈 MediaControllerCompat.Callback.onPlaybackStateChanged $state")
            bindPlaybackState(state)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            if (metadata == null) {
                return
            }
            Logger.log("🔈 MediaControllerCompat.Callback.onMetadataChanged $metadata")
            bindMetadata(metadata)
        }
    }

    /**
     * The audio type badge is shown only when the arguments carry "audio_player_type"; otherwise
     * it stays as the layout defines it.
     */
    private fun bindPlayerType() {
        setToolbarTitle()

        if (arguments != null) {
            val playerType = requireArguments().getString("audio_player_type")
            if (playerType != null) {
                val audioTypeBox = mBinding.audioTypeBox
                audioTypeBox.visibility = View.VISIBLE
                audioTypeBox.text = playerType
            }
        }
    }

    /**
     * Positions and duration are used in the same unit as the seek bar, so duration 180000 sets
     * max 180000 and position 60000 puts the thumb a third of the way. A duration of zero or less
     * shows the loading text and keeps the previous max.
     */
    private fun updateProgress(currentPosition: Long, bufferedPosition: Long, duration: Long): Boolean {

        if (duration > 0) {
            mBinding.seekBar.max = duration.toInt()
            mBinding.durationTextView.text = Clock.formatTime(duration)
        } else {
            mBinding.durationTextView.text = getString(R.string.loading)
        }

        if (isSeeking.not()) {
            mBinding.seekBar.secondaryProgress = bufferedPosition.toInt()
            mBinding.seekBar.progress = currentPosition.toInt()
            mBinding.currentTimeTextView.text = Clock.formatTime(currentPosition)
        }

        return true
    }

    /**
     * Fills title, subtitle, art and author from the metadata the service publishes.
     */
    private fun bindMetadata(metadata: MediaMetadataCompat) {

        if (isAdded.not()) {
            // We cannot manipulate the UI since the ui has already been destroyed
            return
        }

        mBinding.titleTextView.text = metadata.getString(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)

        mBinding.subtitleTextView.text = metadata.getString(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)

        val postType = metadata.getString("me.optimize.android.media.post_type")

        // Note posts get a portrait 120x165 dp frame with the image stretched to fit; every other
        // type gets a 250x145 dp landscape frame.
        if (PostType.fromString(postType) == PostType.Note) {
            val width = 120.0f
            val height = 165.0f
            setArtSize(width, height)
            mBinding.thumbnailImageView.scaleType = ImageView.ScaleType.FIT_XY
        } else {
            val width = 250.0f
            val height = 145.0f
            setArtSize(width, height)
        }

        // With no icon URI the default art is shown, and showDefaultArt resizes the frame to
        // 145x145 dp, overriding the size just set.
        val imageUri = metadata.description.iconUri
        if (imageUri != null) {
            loadArt(imageUri.toString())
        } else {
            showDefaultArt()
        }

        val author = metadata.getString("me.optimize.android.media.author")

        // A missing author leaves the label as it was, while an empty one hides it with INVISIBLE,
        // which keeps its space in the layout.
        if (author != null) {
            if (author.isNotEmpty() == true) {
                mBinding.authorTextView.text = String.format(getString(R.string.by_author), author)
                mBinding.authorTextView.visibility = View.VISIBLE
            } else {
                mBinding.authorTextView.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * Updates the toggle icon, tracks an analytics event and refreshes progress; since every call
     * tracks an event, repeated updates of the same state are tracked repeatedly.
     */
    private fun bindPlaybackState(state: PlaybackStateCompat?) {

        if (state == null) {
            return
        }

        // The title is only an analytics label. It falls back to empty when state.extras is null or
        // lacks the display title.
        val title = if (state.extras != null) {
            state.extras?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE) ?: ""
        } else {
            ""
        }

        // Only STATE_PLAYING shows the pause icon. STATE_ERROR shows the error text and leaves the
        // icon alone. Any other state, such as paused, buffering or stopped, shows the play icon
        // and is tracked as Pause.
        when (state.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                mBinding.playToggleButton.setImageResource(R.drawable.ic_pause)
                AnalyticsTracker.sharedInstance.track(
                    AnalyticsTracker.AnalyticsEvent.AudioAction(AnalyticsTracker.PlayerState.Playing, title))
            }
            PlaybackStateCompat.STATE_ERROR -> {
                mBinding.errorTextView.setText(R.string.media_player_error)
                mBinding.errorTextView.visibility = View.VISIBLE
                AnalyticsTracker.sharedInstance.track(
                    AnalyticsTracker.AnalyticsEvent.AudioAction(AnalyticsTracker.PlayerState.Error, title))
            }
            else -> {
                mBinding.playToggleButton.setImageResource(R.drawable.ic_play)
                AnalyticsTracker.sharedInstance.track(
                    AnalyticsTracker.AnalyticsEvent.AudioAction(AnalyticsTracker.PlayerState.Pause, title))
            }
        }

        // Duration comes from the state extras. Bundle.getLong yields 0 for a missing key and null
        // extras fall back to 0L, so both cases show the loading text.
        updateProgress(state.position,
            state.bufferedPosition,
            state.extras?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L)
    }

    /**
     * Always sets the fixed "Listen" title; the cast throws ClassCastException if the fragment is
     * hosted by any other activity.
     */
    private fun setToolbarTitle() {
        val playerType = if (arguments != null) {
            requireArguments().getString("audio_player_type")
        } else {
            null
        }
        val title = "Listen"

        (activity as AudioPlayerActivity).setStyledTitle(title)
    }

    private fun showDefaultArt() {
        val width = 145.0f
        val height = 145.0f
        setArtSize(width, height)

        // Picasso loads the bundled drawable into the thumbnail.
        Picasso.get().load(R.drawable.ic_master_class_mp3).into(mBinding.thumbnailImageView)
    }

    private fun loadArt(url: String) {
        // An empty URL leaves whatever image the view already shows.
        if (url.isEmpty()) {
            return
        }

        Picasso.get()
            .load(url)
            .placeholder(R.drawable.ic_image_placeholder)
            .into(mBinding.thumbnailImageView)
    }

    /**
     * Converts dp to pixels with the display density, so 250 dp at density 2.0 becomes 500 px, and
     * writes into the existing layout params.
     */
    private fun setArtSize(dpWidth: Float, dpHeight: Float) {

        mBinding.thumbnailImageView.layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dpWidth, resources.displayMetrics).toInt()

        mBinding.thumbnailImageView.layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dpHeight, resources.displayMetrics).toInt()
    }

    /**
     * Requires the controller to have been set on the activity by onConnected. There are three
     * cases: nothing loaded prepares and plays the argument URL, a different media id starts the
     * new request, and the same id only rebinds the current metadata.
     */
    fun connectController() {

        val mediaController = MediaControllerCompat.getMediaController(requireActivity())

        // No current metadata means nothing is loaded yet, so the source URL and full arguments
        // are handed over before play is sent.
        if (mediaController.metadata == null) {
            val sourceUrl = requireArguments().getString("me.optimize.android.media.source_url")
            // The full arguments go along as the prepare extras, so the service receives every
            // value the activity was launched with.
            mediaController.transportControls.prepareFromUri(Uri.parse(sourceUrl), arguments)
            mediaController.transportControls.play()
        } else {
            val currentMetadata = mediaController.metadata
            val description = currentMetadata?.description
            val mediaId = description?.mediaId
            // When the loaded media has no id, nothing is prepared or rebound, and only the
            // controls and callback below are wired.
            if (mediaId != null) {
                val arguments = this.arguments
                if (arguments != null && mediaId != arguments.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
                    // User has issued a new media request

                    val sourceUrl = arguments.getString("me.optimize.android.media.source_url")
                            ?: throw IllegalArgumentException("SOURCE_URL is missing")

                    mediaController.transportControls.prepareFromUri(Uri.parse(sourceUrl), arguments)
                    mediaController.transportControls.play()
                } else {
                    // We are about to re-play the current media.
                    bindMetadata(currentMetadata!!)
                }
            }
        }

        // The listeners are set again on every connection and replace the previous ones, so each
        // click goes to the newest controller.
        mBinding.playToggleButton.setOnClickListener {

            // The state is read at click time, so any state other than playing sends play.
            if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                mediaController.transportControls.pause()
            } else {
                mediaController.transportControls.play()
            }
        }

        mBinding.rewindButton.setOnClickListener { mediaController.transportControls.rewind() }
        mBinding.fastForwardButton.setOnClickListener { mediaController.transportControls.fastForward() }
        // Advances the cycle and sends the new rate as a "playback_rate" custom action; from
        // NORMAL one press shows "1.25 X" and sends 1.25.
        mBinding.speedToggleButton.setOnClickListener {
            playbackSpeed = playbackSpeed.next()
            mBinding.speedToggleButton.text = playbackSpeed.description()
            val extras = Bundle()
            extras.putFloat("args_playback_rate", playbackSpeed.speedValue())
            mediaController.transportControls.sendCustomAction("playback_rate", extras)
        }

        mBinding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Holds -1 while no drag is in progress. Touch start seeds it with the current
            // progress, so a tap without movement seeks to where the thumb already was.
            private var seekProgress: Int = -1

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

                // Changes made by updateProgress are not from the user and must not overwrite the
                // pending seek target.
                if (fromUser.not()) {
                    return
                }

                seekProgress = progress
                mBinding.currentTimeTextView.text = Clock.formatTime(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
                seekProgress = seekBar.progress
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // isSeeking is cleared before seeking, so the next state update moves the thumb
                // again.
                isSeeking = false
                mediaController.transportControls.seekTo(seekProgress.toLong())
                seekProgress = -1
            }
        })

        // Display the initial state
        mediaController.registerCallback(controllerCallback)
        // The callback only reports later changes, so the state at connect time is bound here by
        // hand.
        bindPlaybackState(mediaController.playbackState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The service is started before the browser exists, so the connection in onStart finds it
        // running.
        if (MediaPlaybackService.ServiceController.isRunning.not()) {
            // MediaPlaybackService is being launched here for the first time
            MediaPlaybackService.ServiceController.startService(requireContext())
        }

        mediaBrowser = MediaBrowserCompat(context,
            ComponentName(requireContext(), MediaPlaybackService::class.java),
            connectionCallback,
            null)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = AudioPlayerBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // Drops the Stop subscription made in onResume, so the bus only holds this fragment while
        // it is resumed.
        EventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Routes the hardware volume keys to the music stream while this screen is shown.
        requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC)

        val disposable = EventBus.eventSubject
            .ofType(MediaPlayerEvent.Stop::class.java)
            .subscribe { event ->
                if (context == null) {
                    return@subscribe
                }
                activity?.finish()
            }

        // The subscription is tied to this fragment, so the unregister in onPause can release it.
        disposable.registerSubscriber(this)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the disconnect in onStop; each start leads to a new onConnected and a new
        // round of connectController.
        mediaBrowser.connect()
    }

    override fun onStop() {
        super.onStop()

        val mediaController = MediaControllerCompat.getMediaController(requireActivity())

        // The activity has no controller if the connection never completed, so there is no
        // callback to remove.
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback)
        }

        mediaBrowser.disconnect()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once the binding exists, because bindPlayerType writes to its views.
        bindPlayerType()
    }
}
