package me.optimize

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.startup.InitializationProvider
import backend.BackendServer
import java.io.File
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Base of the app's tests: the backend stand-in runs and the optimize.server setting points the
 * app at it before Robolectric creates App; each test starts from the server's seed.
 */
abstract class AppTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            BackendServer.start()
        }
    }

    @Before
    fun resetServer() {
        BackendServer.reset()
        startManifestProviders()
    }
}

/**
 * Robolectric creates the Application but no ContentProvider of the manifest; this starts
 * androidx.startup's provider as a device would, so ProcessLifecycleOwner moves.
 */
fun startManifestProviders() {
    Robolectric.setupContentProvider(InitializationProvider::class.java, "me.optimize.androidx-startup")
}

/** Runs what is queued on the main looper. */
fun idle() = ShadowLooper.idleMainLooper()

/** Draws the activity's window into a PNG file and returns it. */
fun Activity.screenshot(file: File): File {
    idle()
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.absoluteFile.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
