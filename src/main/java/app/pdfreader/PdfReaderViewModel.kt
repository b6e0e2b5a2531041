/*
 * Builds a stream of reader states for one media item, either by looking up its existing Fetch
 * download or by syncing the item, waiting for its database record and then listening for that
 * download to finish or fail. load() picks the path from whether the item's download id is -1. The
 * Realm instance opened on the sync path is view-model state kept open until onCleared. The Fetch
 * listener is removed when the subscriber disposes.
 */
package app.pdfreader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2core.Func2
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm
import io.realm.RealmResults
import me.optimize.data.model.AssetInfo
import me.optimize.data.model.MediaItem
import me.optimize.data.model.PdfInfo
import app.sync.SyncManager
import timber.log.Timber

class PdfReaderViewModel(
  private val pdfProxy: MediaItem,
  private val fetcher: Fetch,
  private val syncManager: SyncManager
) : ViewModel() {
  /**
   * Set by each load() call, which replaces the stream built by any earlier call.
   */
  private lateinit var stateObservable: Observable<PdfReaderViewState>

  /**
   * The realm that loadPdf's change listeners are registered on: it stays open until the view
   * model is cleared, so the listeners can fire.
   */
  private var realm: Realm? = null

  /**
   * Looks up the existing download of [pdf] and emits its file,
   * or an error if no such download can be found.
   */
  private fun observeDownload(pdf: MediaItem, fetch: Fetch): Observable<PdfReaderViewState> {
    // Fetch's getDownload takes an Int id, so the stored Long id is converted before the lookup.
    val downloadId = pdf.downloadId.toInt()
    // A BehaviorSubject replays its latest state, so a subscriber that arrives after the callback
    // has fired still receives it.
    val behaviorSubject = BehaviorSubject.create<PdfReaderViewState>()
    fetch.getDownload(downloadId, DownloadCallback(behaviorSubject, downloadId, pdf))
    // A failed lookup becomes a non-loading state carrying the error, instead of ending the stream
    // with onError.
    return behaviorSubject
      .onErrorReturn(this::errorState)
      .subscribeOn(Schedulers.io())
  }

  private fun errorState(error: Throwable): PdfReaderViewState = PdfReaderViewState(
    isLoading = false, error = error
  )

  private fun loadPdf(pdf: MediaItem, fetch: Fetch): Observable<PdfReaderViewState> {
    val listener = FetchListener()
    val pdfSubject = BehaviorSubject.create<MediaItem>()
    // Check to see if the PDF exists
    Realm.getDefaultInstance().also { realm = it }.let { db ->
      val pdfResults = db.where(PdfInfo::class.java).equalTo("id", pdf.id).findAll()
      val assetResults = db.where(AssetInfo::class.java).equalTo("id", pdf.id).findAll()
      // if the PDF exists in the database, use it
      if (!pdfResults.isEmpty()) {
        pdfResults.addChangeListener { results, _ -> emitPdfInfo(pdfSubject, results) }
      } else if (!assetResults.isEmpty()) {
        assetResults.addChangeListener { results, _ -> emitAssetInfo(pdfSubject, results) }
      } else {
        // When neither table has the id, the subject errors, and toErrorState turns that into an
        // error state.
        pdfSubject.onError(IllegalStateException("Unable to find PDF ${pdf.id}"))
      }
    }

    // flatMap starts a download observable for each emitted record. Because the emit helpers
    // complete the subject after one record, only one download observable is started.
    return pdfSubject.flatMap { createDownloadObservable(listener, fetch, it) }
      .onErrorReturn(this::toErrorState)
      .subscribeOn(Schedulers.io())
  }

  private fun emitPdfInfo(
    pdfSubject: BehaviorSubject<MediaItem>,
    results: RealmResults<PdfInfo>?
  ) {
    // Only the first matching record is emitted, then onComplete() is called on the subject.
    val info = results?.first()
    if (info != null) {
      pdfSubject.onNext(info)
      pdfSubject.onComplete()
    }
  }

  private fun emitAssetInfo(
    pdfSubject: BehaviorSubject<MediaItem>,
    results: RealmResults<AssetInfo>?
  ) {
    val info = results?.first()
    if (info != null) {
      pdfSubject.onNext(info)
      pdfSubject.onComplete()
    }
  }

  private fun createDownloadObservable(
    listener: FetchListener,
    fetch: Fetch,
    pdf: MediaItem
  ): ObservableSource<PdfReaderViewState> {
    // Observable.create runs startDownload for each subscription. Disposing removes the listener,
    // so Fetch stops notifying it.
    return Observable.create { emitter: ObservableEmitter<PdfReaderViewState> ->
      startDownload(pdf, listener, fetch, emitter)
    }.doOnDispose { removeFetchListener(fetch, listener) }
  }

  private fun startDownload(
    pdf: MediaItem,
    listener: FetchListener,
    fetch: Fetch,
    emitter: ObservableEmitter<PdfReaderViewState>
  ) {
    // A progress of -1 is reported as a failed download, and no listener is registered.
    if (pdf.downloadProgress == -1) {
      emitter.onError(IllegalStateException("Unable to download file"))
    } else {
      // The listener's fields are set before addListener, so the first callback it receives
      // already compares against this item's id.
      listener.emitter = emitter
      listener.downloadId = pdf.downloadId.toInt()
      listener.downloadTitle = pdf.title!!
      fetch.addListener(listener)
    }
  }

  private fun removeFetchListener(fetch: Fetch, listener: FetchListener) {
    fetch.removeListener(listener)
  }

  private fun toErrorState(error: Throwable): PdfReaderViewState {
    return PdfReaderViewState(isLoading = false, error = error)
  }

  override fun onCleared() {
    realm?.close()
  }

  /**
   * For example, a download id of -1 leads to sync plus loadPdf, while an id of 42 leads to
   * observeDownload looking up download 42.
   */
  fun load(): Observable<PdfReaderViewState> {
    Timber.d("Load PDF $pdfProxy")
    if (pdfProxy.downloadId == -1L) {
      pdfProxy.sync(syncManager)
      stateObservable = loadPdf(pdfProxy, fetcher)
    } else {
      stateObservable = observeDownload(pdfProxy, fetcher)
    }
    return stateObservable
  }

  /**
   * Ignores events for other downloads by comparing ids. It ends the stream after the first
   * matching error or completion.
   */
  private class FetchListener : AbstractFetchListener() {
    var emitter: ObservableEmitter<PdfReaderViewState>? = null
    /**
     * Stays -1 until startDownload assigns the item's id.
     */
    var downloadId = -1
    var downloadTitle = ""

    override fun onError(download: Download, error: Error, throwable: Throwable?) {
      Timber.d("Received error for download ${download.id}, error: ${download.error}")
      if (download.id == downloadId) {
        emitter?.onNext(
          PdfReaderViewState(
            isLoading = false,
            title = downloadTitle,
            error = download.error.throwable
          )
        )
        emitter?.onComplete()
      }
    }

    override fun onCompleted(download: Download) {
      Timber.d("Received completed signal for download ${download.id}")
      if (download.id == downloadId) {
        emitter?.onNext(
          PdfReaderViewState(
            isLoading = false,
            downloadFile = download.file,
            title = downloadTitle
          )
        )
        emitter?.onComplete()
      }
    }
  }

  /**
   * Feeds the result of the getDownload lookup into the subject. A found download is emitted
   * without completing the subject, while a missing one errors it.
   */
  private class DownloadCallback(
    private val subject: BehaviorSubject<PdfReaderViewState>,
    private val downloadId: Int,
    private val pdf: MediaItem
  ) : Func2<Download?> {
    override fun call(download: Download?) {
      if (download == null) {
        subject.onError(IllegalStateException("Unable to find download ${downloadId}"))
      } else {
        subject.onNext(
          PdfReaderViewState(
            isLoading = false, downloadFile = download.file,
            title = pdf.title!!
          )
        )
      }
    }
  }

  class Factory(
    private val pdf: MediaItem,
    private val fetcher: Fetch, private val syncManager: SyncManager
  ) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored, and a PdfReaderViewModel is always returned, cast unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return PdfReaderViewModel(pdf, fetcher, syncManager = syncManager) as T
    }
  }
}
