/*
 * Opens a piece of content in the activity that plays or shows it and, for most kinds, records an
 * analytics MediaAction event. openSession prefers audio and otherwise asks Vimeo for the video,
 * with VimeoVideoCallback starting the player once the reply arrives. openAsset dispatches on
 * mediaType to private openers, and each builds an Intent with extras and starts an activity. The
 * public openVideo taking a VideoInfo starts the player only for subscribers or buyers.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.vimeo.networking.VimeoClient
import com.vimeo.networking.model.Video
import java.io.File
import me.optimize.data.model.ContentType
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.MediaItem
import me.optimize.data.model.MediaPost
import me.optimize.data.model.MediaType
import me.optimize.data.model.VideoInfo
import me.optimize.media.audio.AudioPlayerActivity
import me.optimize.media.video.VideoPlayerActivity
import me.optimize.post.pdfReader.PdfReaderActivity
import me.optimize.ui.activities.FileReaderActivity
import me.optimize.ui.activities.WebBrowserActivity
import app.sync.SyncManager
import app.tracking.AnalyticsTracker
import app.ui.dialogs.CoachDialogs

object AssetLauncher {
    fun openSession(session: MediaPost, context: Context) {
        if (session.audioInfo?.canPlay == true) {
            // Audio wins when both audio and video can play.
            openAsset(session.audioInfo!!, context)
        } else if (session.videoInfo?.canPlay == true) {
            val path = "/videos/${session.videoInfo!!.vimeoID}"
            // The toast covers the wait, because the player starts only later, from the network
            // callback.
            Toast.makeText(context, "Loading content...", Toast.LENGTH_SHORT).show()
            VimeoClient.getInstance().fetchNetworkContent(
                path,
                VimeoVideoCallback(session, context, Video::class.java))
        }

        // Recorded on every call with ContentType.Mp3 and the session id, whichever branch ran,
        // including when neither could play.
        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(
                mediaAction = ContentType.Mp3,
                status = true,
                identifier = session.id
            ))
    }

    fun openAsset(asset: MediaItem, context: Context) {
        when (asset.mediaType) {
            MediaType.PDF -> { openPdf(asset, context) }
            MediaType.PlainText -> { openTxt(asset, context) }
            MediaType.Webpage -> { openWeb(asset, context) }
            MediaType.Audio -> { openAudio(asset, context) }
            MediaType.Video -> { openVideo(asset, context) }
            // A null media type opens nothing and records no event.
            null -> {}
        }
    }

    /**
     * Either flag alone is enough to play, e.g. isSubscriber false and isPurchased true starts the
     * player; only when both are false is the coach program dialog shown instead.
     */
    fun openVideo(videoInfo: VideoInfo, isSubscriber: Boolean, isPurchased: Boolean, context: Context) {
        if (!isSubscriber && !isPurchased) {
            CoachDialogs.createCoachProgramDialog(context).show()
        } else {
            val intent = Intent(
                context, VideoPlayerActivity::class.java)
            intent.putExtra(VideoPlayerActivity.videoIdExtra, videoInfo.id)
            context.startActivity(intent)

            AnalyticsTracker.sharedInstance.track(
                AnalyticsTracker.AnalyticsEvent.MediaAction(
                    mediaAction = ContentType.Watch,
                    status = true,
                    identifier = videoInfo.postId
                ))
        }
    }

    /**
     * Plays a MediaItem with no subscription check; postId must be non-null, and since the !! runs
     * after startActivity, a null postId throws after the player has already been launched.
     */
    private fun openVideo(asset: MediaItem, context: Context) {
        val intent = Intent(
            context, VideoPlayerActivity::class.java)
        intent.putExtra(VideoPlayerActivity.videoIdExtra, asset.id)
        context.startActivity(intent)

        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(
                mediaAction = ContentType.Watch,
                status = true,
                identifier = asset.postId!!
            ))
    }

    private fun openAudio(asset: MediaItem, context: Context) {
        // A completed download plays from the local file named by the asset id in the downloads
        // directory; any other status streams sourceUrl, which must then be non-null.
        val sourceUrl = when(asset.downloadStatus) {
            DownloadStatus.Completed -> {
                val dir = SyncManager.getDownloadsDirectory(context)
                val file = File(dir, asset.id)
                file.absolutePath
            }
            else -> asset.sourceUrl!!
        }
        val extras = asset.buildMediaExtras(sourceUrl)
        val intent = Intent(
            context, AudioPlayerActivity::class.java)
        intent.putExtras(extras)
        context.startActivity(intent)

        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(
                mediaAction = ContentType.Mp3,
                status = true,
                identifier = asset.postId!!
            ))
    }

    private fun openPdf(asset: MediaItem, context: Context) {
        val intent = Intent(
            context, PdfReaderActivity::class.java)
        // The PDF reader receives only the asset id, not a URL or title.
        intent.putExtra("asset_id", asset.id)
        context.startActivity(intent)

        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(
                mediaAction = ContentType.Worksheet,
                status = true,
                identifier = asset.postId!!
            ))
    }

    private fun openTxt(asset: MediaItem, context: Context) {
        val intent = Intent(
            context, FileReaderActivity::class.java)
        // sourceUrl and title are passed as they are, so either may arrive as null.
        intent.putExtra("file_url", asset.sourceUrl)
        intent.putExtra("title", asset.title)
        context.startActivity(intent)

        AnalyticsTracker.sharedInstance.track(
            AnalyticsTracker.AnalyticsEvent.MediaAction(
                mediaAction = ContentType.Transcript,
                status = true,
                identifier = asset.postId!!
            ))
    }

    /**
     * Unlike the other openers, opening a webpage records no analytics event.
     */
    private fun openWeb(asset: MediaItem, context: Context) {
        val intent = Intent(
            context, WebBrowserActivity::class.java)
        intent.putExtra("url", asset.sourceUrl)
        intent.putExtra("title", asset.title)
        context.startActivity(intent)
    }
}
