/*
 * Shows a PDF tied to a stored PdfInfo or AssetInfo record. onCreate looks up the record by the id
 * from the extras, builds a PdfReaderViewModel from it, the app's fetch client and the sync
 * manager, then subscribes to the model's load stream. Each view state switches the progress bar,
 * error text and PDF view. Once a downloaded file path arrives, the file is rendered and its path
 * kept for the share and open menu items. While the activity is resumed, an upgrade-required event
 * sends the user to the upgrade wall and closes the task's activities.
 */
package me.optimize.post.pdfReader

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import com.github.barteksc.pdfviewer.PDFView
import api.getErrorDescription
import app.realm.queryFirst
import eventbus.EventBus
import eventbus.registerSubscriber
import events.AppEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import logging.Logger
import me.optimize.App
import me.optimize.R
import me.optimize.data.model.AssetInfo
import me.optimize.data.model.MediaItem
import me.optimize.data.model.PdfInfo
import me.optimize.features.onboarding.UpgradeWallActivity
import app.pdfreader.PdfReaderViewModel
import app.pdfreader.PdfReaderViewState
import app.sync.SyncManager
import app.ui.util.TypefaceMetricSpan
import java.io.File

class PdfReaderActivity : AppCompatActivity() {
    companion object {
        const val  PDF_ID_EXTRA = "pdf_id"
        const val  ASSET_ID_EXTRA = "asset_id"
    }
    lateinit var viewModelProvider: ViewModelProvider
    lateinit var viewModel: PdfReaderViewModel

    private lateinit var pdfView: PDFView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: TextView

    /**
     * Stays null until a state with a downloaded file arrives; until then the share and open items
     * return false and do nothing.
     */
    private var filePath: String? = null
    /**
     * Holds the load subscription, which onDestroy clears.
     */
    private val disposables = CompositeDisposable()
    private val syncManager: SyncManager by lazy {
        App.appComponent
                .syncManager
    }
    private val fetch by lazy {
        (applicationContext as App).getFetch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        pdfView = findViewById(R.id.pdf_view)
        progressBar = findViewById(R.id.loadingView)
        errorView = findViewById(R.id.error_text_view)

        // A missing extra becomes an empty string. getStringExtra can still return null, which is
        // why the checks below use isNullOrEmpty.
        val pdfId = if (intent.hasExtra(PDF_ID_EXTRA)) intent.getStringExtra(PDF_ID_EXTRA) else ""
        val assetId = if (intent.hasExtra(ASSET_ID_EXTRA)) intent.getStringExtra(ASSET_ID_EXTRA) else ""

        // A pdf id takes precedence over an asset id. An id with no stored match, or no id at all,
        // falls back to a blank record: for example, asset_id "a1" with no match gives a new
        // AssetInfo().
        val mediaItem: MediaItem = if (!pdfId.isNullOrEmpty()) {
            PdfInfo().queryFirst { equalTo("id", pdfId) } ?: PdfInfo()
        } else if (!assetId.isNullOrEmpty()) {
            AssetInfo().queryFirst { equalTo("id", assetId) } ?: AssetInfo()
        } else AssetInfo()

        // ViewModelProvider returns the existing model after a configuration change, so the
        // factory, with this record, is used only on first creation.
        viewModelProvider = ViewModelProvider(this, PdfReaderViewModel.Factory(mediaItem, fetch, syncManager))
        viewModel = viewModelProvider.get(PdfReaderViewModel::class.java)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f
        // This placeholder title stays until a state with a file replaces it with that state's
        // title.
        showTitle("File viewer")

        // This runs on every onCreate, including after rotation, so load() is subscribed again on
        // the retained model.
        subscribeViewState()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_file, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                android.R.id.home -> {
                    finish()
                    true
                }
                R.id.share -> {
                    filePath?.let {
                        val intent = Intent(Intent.ACTION_SEND)
                        val file = File(it)
                        // getUriForFile throws IllegalArgumentException if the file lies outside
                        // the paths the provider is configured to share.
                        val fileUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                        intent.type = "application/pdf"
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                        // Assigning flags replaces any earlier ones. The read grant lets the
                        // receiving app open the content URI.
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(Intent.createChooser(intent, "Share file"))
                        true
                    } ?: false
                }
                R.id.open -> {
                    filePath?.let {
                        val intent = Intent(Intent.ACTION_VIEW)
                        val file = File(it)
                        intent.data = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(Intent.createChooser(intent, "Open file"))
                        true
                    } ?: false
                }

                else -> super.onOptionsItemSelected(item)
            }

    private fun onViewStateEvent(viewState: PdfReaderViewState) {
        renderState(viewState)
    }

    /**
     * Errors from the state stream are only logged, and the views are left as they were.
     */
    private fun logLoadError(e: Throwable) {
        Logger.error("PDF failed: ${e.getErrorDescription()}")
    }

    private fun loadPdf(file: String) {
        filePath = file
        val pdfFile = File(file)
        // PDFView reports rendering failures through onError, which switches to the error layout.
        pdfView.fromFile(pdfFile)
                .onError {
                    onLoadError(it)
                }
                .load()
    }

    private fun onLoadError(throwable: Throwable) {
        showError()
        Logger.debug("Error: $throwable")
    }

    /**
     * The upgrade wall starts in a cleared task, and finishAffinity then closes this activity and
     * those below it with the same affinity.
     */
    private fun onUpgradeRequired(event: AppEvent.UpgradeRequired) {
        val intent = Intent(this, UpgradeWallActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finishAffinity()
    }

    override fun onPause() {
        super.onPause()
        EventBus.unregister(this)
    }

    override fun onDestroy() {
        // clear disposes of the load subscription, so no state reaches views after destruction.
        disposables.clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // This pairs with EventBus.unregister in onPause, so the subscription exists only while
        // the activity is resumed.
        EventBus.eventSubject
                .ofType(AppEvent.UpgradeRequired::class.java)
                .subscribe {
                    onUpgradeRequired(it)
                }
                .registerSubscriber(this)
    }

    private fun showTitle(title: String) {
        val spannableString = SpannableString(title)
        val typeface = ResourcesCompat.getFont(this, R.font.brandon_text_bold)
        // The span covers the whole string, from index 0 to its length.
        spannableString.setSpan(TypefaceMetricSpan(typeface), 0, spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar?.setTitle(spannableString)
    }

    private fun showError() {
        progressBar.visibility = View.GONE
        pdfView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
    }

    /**
     * load() runs on an io thread, and results come back on the main thread because renderState
     * touches views.
     */
    private fun subscribeViewState() {
        viewModel
                .load()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { onViewStateEvent(it) },
                        {
                            logLoadError(it)
                        }
                )
                .also {
                    disposables.add(it)
                }
    }

    /**
     * The three checks are independent, not else-if, so later ones win. A state that is loading
     * and also has a downloadFile ends with the PDF visible. An error state that carries a file
     * shows the error layout, then switches straight back to the PDF.
     */
    fun renderState(viewState: PdfReaderViewState) {
        Logger.debug("Received state: $viewState")
        if (viewState.isLoading) {
            progressBar.visibility = View.VISIBLE
            pdfView.visibility = View.GONE
            errorView.visibility = View.GONE
        }

        if (viewState.error != null) showError()

        if (viewState.downloadFile.isNotEmpty()) {
            errorView.visibility = View.GONE
            progressBar.visibility = View.GONE
            pdfView.visibility = View.VISIBLE

            // loadPdf also stores the path, which enables the share and open items.
            loadPdf(viewState.downloadFile)
            showTitle(viewState.title)
        }
    }
}
