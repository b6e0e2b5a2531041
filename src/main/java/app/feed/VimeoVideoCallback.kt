/*
 * Handles the Vimeo reply for a session video by picking a download link and starting
 * AudioPlayerActivity with the session's media extras.
 */
package app.feed

import android.content.Context
import android.content.Intent
import android.widget.Toast
import api.getErrorDescription
import logging.Logger
import com.vimeo.networking.callbacks.ModelCallback
import com.vimeo.networking.model.Video
import com.vimeo.networking.model.error.VimeoError
import me.optimize.data.model.MediaPost
import me.optimize.media.audio.AudioPlayerActivity

class VimeoVideoCallback constructor(private val session: MediaPost, private val context: Context, clazz: Class<Video>): ModelCallback<Video>(clazz) {
    override fun success(video: Video) {
        // A video without a download list opens nothing and shows no message; an empty list would
        // make last() throw.
        val download = video.download ?: return
        // Uses the third download entry, or the last one when there are fewer than three.
        val videoUrl = download.getOrElse(2) { download.last() }.link
        val extras = session.buildMediaExtras(videoUrl)
        val intent = Intent(
            context, AudioPlayerActivity::class.java)
        intent.putExtras(extras)
        context.startActivity(intent)
    }

    override fun failure(error: VimeoError) {
        Logger.log("Vimeo failed: ${error.getErrorDescription()}")
        // The long toast shows the error's toString to the user, while the log gets its
        // description.
        Toast.makeText(context, "Loading content failed: $error", Toast.LENGTH_LONG).show()
    }


}
