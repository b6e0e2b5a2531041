/*
 * Keeps the download state of video, audio, PDF and asset records in Realm in step with a
 * download, writing a downloadProgress code into each matching record: 1 when started, a running
 * value during the download, 100 when complete, -1 on failure or cancellation and 0 on reset.
 * startDownload finds a record by primary key and stores a numeric downloadId on it.
 * updateProgress, failDownload, completeDownload and resetDownload find records only by that
 * downloadId, so they reach only records that already hold it. Every method takes a Realm or opens
 * and closes the default instance itself.
 */
package app.sync

import app.realm.findFirstMatching
import app.realm.runInTransaction
import app.realm.runInTransactionAsync
import io.realm.Realm
import me.optimize.data.model.AssetInfo
import me.optimize.data.model.AudioInfo
import me.optimize.data.model.PdfInfo
import me.optimize.data.model.VideoInfo

/**
 * Holds no fields of its own; all state lives in the Realm records its methods edit.
 */
object DownloadUpdater {
    /**
     * Copies progress and fileSize into each record, across the four types, whose downloadId field
     * equals downloadId; a type with no match is skipped by the safe call.
     */
    fun updateProgress(downloadId: Long, progress: Int, fileSize: Long, realm: Realm? = null) {
        // A Realm opened here from getDefaultInstance belongs to this call and is closed at the
        // end; a passed-in Realm stays open for the caller.
        val localRealm = realm ?: Realm.getDefaultInstance()
        // All lookups and writes use bgRealm, the Realm handed to the block, not localRealm, so
        // the objects found belong to the Realm that the block's transaction runs on.
        localRealm.runInTransactionAsync { bgRealm ->
            VideoInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = progress
                this.fileSize = fileSize
            }
            AudioInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = progress
                this.fileSize = fileSize
            }
            PdfInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = progress
                // PdfInfo stores fileSize as an Int, so toInt keeps only the low 32 bits:
                // 3_000_000_000L becomes -1_294_967_296.
                this.fileSize = fileSize.toInt()
            }
            AssetInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = progress
                this.fileSize = fileSize.toInt()
            }
        }
        // Closing only when realm was null keeps the ownership rule; closing a caller's Realm here
        // would break its later use.
        if (realm == null) localRealm.close()
    }

    /**
     * Sets -1 on records matched by downloadId; it differs from cancelDownload only in the key, a
     * downloadId here against a primary key there.
     */
    fun failDownload(downloadId: Long, realm: Realm? = null) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        localRealm.runInTransactionAsync { bgRealm ->
            VideoInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = -1
            }
            AudioInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = -1
            }
            PdfInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = -1
            }
            AssetInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = -1
            }
        }
        if (realm == null) localRealm.close()
    }

    /**
     * Finds records by primary key rather than downloadId, so it also reaches records that never
     * got a downloadId. The primary key field name is read from the schema for each class, and the
     * !! throws if that class is not in the schema.
     */
    fun cancelDownload(infoId: String, realm: Realm? = null) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        localRealm.runInTransactionAsync { bgRealm ->
            bgRealm.where(VideoInfo::class.java)
                .equalTo(bgRealm.schema.get(VideoInfo::class.java.simpleName)!!.primaryKey, infoId)
                .findFirst()?.apply {
                    this.downloadProgress = -1
                }
            bgRealm.where(AudioInfo::class.java)
                .equalTo(bgRealm.schema.get(AudioInfo::class.java.simpleName)!!.primaryKey, infoId)
                .findFirst()?.apply {
                    this.downloadProgress = -1
                }
            bgRealm.where(PdfInfo::class.java)
                .equalTo(bgRealm.schema.get(PdfInfo::class.java.simpleName)!!.primaryKey, infoId)
                .findFirst()?.apply {
                    this.downloadProgress = -1
                }
            bgRealm.where(AssetInfo::class.java)
                .equalTo(bgRealm.schema.get(AssetInfo::class.java.simpleName)!!.primaryKey, infoId)
                .findFirst()?.apply {
                    this.downloadProgress = -1
                }
        }
        if (realm == null) localRealm.close()
    }

    /**
     * Looks each type up by the primary key infoId, then stores downloadId and progress 1 on the
     * match, which is what later lets the downloadId-keyed methods find it. If infoId matches
     * records in several types, each of them gets the same downloadId.
     */
    fun startDownload(downloadId: Long, infoId: String, realm: Realm? = null) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        localRealm.runInTransactionAsync { bgRealm ->
            bgRealm.where(VideoInfo::class.java)
                .equalTo(bgRealm.schema.get(VideoInfo::class.java.simpleName)!!.primaryKey, infoId)
                .findFirst()?.apply {
                    this.downloadId = downloadId
                    this.downloadProgress = 1
                }
            bgRealm.where(AudioInfo::class.java)
                .equalTo(bgRealm.schema.get(AudioInfo::class.java.simpleName)!!.primaryKey, infoId)
                .findFirst()?.apply {
                    this.downloadId = downloadId
                    this.downloadProgress = 1
                }
            bgRealm.where(PdfInfo::class.java)
                .equalTo(bgRealm.schema.get(PdfInfo::class.java.simpleName)!!.primaryKey, infoId)
                .findFirst()?.apply {
                    this.downloadId = downloadId
                    this.downloadProgress = 1
                }
            bgRealm.where(AssetInfo::class.java)
                .equalTo(bgRealm.schema.get(AssetInfo::class.java.simpleName)!!.primaryKey, infoId)
                .findFirst()?.apply {
                    this.downloadId = downloadId
                    this.downloadProgress = 1
                }
        }
        if (realm == null) localRealm.close()
    }

    /**
     * Sets progress 100 on records matched by downloadId; fileSize keeps whatever updateProgress
     * last wrote.
     */
    fun completeDownload(downloadId: Long, realm: Realm? = null) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        localRealm.runInTransactionAsync { bgRealm ->
            VideoInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = 100
            }
            AudioInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = 100
            }
            PdfInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = 100
            }
            AssetInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadProgress = 100
            }
        }
        if (realm == null) localRealm.close()
    }

    /**
     * Detaches records from downloadId and zeroes their progress: video and audio get downloadId
     * 0, PDF and asset get -1. After resetDownload(42), a later completeDownload(42) finds none of
     * them.
     */
    fun resetDownload(downloadId: Long, realm: Realm? = null) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        localRealm.runInTransactionAsync { bgRealm ->
            VideoInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                // apply returns the same object, so the trailing ?.downloadProgress = 0 writes to
                // the record just found and is skipped when none was found.
                this.downloadId = 0
            }?.downloadProgress = 0
            AudioInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadId = 0
            }?.downloadProgress = 0
            PdfInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadId = -1
            }?.downloadProgress = 0
            AssetInfo().findFirstMatching(bgRealm) { it.equalTo("downloadId", downloadId) }?.apply {
                this.downloadId = -1
            }?.downloadProgress = 0
        }
        if (realm == null) localRealm.close()
    }

    /**
     * Unlike the downloadId methods, realm has no default here, so callers pass null explicitly to
     * have the default instance opened and closed. Only videoInfo.id is read, so the argument may
     * be a copy that is not attached to any Realm.
     */
    fun markVideoStarted(videoInfo: VideoInfo, realm: Realm?) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        // The query runs directly on localRealm, so info is a live object of that Realm and may
        // only be changed inside one of its write transactions.
        val info = localRealm.where(VideoInfo::class.java)
            .equalTo(localRealm.schema.get(VideoInfo::class.java.simpleName)!!.primaryKey, videoInfo.id)
            .findFirst()
        // No transaction is started when no record has that id.
        if (info != null) {
            localRealm.runInTransaction { info.downloadProgress = 1 }
        }

        if (realm == null) localRealm.close()
    }

    /**
     * Same steps as markVideoStarted, keyed on the id of the passed AudioInfo.
     */
    fun markAudioStarted(audioInfo: AudioInfo, realm: Realm?) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        val info = localRealm.where(AudioInfo::class.java)
            .equalTo(localRealm.schema.get(AudioInfo::class.java.simpleName)!!.primaryKey, audioInfo.id)
            .findFirst()
        if (info != null) {
            localRealm.runInTransaction { info.downloadProgress = 1 }
        }

        if (realm == null) localRealm.close()
    }

    /**
     * Same steps as markVideoStarted, keyed on the id of the passed AssetInfo.
     */
    fun markAssetStarted(assetInfo: AssetInfo, realm: Realm?) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        val info = localRealm.where(AssetInfo::class.java)
            .equalTo(localRealm.schema.get(AssetInfo::class.java.simpleName)!!.primaryKey, assetInfo.id)
            .findFirst()
        if (info != null) {
            localRealm.runInTransaction { info.downloadProgress = 1 }
        }

        if (realm == null) localRealm.close()
    }

    /**
     * Sets progress 0 on the video record with the same primary key, using the
     * lookup-then-transaction steps of markVideoStarted; downloadId is left unchanged, unlike in
     * resetDownload.
     */
    fun resetVideoProgress(videoInfo: VideoInfo, realm: Realm?) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        val info = localRealm.where(VideoInfo::class.java)
            .equalTo(localRealm.schema.get(VideoInfo::class.java.simpleName)!!.primaryKey, videoInfo.id)
            .findFirst()
        if (info != null) {
            localRealm.runInTransaction { info.downloadProgress = 0 }
        }

        if (realm == null) localRealm.close()
    }

    /**
     * Same steps as resetVideoProgress for a PDF record, keyed on pdfInfo.id.
     */
    fun resetPdfProgress(pdfInfo: PdfInfo, realm: Realm?) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        val info = localRealm.where(PdfInfo::class.java)
            .equalTo(localRealm.schema.get(PdfInfo::class.java.simpleName)!!.primaryKey, pdfInfo.id)
            .findFirst()
        if (info != null) {
            localRealm.runInTransaction { info.downloadProgress = 0 }
        }

        if (realm == null) localRealm.close()
    }

    /**
     * Same steps as resetVideoProgress for an audio record, keyed on audioInfo.id.
     */
    fun resetAudioProgress(audioInfo: AudioInfo, realm: Realm?) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        val info = localRealm.where(AudioInfo::class.java)
            .equalTo(localRealm.schema.get(AudioInfo::class.java.simpleName)!!.primaryKey, audioInfo.id)
            .findFirst()
        if (info != null) {
            localRealm.runInTransaction { info.downloadProgress = 0 }
        }

        if (realm == null) localRealm.close()
    }

    /**
     * Same steps as resetVideoProgress for an asset record, keyed on assetInfo.id.
     */
    fun resetAssetProgress(assetInfo: AssetInfo, realm: Realm?) {
        val localRealm = realm ?: Realm.getDefaultInstance()
        val info = localRealm.where(AssetInfo::class.java)
            .equalTo(localRealm.schema.get(AssetInfo::class.java.simpleName)!!.primaryKey, assetInfo.id)
            .findFirst()
        if (info != null) {
            localRealm.runInTransaction { info.downloadProgress = 0 }
        }

        if (realm == null) localRealm.close()
    }

}
