package app.pdfreader

import aa.n_2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import io.realm.Realm
import io.realm.RealmResults
import me.optimize.data.model.AssetInfo
import me.optimize.data.model.MediaItem
import me.optimize.data.model.PdfInfo
import pb.k_2
import pb.l_2
import app.sync.SyncManager

/**
 * Shows pdfProxy either from an existing download or, when none is known, from its stored record
 * in Realm.
 */
class PdfReaderViewModel(
  private val pdfProxy: MediaItem,
  private val fetcher: Fetch,
  private val syncManager: SyncManager
) : ViewModel() {
  /**
   * Reassigned on each load() call; reading it before the first call throws, since it is lateinit.
   */
  private lateinit var stateObservable: k_2<PdfReaderViewState>

  /**
   * Looks up the existing download of [pdf] and emits its file,
   * or an error if no such download can be found.
   */
  private fun observeDownload(pdf: MediaItem, fetch: Fetch): k_2<PdfReaderViewState> {
    // MediaItem ids are Long but fetch takes Int, so toInt keeps only the low 32 bits.
    val downloadId = pdf.downloadId.toInt()
    val behaviorSubject = kc.a_2.f0<PdfReaderViewState>()
    fetch.getDownload(downloadId, DownloadCallback(behaviorSubject, downloadId, pdf))
    return behaviorSubject
      .P(this::errorState)
      .Z(jc.a_2.a())
  }

  private fun errorState(t: Throwable): PdfReaderViewState = PdfReaderViewState(
    isLoading = false, error = t
  )

  private fun loadPdf(pdf: MediaItem, fetch: Fetch): k_2<PdfReaderViewState> {
    val listener = FetchListener()
    val pdfSubject = kc.a_2.f0<MediaItem>()
    // Check to see if the PDF exists
    Realm.getDefaultInstance().use { db ->
      val pdfResults = db.where(PdfInfo::class.java).d("id", pdf.id).k()
      val assetResults = db.where(AssetInfo::class.java).d("id", pdf.id).k()
      // if the PDF exists in the database, use it
      if (!pdfResults.isEmpty()) {
        pdfResults.g { results, _ -> emitPdfInfo(pdfSubject, results) }
      } else if (!assetResults.isEmpty()) {
        assetResults.g { results, _ -> emitAssetInfo(pdfSubject, results) }
      }
    }

    return pdfSubject.y { createDownloadObservable(listener, fetch, it) }
      .P(this::toErrorState)
      .Z(jc.a_2.a())
  }

  private fun emitPdfInfo(
    pdfSubject: kc.a_2<MediaItem>,
    results: RealmResults<PdfInfo>?
  ) {
    // Only the first matching record is emitted, then b() is called on the subject.
    val info = results?.first()
    if (info != null) {
      pdfSubject.e(info)
      pdfSubject.b()
    }
  }

  private fun emitAssetInfo(
    pdfSubject: kc.a_2<MediaItem>,
    results: RealmResults<AssetInfo>?
  ) {
    val info = results?.first()
    if (info != null) {
      pdfSubject.e(info)
      pdfSubject.b()
    }
  }

  private fun createDownloadObservable(
    listener: FetchListener,
    fetch: Fetch,
    pdf: MediaItem
  ): pb.n_2<PdfReaderViewState> {
    // Registering in startDownload is paired with removeFetchListener, so the listener is not left
    // attached to fetch.
    return k_2.o { emitter: l_2<PdfReaderViewState> ->
      startDownload(pdf, listener, fetch, emitter)
    }.q { removeFetchListener(fetch, listener) }
  }

  private fun startDownload(
    pdf: MediaItem,
    listener: FetchListener,
    fetch: Fetch,
    emitter: l_2<PdfReaderViewState>
  ) {
    // With progress -1 no listener is registered, because no completion event would ever arrive,
    // so the stream fails at once.
    if (pdf.downloadProgress == -1) {
      emitter.a(IllegalStateException("Unable to download file"))
    } else {
      listener.emitter = emitter
      listener.downloadId = pdf.downloadId.toInt()
      listener.downloadTitle = pdf.title
      fetch.D(listener)
    }
  }

  private fun removeFetchListener(fetch: Fetch, listener: FetchListener) {
    fetch.h(listener)
  }

  private fun toErrorState(it: Throwable): PdfReaderViewState {
    return PdfReaderViewState(isLoading = false, error = it)
  }

  fun load(): k_2<PdfReaderViewState> {
    mg.a_2.f("Load PDF $pdfProxy")
    // A downloadId of -1L means no download is known yet, so the item is synced and looked up;
    // otherwise the existing download is read directly.
    if (pdfProxy.downloadId == -1L) {
      pdfProxy.sync(syncManager)
      stateObservable = loadPdf(pdfProxy, fetcher)
    } else {
      stateObservable = observeDownload(pdfProxy, fetcher)
    }
    return stateObservable
  }

  private class FetchListener : AbstractFetchListener() {
    var emitter: l_2<PdfReaderViewState>? = null
    /**
     * These stay -1 and empty until startDownload fills them in.
     */
    var downloadId = -1
    var downloadTitle = ""

    override fun onError(download: Download, error: Error, throwable: Throwable?) {
      mg.a_2.f("Received error for download ${download.id}, error: ${download.j()}")
      // Events for other downloads are ignored; only downloadId ends this stream.
      if (download.id == downloadId) {
        emitter?.e(
          PdfReaderViewState(
            isLoading = false,
            title = downloadTitle,
            error = download.j().throwable
          )
        )
        emitter?.b()
      }
    }

    override fun v(download: Download) {
      mg.a_2.f("Received completed signal for download ${download.id}")
      if (download.id == downloadId) {
        emitter?.e(
          PdfReaderViewState(
            isLoading = false,
            downloadFile = download.I(),
            title = downloadTitle
          )
        )
        emitter?.b()
      }
    }
  }

  private class DownloadCallback(
    private val subject: kc.a_2<PdfReaderViewState>,
    private val downloadId: Int,
    private val pdf: MediaItem
  ) : n_2<Download?> {
    override fun a(download: Download?) {
      if (download == null) {
        // A null download means fetch knows no download with this id, so it is reported as an
        // error.
        subject.a(IllegalStateException("Unable to find download ${downloadId}"))
      } else {
        subject.e(
          PdfReaderViewState(
            isLoading = false, downloadFile = download.I(),
            title = pdf.title
          )
        )
      }
    }
  }

  class Factory(
    private val pdf: MediaItem,
    private val _fetcher: Fetch, private val _syncManager: SyncManager
  ) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is not checked: this always builds a PdfReaderViewModel.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return PdfReaderViewModel(pdf, _fetcher, syncManager = _syncManager) as T
    }
  }
}
