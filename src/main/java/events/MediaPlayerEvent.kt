package events

/**
 * Events of the audio playback service, posted on the EventBus.
 */
sealed class MediaPlayerEvent {
    /** Playback was stopped and the service is going away. */
    class Stop : MediaPlayerEvent()
}
