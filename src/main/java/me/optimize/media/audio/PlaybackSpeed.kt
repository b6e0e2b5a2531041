/*
 * Cycles through four playback rates in the order NORMAL, MODERATE, FAST, SUPERFAST and then back
 * to NORMAL. Each constant supplies the speed button label, the rate multiplier sent to the
 * service, and its successor through next. For example, three presses from NORMAL reach SUPERFAST
 * and send 2.0, and a fourth press returns to 1.0.
 */
package me.optimize.media.audio

enum class PlaybackSpeed {
    NORMAL {
        override fun next(): PlaybackSpeed {
            return PlaybackSpeed.MODERATE
        }

        override fun description(): String {
            return "1 X"
        }

        override fun speedValue(): Float {
            return 1.0f
        }
    },
    MODERATE {
        override fun next(): PlaybackSpeed {
            return PlaybackSpeed.FAST
        }

        override fun description(): String {
            return "1.25 X"
        }

        override fun speedValue(): Float {
            return 1.25f
        }
    },

    FAST {
        override fun next(): PlaybackSpeed {
            return PlaybackSpeed.SUPERFAST
        }

        override fun description(): String {
            return "1.5 X"
        }

        override fun speedValue(): Float {
            return 1.5f
        }
    },
    SUPERFAST {
        override fun next(): PlaybackSpeed {
            return PlaybackSpeed.NORMAL
        }

        override fun description(): String {
            return "2.0 X"
        }

        override fun speedValue(): Float {
            return 2.0f
        }
    };

    abstract fun description(): String

    abstract fun next(): PlaybackSpeed

    abstract fun speedValue(): Float
}
