/*
 * Turns a user's choice of master class content into an activity launch followed by an analytics
 * event. The three audio launchers and playMeditation share one flow. A locked user gets the join
 * dialog and nothing else. Missing audio ends the call silently. Otherwise a completed download
 * plays from the downloads directory and anything else streams from its source URL, with the
 * resulting path passed through the item's media extras. The video and worksheet launchers skip
 * that gate and pass only an id, and every method tracks its event after startActivity returns.
 */
package app.launcher

import android.content.Context
import android.content.Intent
import app.sync.SyncManager
import app.tracking.AnalyticsTracker
import app.ui.dialogs.CoachDialogs
import java.io.File
import me.optimize.data.model.ContentType
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.MasterClass
import me.optimize.media.audio.AudioPlayerActivity
import me.optimize.media.video.VideoPlayerActivity
import me.optimize.post.pdfReader.PdfReaderActivity

/**
 * Holds no state, so each method relies on the caller's Context both to start the activity and to
 * show any dialog.
 */
object MasterClassLauncher {
    /**
     * Neither a locked user nor a class without affirmations audio produces an analytics event.
     */
    fun playAffirmations(masterClass: MasterClass, isUnlocked: Boolean, context: Context) {
        if (!isUnlocked) {
            CoachDialogs.createJoinDialog(context).show()
            return
        }
        val audio = masterClass.affirmationsAudioInfo ?: return
        // A downloaded file is found by using the audio id as its file name inside the sync
        // downloads directory, so this path only works if downloads are stored under that exact
        // name.
        val filePath = if (audio.downloadStatus == DownloadStatus.Completed) {
            File(SyncManager.getDownloadsDirectory(context), audio.id).absolutePath
        } else {
            audio.sourceUrl
        }
        val intent = Intent(context, AudioPlayerActivity::class.java).apply {
            putExtras(audio.buildMediaExtras(filePath))
        }
        context.startActivity(intent)
        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Affirmations, true, masterClass.id),
        )
    }

    /**
     * Same flow as playAffirmations, but with the main audio, tracked as Mp3.
     */
    fun playAudio(masterClass: MasterClass, isUnlocked: Boolean, context: Context) {
        if (!isUnlocked) {
            CoachDialogs.createJoinDialog(context).show()
            return
        }
        val audio = masterClass.audioInfo ?: return
        val filePath = if (audio.downloadStatus == DownloadStatus.Completed) {
            File(SyncManager.getDownloadsDirectory(context), audio.id).absolutePath
        } else {
            audio.sourceUrl
        }
        val intent = Intent(context, AudioPlayerActivity::class.java).apply {
            putExtras(audio.buildMediaExtras(filePath))
        }
        context.startActivity(intent)
        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Mp3, true, masterClass.id),
        )
    }

    /**
     * Plays bonusThree and tracks it as Mp3, the same content type as playAudio, so the two are
     * indistinguishable in this event.
     */
    fun playBonusAudio(masterClass: MasterClass, isUnlocked: Boolean, context: Context) {
        if (!isUnlocked) {
            CoachDialogs.createJoinDialog(context).show()
            return
        }
        val audio = masterClass.bonusThree ?: return
        val filePath = if (audio.downloadStatus == DownloadStatus.Completed) {
            File(SyncManager.getDownloadsDirectory(context), audio.id).absolutePath
        } else {
            audio.sourceUrl
        }
        val intent = Intent(context, AudioPlayerActivity::class.java).apply {
            putExtras(audio.buildMediaExtras(filePath))
        }
        context.startActivity(intent)
        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Mp3, true, masterClass.id),
        )
    }

    /**
     * Not gated on unlock state; when bonusTwo is null the player still starts, with an empty
     * video id.
     */
    fun playBonusVideo(masterClass: MasterClass, context: Context) {
        val bonusVideo = masterClass.bonusTwo
        context.startActivity(
            Intent(context, VideoPlayerActivity::class.java).apply {
                putExtra(VideoPlayerActivity.videoIdExtra, bonusVideo?.id.orEmpty())
            },
        )
        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Watch, true, masterClass.id),
        )
    }

    fun playMeditation(masterClass: MasterClass, isUnlocked: Boolean, context: Context) {
        if (!isUnlocked) {
            CoachDialogs.createJoinDialog(context).show()
            return
        }
        // Meditation audio follows the same download-or-stream choice as the other audio
        // launchers.
        val meditation = masterClass.meditationAudioInfo ?: return
        val filePath = if (meditation.downloadStatus == DownloadStatus.Completed) {
            File(SyncManager.getDownloadsDirectory(context), meditation.id).absolutePath
        } else {
            meditation.sourceUrl
        }
        val intent = Intent(context, AudioPlayerActivity::class.java).apply {
            putExtras(meditation.buildMediaExtras(filePath))
        }
        context.startActivity(intent)
        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Meditation, true, masterClass.id),
        )
    }

    fun playVideo(masterClass: MasterClass, isUnlocked: Boolean, context: Context) {
        var videoInfo = masterClass.videoInfo
        // Locked users only get the teaser.
        if (!isUnlocked) videoInfo = masterClass.teaserVideoInfo
        context.startActivity(
            Intent(context, VideoPlayerActivity::class.java).apply {
                // With a locked user and no teaser, or an unlocked user and no videoInfo, the
                // player receives an empty id.
                putExtra(VideoPlayerActivity.videoIdExtra, videoInfo?.id.orEmpty())
            },
        )
        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Watch, true, masterClass.id),
        )
    }

    fun openWorksheet(context: Context, pdfId: String) {
        context.startActivity(
            Intent(context, PdfReaderActivity::class.java).apply {
                // The key is a literal string here, while the video launchers use videoIdExtra.
                putExtra("pdf_id", pdfId)
            },
        )
        // The pdf id, not a master class id, is recorded as the event's content id.
        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Worksheet, true, pdfId),
        )
    }
}
