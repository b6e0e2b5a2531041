/*
 * Routes a tap on a sync control to the SyncManager according to the post's download status, and
 * asks for confirmation in a dialog before deleting synced files.
 */
package app.sync

import android.content.Context
import android.content.DialogInterface
import app.ui.dialogs.CoachDialogs
import io.realm.RealmModel
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.MediaItem2

/**
 * Handles a tap on a post's sync control, on its card or its detail screen, by the post's
 * DownloadStatus: a post not synced yet starts syncing, a failed one is synced again, and any
 * other asks to delete its synced files first.
 */
object PostNavigator {

    fun handleSyncTap(post: Any, syncManager: SyncManager?, context: Context) {
        // With no sync manager the tap is ignored.
        syncManager ?: return
        // The post must be both a MediaItem2 and a RealmModel; if it is not, either cast throws
        // ClassCastException.
        val item = post as MediaItem2
        val realmPost = post as RealmModel
        when (item.downloadStatus) {
            DownloadStatus.NotStarted -> syncManager.syncPost(realmPost)
            DownloadStatus.Error -> syncManager.resyncPost(realmPost)
            else -> {
                val onPositive = DialogInterface.OnClickListener { _, _ ->
                    syncManager.deletePost(realmPost)
                    // The mixed feed is refreshed only after the user confirms and the deletion
                    // call has returned.
                    ContentSync.updateMixedFeed()
                }
                CoachDialogs.createDeleteSyncedDialog(context, item.title, onPositive).show()
            }
        }
    }
}
