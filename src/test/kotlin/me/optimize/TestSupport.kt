/*
 * Shared setup for the app's Robolectric tests, and the helpers they call. AppTest starts
 * BackendServer once per class. Before each test it resets the server and starts the manifest's
 * providers. After each test it clears the process-wide state that Robolectric carries from one
 * test to the next. The free functions drive the main looper, sign in and read screens: waitFor
 * polls a condition while background threads work, and the Activity extensions draw, find a
 * fragment or read a snackbar.
 */
package me.optimize

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.arch.core.internal.SafeIterableMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import backend.BackendServer
import base.Injector
import com.squareup.picasso.PicassoProvider
import java.io.File
import me.optimize.media.MediaPlaybackService
import org.junit.After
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
            // Started once per class; each test then only resets it.
            BackendServer.start()
        }
    }

    @Before
    fun resetServer() {
        BackendServer.reset()
        // Runs after the reset and before the test body, so the providers are up when the test
        // opens its first screen.
        startManifestProviders()
    }

    /**
     * Robolectric keeps ProcessLifecycleOwner and androidx.startup's AppInitializer from one test
     * to the next (counters, observers such as the last App's AppLifecycleListener, the record
     * that the process lifecycle is set up); this puts them back as a new process has them, so
     * the next test's App sees its own activities start and resume.
     */
    @After
    fun resetProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        // These private fields are set through reflection. If the library renames any of them,
        // getDeclaredField throws NoSuchFieldException after every test.
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true, "registry" to LifecycleRegistry(owner))
            .forEach { (name, value) -> ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value) }
        // With the static instance cleared, AppInitializer builds a new one when the next test's
        // setup starts the provider again.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Robolectric also keeps the playback service's running state, observed by the screens earlier
     * tests left started; as in a new process, no screen observes it.
     */
    @After
    fun resetPlaybackObservers() {
        // Swaps the shared runningLiveData's observer map for an empty one, dropping the observers
        // registered by earlier tests' screens.
        LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
            .set(MediaPlaybackService.ServiceController.runningLiveData, SafeIterableMap<Any, Any>())
    }
}

/**
 * Robolectric creates the Application but no ContentProvider of the manifest; this starts
 * androidx.startup's provider as a device would, so ProcessLifecycleOwner moves, and Picasso's,
 * which hands Picasso.get() its context.
 */
fun startManifestProviders() {
    // Called from resetServer before every test, once App exists.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "me.optimize.androidx-startup")
    Robolectric.setupContentProvider(PicassoProvider::class.java, "me.optimize.com.squareup.picasso")
}

/** Runs what is queued on the main looper. */
fun idle() = ShadowLooper.idleMainLooper()

/**
 * Runs the main looper until [done] holds, while background work (network, downloads) goes on;
 * fails after [seconds].
 */
fun waitFor(seconds: Long = 10, done: () -> Boolean) {
    // The deadline uses wall-clock time because downloads and network calls run on real threads,
    // not on the looper's clock.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // The looper runs before each check, so results posted to the main thread are delivered.
        // The check also comes before the timeout test, so a condition that holds at the last pass
        // still succeeds.
        idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        // The sleep gives background threads time between polls; at about 20 ms a pass, the
        // default 10 seconds allows roughly 500 polls.
        Thread.sleep(20)
    }
}

/** Signs in through the app's own AccountRepository against the backend stand-in. */
fun signIn(email: String = "member@example.com", password: String = "member-pass") {
    // blockingFirst waits for the first value, so the user is signed in when this returns. An
    // error from authenticate is rethrown and fails the test.
    Injector.builder().appComponent(App.appComponent).build().userProvider.authenticate(email, password).blockingFirst()
}

/** Draws the activity's window into a PNG file and returns it. */
fun Activity.screenshot(file: File): File {
    // Pending work runs first, so the window shows its latest state when it is drawn.
    idle()
    val view = window.decorView
    // Uses the decor view's laid-out size; a view that was never laid out has width 0, and
    // createBitmap throws on that.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // absoluteFile gives even a bare file name a parent directory to create.
    file.absoluteFile.parentFile.mkdirs()
    // PNG is lossless, so the quality value of 100 has no effect; use closes the stream.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The one fragment of type [F] the activity shows. */
inline fun <reified F : Fragment> Activity.fragment(): F =
    (this as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<F>().single()

/** The text of the snackbar the activity shows, or null. */
fun Activity.snackbarText(): String? =
    window.decorView.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
