/*
 * Turns an integer download progress into a status, merges many statuses into one, and gives each
 * status its icon and title resources. fromValue treats 0 as not started, 1 as queued and 100 as
 * completed. reduce ranks the statuses: an error anywhere wins, then an active download, then the
 * mixes that involve Queued.
 */
package me.optimize.data.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import me.optimize.R

enum class DownloadStatus {
    NotStarted,
    Queued,
    Downloading,
    Completed,
    Error;

    companion object {
        /**
         * Any value outside 0..100, such as -1 or 150, becomes Error, and 1 means Queued rather
         * than one percent downloaded.
         */
        fun fromValue(progress: Int): DownloadStatus {
            return when (progress) {
                0 -> NotStarted
                1 -> Queued
                100 -> Completed
                in 2..99 -> Downloading
                else -> Error
            }
        }

        //reduce to a single status from multiple statuses
        fun reduce(array: Array<DownloadStatus>): DownloadStatus {
            // Without this early return, an empty array would reach the all check below, which is
            // true for empty input, and come out Queued.
            if (array.isEmpty()) return NotStarted
            if (array.contains(Error)) return Error
            if (array.contains(Downloading)) return Downloading
            if (array.all { it == Queued }) return Queued
            if (array.contains(Queued)) {
                if (array.contains(NotStarted)) return Queued
                // Queued mixed with Completed, for example [Queued, Completed], reads as
                // Downloading because part of the set is done and part still waits, while [Queued,
                // NotStarted] gives Queued.
                if (array.contains(Completed)) return Downloading
            }
            if (array.all { it == Completed }) return Completed
            // Any remaining mix, such as [Completed, NotStarted], falls back to NotStarted.
            return NotStarted
        }
    }

    @get:DrawableRes
    val icon: Int
        get() {
            return when (this) {
                NotStarted -> R.drawable.ic_sync_grey
                Queued, Downloading -> R.drawable.ic_sync_gradient
                Completed -> R.drawable.ic_sync_blue
                Error -> R.drawable.ic_sync_red
            }
        }

    @get:StringRes
    val title: Int
        get() {
            return when (this) {
                NotStarted -> R.string.sync_offline
                Queued -> R.string.queued
                Downloading -> R.string.syncing
                Completed -> R.string.sync_completed
                Error -> R.string.sync_error
            }
        }
}
