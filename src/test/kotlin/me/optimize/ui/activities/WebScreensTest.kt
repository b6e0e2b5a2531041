/*
 * Robolectric tests that open the file reader and the web browser as the app's own callers do,
 * then read the address each WebView last loaded from its shadow. The file reader wraps a file's
 * address in the Google Docs viewer. The browser logs an external-link event and shows a loading
 * view until the page finishes loading.
 */
package me.optimize.ui.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.plusone.PlusOneActions
import base.Injector
import com.google.firebase.analytics.FirebaseAnalytics
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.data.model.PlusOne
import me.optimize.data.model.PostType
import me.optimize.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signup.SignupPlansActivity

/** The file reader and the web browser show the address their caller hands them. */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest : AppTest() {
    @Test
    fun fileReaderShowsTheWorksheetThroughItsViewer() {
        signIn()
        // Post "101" is fetched as a Plus One; the cast fails if the repository returns another
        // type.
        val plusOne = Injector.builder().appComponent(App.appComponent).build().feedRepository
            .fetchPost("101", PostType.PlusOne).blockingFirst() as PlusOne
        // A bare Activity serves as the caller, so the intent that openWorksheet starts can be
        // read from its shadow.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlusOneActions.openWorksheet(plusOne, true, screen)
        val reader = Robolectric.buildActivity(FileReaderActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()

        // The reader's WebView is the first child of the content view, not a view with an id.
        val webView = reader.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(System.getProperty("optimize.server") + "/media/worksheet.pdf", plusOne.worksheetURL)
        // The file address is percent-encoded with Uri.encode and passed as the viewer's url
        // parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=${Uri.encode(plusOne.worksheetURL)}", shadowOf(webView).lastLoadedUrl)
        assertEquals("Worksheet", reader.supportActionBar!!.title.toString())
        shadowOf(reader).clickMenuItem(android.R.id.home)
        assertEquals(true, reader.isFinishing)
    }

    @Test
    fun theViewerGetsTheWholeAddressOfAFileWithAQuery() {
        val intent = Intent(RuntimeEnvironment.getApplication(), FileReaderActivity::class.java).putExtra("file_url", "https://files.example/sheet.pdf?id=7&v=2")
        val reader = Robolectric.buildActivity(FileReaderActivity::class.java, intent).setup().get()
        val webView = reader.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // With the encoding, "?" becomes %3F, "=" becomes %3D and "&" becomes %26, so id=7 and v=2
        // stay inside the url value and do not become viewer parameters.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Ffiles.example%2Fsheet.pdf%3Fid%3D7%26v%3D2", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun webBrowserLoadsThePlanPageAndRecordsTheExternalLink() {
        val plans = Robolectric.buildActivity(SignupPlansActivity::class.java).setup().get()
        plans.findViewById<View>(R.id.monthly_button).performClick()
        val browser = Robolectric.buildActivity(WebBrowserActivity::class.java, shadowOf(plans).nextStartedActivity).setup().get()

        val webView = browser.findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals(true, url.startsWith("https://"))
        val event = FirebaseAnalytics.getInstance(browser).loggedEvents.last()
        // The event's click_url must equal the address the WebView actually loaded.
        assertEquals(listOf("user_behavior_link_external", url), listOf(event.name, event.params!!.getString("click_url")))
        val loading = browser.findViewById<View>(R.id.loadingView)
        assertEquals(View.VISIBLE, loading.visibility)
        // The page finishing is simulated by calling the client directly, as the WebView would,
        // which hides the loading view.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertEquals(View.GONE, loading.visibility)
    }
}
