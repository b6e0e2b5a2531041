/*
 * Opens the media screens for a PlusOne: main audio, meditation audio, video and the worksheet.
 * Every method applies the same gate: a logged-in user or a free item may go ahead, and anyone
 * else sees the join dialog instead. On success a method starts an activity from the given
 * context, then tracks a media-action analytics event with the content type and the item's id. The
 * object keeps no state, so its methods can be called in any order and from any screen that has a
 * PlusOne.
 */
package app.plusone

import android.content.Context
import android.content.Intent
import app.sync.SyncManager
import app.tracking.AnalyticsTracker
import app.tracking.AnalyticsTracker.AnalyticsEvent
import app.ui.dialogs.CoachDialogs
import java.io.File
import me.optimize.data.model.ContentType
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.PlusOne
import me.optimize.media.audio.AudioPlayerActivity
import me.optimize.media.video.VideoPlayerActivity
import me.optimize.ui.activities.FileReaderActivity

object PlusOneActions {
    fun playAudio(plusOne: PlusOne, isLoggedIn: Boolean, context: Context) {
        if (isLoggedIn || plusOne.isFree) {
            // When audioInfo is null nothing happens at all: no player, no analytics event, and no
            // join dialog, because the login gate has already passed.
            plusOne.audioInfo?.run {
                // A completed download plays from the file named by the audio id inside the
                // downloads directory. Every other status streams from sourceUrl. For example, a
                // completed id "a1" resolves to the absolute path of downloads/a1.
                val fileUri = if (downloadStatus == DownloadStatus.Completed) {
                    File(SyncManager.getDownloadsDirectory(context), id).absolutePath
                } else {
                    sourceUrl
                }

                val extras = buildMediaExtras(fileUri)
                Intent(context, AudioPlayerActivity::class.java).apply {
                    putExtras(extras)
                    context.startActivity(this)
                }
                // The event is tracked only after startActivity returns, so a launch that throws
                // records nothing.
                AnalyticsTracker.sharedInstance.track(AnalyticsEvent.MediaAction(ContentType.Mp3, true, plusOne.id))
            }
        } else {
            CoachDialogs.createJoinDialog(context).show()
        }
    }

    fun playMeditation(plusOne: PlusOne, isLoggedIn: Boolean, context: Context) {
        if (isLoggedIn || plusOne.isFree) {
            // This mirrors playAudio but reads meditationAudioInfo and tags the event as
            // Meditation. A null meditationAudioInfo silently does nothing.
            plusOne.meditationAudioInfo?.run {
                val fileUri = if (downloadStatus == DownloadStatus.Completed) {
                    File(SyncManager.getDownloadsDirectory(context), id).absolutePath
                } else {
                    sourceUrl
                }

                val extras = buildMediaExtras(fileUri)
                Intent(context, AudioPlayerActivity::class.java).apply {
                    putExtras(extras)
                    context.startActivity(this)
                }
                AnalyticsTracker.sharedInstance.track(AnalyticsEvent.MediaAction(ContentType.Meditation, true, plusOne.id))
            }
        } else {
            CoachDialogs.createJoinDialog(context).show()
        }
    }

    fun playVideo(plusOne: PlusOne, isLoggedIn: Boolean, context: Context) {
        if (isLoggedIn || plusOne.isFree) {
            // Unlike the audio paths, this always launches and tracks. A missing videoInfo sends
            // an empty id to the player.
            Intent(
                context,
                VideoPlayerActivity::class.java
            ).apply {
                putExtra(
                    VideoPlayerActivity.videoIdExtra,
                    plusOne.videoInfo?.id ?: ""
                )
                context.startActivity(this)
            }
            AnalyticsTracker.sharedInstance.track(AnalyticsEvent.MediaAction(ContentType.Watch, true, plusOne.id))
        } else {
            CoachDialogs.createJoinDialog(context).show()
        }
    }

    fun openWorksheet(plusOne: PlusOne, isLoggedIn: Boolean, context: Context) {
        if (isLoggedIn || plusOne.isFree) {
            Intent(
                context,
                FileReaderActivity::class.java
            ).apply {
                // worksheetURL is passed as it is. The detail screen enables the worksheet button
                // only when hasWorksheetURL() is true.
                putExtra("file_url", plusOne.worksheetURL)
                putExtra("title", "Worksheet")
                context.startActivity(this)
            }
            AnalyticsTracker.sharedInstance.track(AnalyticsEvent.MediaAction(ContentType.Worksheet, true, plusOne.id))
        } else {
            CoachDialogs.createJoinDialog(context).show()
        }
    }
}
