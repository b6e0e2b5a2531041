/*
 * Starts the screen for one note's audio, video or text and records an analytics media event after
 * each launch. Audio and reading require access and show a join dialog without it, while video
 * plays the teaser instead. The constructor is private, so callers use the one shared instance
 * held by the companion.
 */
package app.launch

import android.content.Context
import android.content.Intent
import app.sync.SyncManager
import app.tracking.AnalyticsTracker
import app.ui.dialogs.CoachDialogs
import me.optimize.data.model.ContentType
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.Note
import me.optimize.media.audio.AudioPlayerActivity
import me.optimize.media.video.VideoPlayerActivity
import me.optimize.post.read.ReadNoteActivity
import java.io.File

/*
 * Launch functions for a note.
 */
class NoteLauncher private constructor() {

    fun playAudio(note: Note, hasAccess: Boolean, context: Context) {

        if (!hasAccess) {
            val dialog = CoachDialogs.createJoinDialog(context)
            dialog.show()
            return
        }

        // A note without audio info launches nothing and records no analytics event.
        val audioInfo = note.audioInfo

        audioInfo?.let {
            // prefer the downloaded copy over streaming
            val url: String = if (it.downloadStatus == DownloadStatus.Completed) {
                // The local copy is the file named by the audio id inside the downloads directory.
                File(SyncManager.getDownloadsDirectory(context), it.id).absolutePath
            } else {
                it.sourceUrl
            }

            val arguments = it.buildMediaExtras(url)
            val intent = Intent(context, AudioPlayerActivity::class.java)
            intent.putExtras(arguments)
            context.startActivity(intent)

            AnalyticsTracker.sharedInstance.
                track(AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Mp3, true,
                                                                  note.id))
        }

    }

    fun playVideo(note: Note, hasAccess: Boolean, context: Context) {

        // Without access the teaser is played; if the chosen info is null, the player still starts
        // with an empty video id.
        val videoInfo = if (hasAccess) { note.videoInfo } else { note.teaserVideoInfo }

        val intent = Intent(context, VideoPlayerActivity::class.java)
        intent.putExtra(VideoPlayerActivity.videoIdExtra, videoInfo?.id ?: "")
        context.startActivity(intent)

        AnalyticsTracker.sharedInstance.
            track(AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Watch, true,
                                                              note.id))
    }

    fun readNote(note: Note, hasAccess: Boolean, context: Context) {
        if (!hasAccess) {
            val dialog = CoachDialogs.createJoinDialog(context)
            dialog.show()
            return
        }

        val intent = Intent(context, ReadNoteActivity::class.java)
        // The reader gets only the note id under "post_id" and loads the rest itself.
        intent.putExtra("post_id", note.id)
        context.startActivity(intent)

        AnalyticsTracker.sharedInstance.
            track(AnalyticsTracker.AnalyticsEvent.MediaAction(ContentType.Read, true,
                                                              note.id))
    }

    companion object {
        val instance = NoteLauncher()
    }
}
