/*
 * Tests PdfReaderActivity as MasterClassLauncher.openWorksheet opens it. The launcher is called on
 * a plain host activity, and the intent it starts is used to build the reader. The first test
 * takes a real workbook id from master class 301, fetched through the feed repository. It then
 * checks the analytics event, the rendered pages, which views are visible, the share intent and
 * the downloaded file, and finally reopens the worksheet. The other two tests reach the error
 * state: one through a stored record whose URL the server lacks, the other with no record at all.
 */
package me.optimize.post.pdfReader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.launcher.MasterClassLauncher
import app.realm.save
import app.sync.SyncManager
import base.Injector
import com.github.barteksc.pdfviewer.PDFView
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import me.optimize.App
import me.optimize.AppTest
import me.optimize.R
import me.optimize.data.model.MasterClass
import me.optimize.data.model.PdfInfo
import me.optimize.data.model.PostType
import me.optimize.signIn
import me.optimize.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfReaderActivityTest : AppTest() {
    private val app get() = App.instance

    /** Opens the worksheet as the master class's workbook button does. */
    private fun openWorksheet(pdfId: String): PdfReaderActivity {
        // A bare host activity is enough here. The intent the launcher starts is read back from
        // the host's shadow and passed unchanged to the reader.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        MasterClassLauncher.openWorksheet(screen, pdfId)
        return Robolectric.buildActivity(PdfReaderActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
    }

    private fun PdfReaderActivity.shows(view: Int) = findViewById<View>(view).visibility == View.VISIBLE

    private val PdfReaderActivity.pages get() = findViewById<PDFView>(R.id.pdf_view).pageCount

    @Test
    fun worksheetIsDownloadedShownSharedAndThenOpensFromItsFile() {
        signIn()
        // A fresh Injector built on the app component supplies the feed repository. blockingFirst
        // waits for the first emission, and the cast fails if post 301 does not come back as a
        // MasterClass.
        val masterClass = Injector.builder().appComponent(App.appComponent).build().feedRepository
            .fetchPost("301", PostType.MasterClass).blockingFirst() as MasterClass
        val pdfId = masterClass.workbook!!.id

        val reader = openWorksheet(pdfId)
        // The event is checked right after opening, before the wait for pages, so it must already
        // be logged at that point.
        val event = FirebaseAnalytics.getInstance(app).loggedEvents.last()
        assertEquals("user_behavior_engagement_worksheet", event.name)
        assertEquals(pdfId, event.params!!.getString("list_action_content"))
        waitFor { reader.pages == 2 }
        // After the two pages render, only the PDF view is visible; the loading and error views
        // are hidden.
        assertEquals(listOf(true, false, false), listOf(R.id.pdf_view, R.id.loadingView, R.id.error_text_view).map { reader.shows(it) })
        val file = File(SyncManager.getDownloadsDirectory(app), pdfId)

        // Share offers the downloaded file through the app's FileProvider.
        shadowOf(reader).clickMenuItem(R.id.share)
        val chooser = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI path is "/downloads/" followed by the pdf id, matching the file stored under
        // that id in the downloads directory.
        assertEquals(listOf("application/pdf", "me.optimize.fileprovider", "/downloads/$pdfId"), listOf(send.type, uri.authority, uri.path))
        // The flags must equal the read grant exactly; any extra flag fails the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags)
        assertEquals(978L, file.length())

        // Downloaded now: the reader shows the file Fetch already holds.
        val again = openWorksheet(pdfId)
        waitFor { again.pages == 2 }
    }

    @Test
    fun aWorksheetTheServerLacksEndsInTheErrorState() {
        val url = System.getProperty("optimize.server") + "/media/missing.pdf"
        // The record is saved before opening so the reader finds it. Its URL points at a path the
        // server does not serve, so the download fails.
        PdfInfo().apply { id = "pdf_1_missing"; title = "Missing"; this.url = url }.save()
        val reader = openWorksheet("pdf_1_missing")
        waitFor { reader.shows(R.id.error_text_view) }
        // In the error state neither the PDF view nor the loading view is visible.
        assertEquals(listOf(false, false), listOf(R.id.pdf_view, R.id.loadingView).map { reader.shows(it) })
    }

    @Test
    fun aWorksheetWithNoStoredRecordEndsInTheErrorState() {
        // With no stored PdfInfo for this id, the reader goes straight to the error state.
        val reader = openWorksheet("pdf_unknown")
        waitFor { reader.shows(R.id.error_text_view) }
    }
}
