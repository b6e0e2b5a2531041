package playback

/**
 * Values are clamped. total, limit and position never read below 0, and speed never reads below 1,
 * so 0.5f reads as 1f.
 */
class BoundedPlaybackState(itemCount: Int, maxListSize: Int, initialPosition: Int, initialSpeed: Float) {

    var total: Int = 0
        get() = 0.coerceAtLeast(field)
        private set

    private var limit: Int = 0

    var position: Int = 0
        set(value) {
            field = 0.coerceAtLeast(value)
        }

    private var speed: Float = 1.0f

    fun getLimit(): Int {
        return 0.coerceAtLeast(limit)
    }

    fun getSpeed(): Float {
        return 1f.coerceAtLeast(speed)
    }

    fun update(itemCount: Int, maxListSize: Int, playbackPosition: Int, playbackSpeed: Float) {
        total = itemCount
        limit = maxListSize
        position = playbackPosition
        speed = playbackSpeed
    }

    init {
        update(itemCount, maxListSize, initialPosition, initialSpeed)
    }
}
