/*
 * Holds the feed screen's state: either a full feed snapshot with loading, login and error flags,
 * or a progress report for one item.
 */
package app.feed3

import io.realm.RealmObject

sealed interface FeedViewState {
    data class Feed(
        val isLoading: Boolean = true,
        val isLoggedIn: Boolean = false,
        val feed: List<RealmObject> = emptyList(),
        val error: Error? = null
    ) : FeedViewState

    data class ProgressUpdate(
        val id: String = "",
        val fileSize: Long = 0,
        val progress: Int = 0
    ): FeedViewState
}
