/*
 * Starts the media players for an interview and logs each start. playVideo opens the video player
 * with the interview's video ID. playAudio finds a source for the same video and, through listen,
 * opens the audio player with extras built from that source. Both record a MediaAction after
 * starting the activity.
 */
package app.interview

import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.sync.SyncManager
import app.tracking.AnalyticsTracker
import app.tracking.AnalyticsTracker.AnalyticsEvent
import com.vimeo.networking.VimeoClient
import com.vimeo.networking.callbacks.ModelCallback
import com.vimeo.networking.model.Video
import com.vimeo.networking.model.error.VimeoError
import java.io.File
import me.optimize.data.model.ContentType
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.Interview
import me.optimize.data.model.VideoInfo
import me.optimize.media.audio.AudioPlayerActivity
import me.optimize.media.video.VideoPlayerActivity

/**
 * Actions of the interview detail buttons: playVideo is on the play-video button,
 * playAudio on the listen button. An interview has only its video.
 */
object InterviewActions {
    fun playVideo(interview: Interview, context: Context) {
        Intent(context, VideoPlayerActivity::class.java).apply {
            // Without videoInfo, the player receives an empty ID rather than no extra at all.
            putExtra(VideoPlayerActivity.videoIdExtra, interview.videoInfo?.id ?: "")
            context.startActivity(this)
        }
        AnalyticsTracker.sharedInstance.track(AnalyticsEvent.MediaAction(ContentType.Watch, true, interview.id))
    }

    /**
     * Listens to the interview's video in the audio player: the synced file when its download is
     * complete, otherwise the video's download link from Vimeo, as sessions do.
     */
    fun playAudio(interview: Interview, context: Context) {
        // Without videoInfo, nothing happens and nothing is tracked.
        val videoInfo = interview.videoInfo ?: return
        if (videoInfo.downloadStatus == DownloadStatus.Completed) {
            // The local file is the downloads directory joined with the video's id.
            listen(interview, videoInfo, File(SyncManager.getDownloadsDirectory(context), videoInfo.id).absolutePath, context)
            return
        }
        VimeoClient.getInstance().fetchNetworkContent("/videos/${videoInfo.vimeoID}",
            object : ModelCallback<Video>(Video::class.java) {
                override fun success(video: Video) {
                    // A video with no download list ends here without starting anything.
                    val download = video.download ?: return
                    // Picks the third download entry when present, otherwise the last. With two
                    // entries that is index 1; with four it is index 2.
                    listen(interview, videoInfo, download.getOrElse(2) { download.last() }.link, context)
                }

                override fun failure(error: VimeoError) {
                    // On failure only a toast shows. No player starts and nothing is tracked.
                    Toast.makeText(context, "Loading content failed: $error", Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun listen(interview: Interview, videoInfo: VideoInfo, url: String, context: Context) {
        Intent(context, AudioPlayerActivity::class.java).apply {
            putExtras(videoInfo.buildMediaExtras(url))
            context.startActivity(this)
        }
        AnalyticsTracker.sharedInstance.track(AnalyticsEvent.MediaAction(ContentType.Mp3, true, interview.id))
    }
}
