/*
 * Loads a thumbnail from a URL through the shared Picasso instance, cropped to fill 500 by 500 but
 * never enlarged, and keeps the result in thumbnail. On success the bitmap is stored first and the
 * listener is then told, receiving this loader so it can read the new thumbnail. A failed load
 * leaves thumbnail unchanged and notifies no one.
 */
package playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import me.optimize.R

class ThumbnailLoader(context: Context, private val listener: ThumbnailListener) {

    interface ThumbnailListener {
        fun onThumbnailLoaded(loader: ThumbnailLoader)
    }

    private val picasso: Picasso = Picasso.get()
    var thumbnail: Bitmap? = null
    /** Picasso holds a Target only weakly, so the one being loaded into is kept here. */
    private var target: Target? = null

    init {
        BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
    }

    fun loadThumbnail(thumbnailUrl: String) {
        // An empty URL returns before any request is made, keeping the previous thumbnail and
        // never calling the listener.
        if (thumbnailUrl.isEmpty()) {
            return
        }
        picasso.load(thumbnailUrl)
                .resize(500, 500)
                .centerCrop()
                .onlyScaleDown()
                .into(object : Target {
                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {}
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        onThumbnailReady(bitmap)
                        thumbnail = bitmap
                        listener.onThumbnailLoaded(this@ThumbnailLoader)
                    }
                }.also { target = it })
    }

    fun onThumbnailReady(bitmap: Bitmap?) {
    }
}
