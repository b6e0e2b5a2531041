package me.optimize.media.audio

enum class PlayerState {

    IDLE,
    RETRIEVING,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    SEEKING,
    COMPLETED,
    ERROR;

    /**
     * Loaded excludes ERROR, IDLE and PREPARING. Active also excludes COMPLETED, so RETRIEVING
     * counts as both.
     */
    companion object {
        /**
         * Returns true if the given state is loaded, else false
         */
        fun isLoadedState(state: PlayerState): Boolean =
            state != ERROR && state != IDLE && state != PREPARING

        /**
         * Returns true if the given state is active, else false
         */
        fun isActiveState(state: PlayerState): Boolean =
            state != ERROR && state != IDLE && state != PREPARING && state != COMPLETED
    }
}
