/*
 * Starts media downloads for assets, audio, videos and PDFs, and rebuilds the synced-content feed
 * in Realm. Each sync method first checks whether the item may be fetched and resolves a URL,
 * either directly or through a Vimeo video lookup. It then enqueues a Fetch request that saves
 * into the given directory under the item's id. Once Fetch accepts a request, its Fetch id goes to
 * DownloadUpdater.startDownload with the item id, while an enqueue or lookup failure calls
 * DownloadUpdater.cancelDownload with the item id instead. updateMixedFeed reads back every post
 * type whose download status has left NotStarted and lists those items in one MixedFeed.
 */
package app.sync

import app.realm.runInTransaction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Request
import com.vimeo.networking.VimeoClient
import com.vimeo.networking.callbacks.ModelCallback
import com.vimeo.networking.model.Video
import com.vimeo.networking.model.error.VimeoError
import io.realm.Realm
import logging.Logger
import me.optimize.data.model.AudioInfo
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.FeedType
import me.optimize.data.model.MediaItem
import me.optimize.data.model.MediaItem2
import me.optimize.data.model.MediaType
import me.optimize.data.model.ModuleSession
import me.optimize.data.model.PdfInfo
import me.optimize.data.model.Post
import me.optimize.data.model.PostType
import me.optimize.data.model.VideoInfo
import me.optimize.feed.model.MixedFeed
import java.io.File

object ContentSync {

    /**
     * Used by syncAsset; the file is written into the directory with the item id as its name and
     * no extension, so two items with the same id target the same file.
     */
    private fun enqueueFileDownload(url: String, id: String, directory: File, fetch: Fetch) {
        val download = Request(url, "${directory.absolutePath}/${id}")
        val enqueueError = { error: Error ->
            this.onEnqueueError(id, error)
        }
        // The success callback receives the accepted Request, whose Fetch-assigned id becomes the
        // key DownloadUpdater tracks, and DownloadListener later reports progress under that same
        // id.
        fetch.enqueue(download, {
            this.onRequestEnqueued(id, it)
        }, enqueueError)
    }

    private fun onRequestEnqueued(id: String, request: Request) {
        // Links the Fetch id to the item id; the Int id is widened to Long to match the key
        // DownloadListener passes for the same download.
        DownloadUpdater.startDownload(request.id.toLong(), id)
    }

    private fun onEnqueueError(id: String, fetchError: Error) {
        Logger.error("ContentSync: error while attempting to download $id: $fetchError")
        // Cancels by item id, since no Fetch id exists when enqueueing fails.
        DownloadUpdater.cancelDownload(id)
    }

    private fun resolveVideoLink(sourceId: String, completionHandler: (String?, Throwable?) -> Unit) {
        // An empty id ends here without calling completionHandler, so the caller receives no
        // result at all.
        if (sourceId.isEmpty()) {
            return
        }

        val endpoint = "/videos/${sourceId}"
        VimeoClient.getInstance().fetchNetworkContent(endpoint, object: ModelCallback<Video>(Video::class.java) {
            override fun success(video: Video) {
                val download = video.download
                // A video with no download list yields (null, null), which syncAsset treats as
                // nothing to download rather than as a failure.
                if (download == null) {
                    return completionHandler(null, null)
                }

                // Takes the third entry of the download list, or the last one when there are fewer
                // than three.
                val link = download.getOrElse(2) { download.last() }.link
                // If the download list is empty, last() above throws NoSuchElementException before
                // this handler is reached.
                completionHandler(link, null)
            }

            override fun failure(videoError: VimeoError) {
                Logger.error("ContentSync: vimeo ($sourceId) download error occurred: $videoError")
                // The VimeoError is passed as the Throwable so the caller can tell a failed lookup
                // from a missing link.
                completionHandler(null, videoError)
            }
        })
    }

    //region Enqueue Video Downloads
    private fun enqueueVideoDownload(video: Video, videoInfo: VideoInfo, directory: File, fetch: Fetch) {
        val videoFiles = video.download
        // A missing download list ends here with neither startDownload nor cancelDownload called.
        if (videoFiles == null) {
            return
        }

        // Five entries pick index 2, two entries pick index 1, and an empty list makes last()
        // throw NoSuchElementException.
        val link = videoFiles.getOrElse(2) { videoFiles.last() }.link
        val download = Request(link, "${directory.absolutePath}/${videoInfo.id}")
        fetch.enqueue(download, { downloadRequest ->
            this.onVideoRequestEnqueued(videoInfo, downloadRequest)
        }, { fetchError ->
            this.onVideoEnqueueError(videoInfo, fetchError)
        })
    }

    private fun onVideoRequestEnqueued(videoInfo: VideoInfo, request: Request) {
        DownloadUpdater.startDownload(request.id.toLong(), videoInfo.id)
    }

    private fun onVideoEnqueueError(videoInfo: VideoInfo, fetchError: Error) {
        Logger.error("ContentSync: error while attempting to download ${videoInfo.id}: $fetchError")
        DownloadUpdater.cancelDownload(videoInfo.id)
    }
    //endregion

    //#region Enqueue Audio Downloads
    private fun onAudioRequestEnqueued(audioInfo: AudioInfo, request: Request) {
        DownloadUpdater.startDownload(request.id.toLong(), audioInfo.id)
    }

    private fun onAudioEnqueueError(audioInfo: AudioInfo, fetchError: Error) {
        // The log names the title, but cancellation is keyed by the audio id.
        Logger.error("ContentSync: error while attempting to download ${audioInfo.title}: $fetchError")
        DownloadUpdater.cancelDownload(audioInfo.id)
    }
    //#endregion

    //#region Enqueue PDF Downloads
    private fun onPdfRequestEnqueued(pdfInfo: PdfInfo, request: Request) {
        Logger.debug("downloading PDF id ${pdfInfo.id}")
        DownloadUpdater.startDownload(request.id.toLong(), pdfInfo.id)
    }

    private fun onPdfEnqueueError(pdfInfo: PdfInfo, fetchError: Error) {
        Logger.error("ContentSync: error while attempting to download pdf ${pdfInfo.id}: $fetchError")
        DownloadUpdater.cancelDownload(pdfInfo.id)
    }
    //#endregion

    //#region Sync methods
    fun syncAsset(asset: MediaItem, directory: File, fetch: Fetch) {
        // Items that may not be downloaded are skipped with no DownloadUpdater call.
        if (!asset.canDownload) {
            return
        }

        // Only Video goes through a Vimeo lookup; Audio, PDF and PlainText use sourceUrl directly,
        // and any other media type is ignored.
        when(asset.mediaType) {
            MediaType.Video -> {
                // sourceId and id are force-unwrapped, so a null in either throws
                // NullPointerException; a lookup error cancels, a null link with no error does
                // nothing.
                this.resolveVideoLink(asset.sourceId!!) { link, error ->
                    if (error != null) {
                        DownloadUpdater.cancelDownload(asset.id!!)
                    } else if (link != null) {
                        this.enqueueFileDownload(link, asset.id!!, directory, fetch)
                    }
                }
            }

            MediaType.Audio,
            MediaType.PDF,
            MediaType.PlainText -> {
                this.enqueueFileDownload(asset.sourceUrl!!, asset.id!!, directory, fetch)
            }

            else -> {
            }
        }
    }

    fun syncAudio(audioInfo: AudioInfo, directory: File, fetch: Fetch) {
        // An empty sourceUrl skips the item without touching its download status.
        if (audioInfo.sourceUrl.isEmpty()) {
            return
        }

        val download = Request(audioInfo.sourceUrl, "${directory.absolutePath}/${audioInfo.id}")
        fetch.enqueue(download, {
            this.onAudioRequestEnqueued(audioInfo, it)
        }, {
            this.onAudioEnqueueError(audioInfo, it)
        })
    }

    fun syncVideo(videoInfo: VideoInfo, directory: File, fetch: Fetch) {
        // canPlay, not a download flag, gates the video sync.
        if (!videoInfo.canPlay) {
            return
        }

        // The lookup uses vimeoID, while the saved file name and DownloadUpdater calls use
        // videoInfo.id.
        val endpoint = "/videos/${videoInfo.vimeoID}"
        VimeoClient.getInstance().fetchNetworkContent(endpoint, object: ModelCallback<Video>(Video::class.java) {
            override fun success(video: Video) {
                // this@ContentSync is needed because a bare this here refers to the anonymous
                // ModelCallback.
                this@ContentSync.enqueueVideoDownload(video, videoInfo, directory, fetch)
            }

            override fun failure(videoError: VimeoError) {
                Logger.error("ContentSync: vimeo ($endpoint) download error occurred: $videoError")
                DownloadUpdater.cancelDownload(videoInfo.id)
            }
        })
    }

    fun syncPdf(pdfInfo: PdfInfo, directory: File, fetch: Fetch) {
        if (!pdfInfo.canDownload) {
            return
        }

        Logger.debug("syncing PDF")
        // PDFs are fetched from url rather than a sourceUrl field.
        val download = Request(pdfInfo.url, "${directory.absolutePath}/${pdfInfo.id}")
        fetch.enqueue(download, {
            this.onPdfRequestEnqueued(pdfInfo, it)
        }, {
            this.onPdfEnqueueError(pdfInfo, it)
        })
    }
    //#endregion

    fun updateMixedFeed() {
        // The Realm instance is opened here and closed at the end of run, after the transaction
        // finishes.
        Realm.getDefaultInstance().run {
            val type = FeedType.syncedContent.rawValue

            val mixedFeeds = this.where(MixedFeed::class.java)
            // The primary key field name is read from the schema, so the lookup follows whichever
            // field MixedFeed declares as its primary key.
            val primaryKeyName = this.schema.get(MixedFeed::class.java.simpleName)!!.primaryKey
            val mixedFeed = mixedFeeds.equalTo(primaryKeyName, type).findFirst()

            this.runInTransaction({
                // When no feed with the synced-content key exists, one is created with that key
                // inside the same transaction.
                val aggregatedFeed = mixedFeed ?: this@run.createObject(MixedFeed::class.java, FeedType.syncedContent.rawValue)

                // Clearing first makes each call rebuild the list from scratch, so repeated calls
                // leave no duplicate posts.
                aggregatedFeed.posts.removeAll { true }

                // Module-session post types are narrowed to rows whose stored post type raw value
                // matches; other types take every row of their Realm class. Each row is cast to
                // MediaItem2, which throws ClassCastException for any other class, and rows still
                // NotStarted are left out.
                PostType.all.forEach { postType ->
                    val objects = if (postType.isModuleSession()) {
                        this@run.where(postType.realmObjectType()!!)
                                .equalTo(ModuleSession.postTypeRawValueField, postType.rawValue)
                                .findAll()
                                .filter { item -> (item as MediaItem2).downloadStatus != DownloadStatus.NotStarted }
                    } else {
                        this@run.where(postType.realmObjectType()!!)
                                .findAll()
                                .filter { item -> (item as MediaItem2).downloadStatus != DownloadStatus.NotStarted }
                    }

                    objects.forEach { item ->
                        val postModel = item as MediaItem2
                        // Feed order follows PostType.all, then query order within each type.
                        aggregatedFeed.posts.add(Post(postModel.id, postType.rawValue))
                    }
                }
            })
            close()
        }
    }
}
