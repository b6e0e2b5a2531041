/*
 * Follows the app's own launch path in one test. The package manager's launch intent names the
 * first activity, and Robolectric starts it. The activity it starts next is then built from its
 * recorded intent, and that screen is drawn to a PNG. The native graphics mode and the fixed 360
 * by 640 dp xhdpi qualifiers give the screenshot real pixels and a set size.
 */
package me.optimize

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program as a launcher would, against the backend stand-in: App, then the manifest's
 * LAUNCHER activity, then the screen it routes to; prints that screen and writes its screenshot
 * to target/screenshots/launch.png (or -Dlaunch.out=FILE). Run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp : AppTest() {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Robolectric.buildActivity(activityClass(intent.component!!.className), intent).setup().get()
        // nextStartedActivity is the intent the launcher activity fired. If it started none, this
        // is null and the next line fails on !!.
        val next = shadowOf(launcher).nextStartedActivity
        // Both activities are built from class names read off the intents, so the test follows
        // wherever the manifest and the launcher route.
        val screen = Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()
        val out = screen.screenshot(File(System.getProperty("launch.out", "target/screenshots/launch.png")))
        println("${app.javaClass.name} started ${launcher.javaClass.name}, which opened ${screen.javaClass.name}; screenshot: ${out.absolutePath}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<Activity>
}
