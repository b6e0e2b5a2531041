package playback

/**
 * Values are clamped. position, bufferedPosition and duration never read below 0, and speed never
 * reads below 1, so 0.5f reads as 1f.
 */
class BoundedPlaybackState(initialPosition: Int, initialBufferedPosition: Int, initialDuration: Int, initialSpeed: Float) {

    var position: Int = 0
        get() = 0.coerceAtLeast(field)
        private set

    private var bufferedPosition: Int = 0

    var duration: Int = 0
        set(value) {
            field = 0.coerceAtLeast(value)
        }

    private var speed: Float = 1.0f

    fun getBufferedPosition(): Int {
        return 0.coerceAtLeast(bufferedPosition)
    }

    fun getSpeed(): Float {
        return 1f.coerceAtLeast(speed)
    }

    fun update(playbackPosition: Int, playbackBufferedPosition: Int, playbackDuration: Int, playbackSpeed: Float) {
        position = playbackPosition
        bufferedPosition = playbackBufferedPosition
        duration = playbackDuration
        speed = playbackSpeed
    }

    init {
        update(initialPosition, initialBufferedPosition, initialDuration, initialSpeed)
    }
}
