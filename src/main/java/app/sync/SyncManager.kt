/*
 * Manages download state for four post kinds: PlusOne, Note, MasterClass and MediaPost. Each
 * public entry point checks the post's runtime type and calls the matching sync, delete or resync
 * method. A sync first writes start marks through DownloadUpdater inside one Realm transaction,
 * then passes each media info to ContentSync with the app's fetch object and the downloads folder.
 * A delete first resets stored progress inside a transaction, then resets and deletes every
 * download id the post holds. Resync always runs delete before sync, and each step opens a fresh
 * default Realm instance.
 */
package app.sync

import android.content.Context
import android.os.Environment
import io.realm.Realm
import io.realm.RealmModel
import logging.Logger
import me.optimize.App
import me.optimize.data.model.AssetInfo
import me.optimize.data.model.AudioInfo
import me.optimize.data.model.MasterClass
import me.optimize.data.model.MediaItem
import me.optimize.data.model.MediaPost
import me.optimize.data.model.Note
import me.optimize.data.model.PdfInfo
import me.optimize.data.model.PlusOne
import me.optimize.data.model.VideoInfo
import java.io.File

@Suppress("unused")
class SyncManager constructor(private val context: Context) {

    /**
     * Each time a SyncManager is built, ContentSync.updateMixedFeed runs once, before any sync
     * method can be called on it.
     */
    init {
        ContentSync.updateMixedFeed()
    }

    /**
     * Dispatches on the runtime type; a RealmModel that is none of the four kinds matches no
     * branch, and with no else the call does nothing.
     */
    fun syncPost(post: RealmModel) {
        when (post) {
            is PlusOne -> syncPlusOne(post)
            is Note -> syncNote(post)
            is MasterClass -> syncMasterClass(post)
            is MediaPost -> syncModuleSession(post)
        }
    }

    /**
     * Same dispatch as syncPost; a post of any other type does nothing.
     */
    fun resyncPost(post: RealmModel) {
        when (post) {
            is PlusOne -> resyncPlusOne(post)
            is Note -> resyncNote(post)
            is MasterClass -> resyncMasterClass(post)
            is MediaPost -> resyncModuleSession(post)
        }
    }

    /**
     * Same dispatch again; an unmatched type deletes nothing.
     */
    fun deletePost(post: RealmModel) {
        when (post) {
            is PlusOne -> deletePlusOne(post)
            is Note -> deleteNote(post)
            is MasterClass -> deleteMasterClass(post)
            is MediaPost -> deleteModuleSession(post)
        }
    }

    fun syncMasterClass(masterClass: MasterClass) {
        Logger.log("Syncing MasterClass: $masterClass")

        // The application context must be the App class, or this cast throws ClassCastException
        // before any Realm write happens.
        val fetch = (context.applicationContext as App).getFetch()

        // Each call opens its own default Realm instance and closes it after the executeTransaction block returns.
        Realm.getDefaultInstance().let {
            // Marks are written before any download is queued; if a media field is null, a !!
            // throws inside this transaction, Realm cancels it, and none of the downloads below
            // start.
            it.executeTransaction { realm ->
                markMasterClassSync(masterClass, it, realm)
            }
            it.close()
        }

        // Inside run, ContentSync is the receiver, so syncVideo, syncAudio and syncPdf resolve to
        // its members; getDownloadsDirectory is evaluated again for each item and can throw
        // IllegalStateException after the marks above were already committed.
        ContentSync.run {
            syncVideo(masterClass.videoInfo!!, getDownloadsDirectory(context), fetch)
            syncAudio(masterClass.audioInfo!!, getDownloadsDirectory(context), fetch)
            syncAudio(masterClass.meditationAudioInfo!!, getDownloadsDirectory(context), fetch)
            syncAudio(masterClass.affirmationsAudioInfo!!, getDownloadsDirectory(context), fetch)
            syncVideo(masterClass.bonusTwo!!, getDownloadsDirectory(context), fetch)
            syncAudio(masterClass.bonusThree!!, getDownloadsDirectory(context), fetch)
            syncPdf(masterClass.bonusOne!!, getDownloadsDirectory(context), fetch)
            syncPdf(masterClass.briansNotes!!, getDownloadsDirectory(context), fetch)
            syncPdf(masterClass.poster!!, getDownloadsDirectory(context), fetch)
            syncPdf(masterClass.workbook!!, getDownloadsDirectory(context), fetch)
        }
    }

    fun syncNote(philosophersNote: Note) {
        Logger.log("Syncing Note: $philosophersNote")

        val fetch = (context.applicationContext as App).getFetch()

        Realm.getDefaultInstance().let {
            it.executeTransaction { realm ->
                markNoteSync(philosophersNote, it, realm)
            }
            it.close()
        }

        ContentSync.run {
            // For a Note, audio is queued before video, the same order markNoteSync uses.
            syncAudio(
                    philosophersNote.audioInfo!!,
                    getDownloadsDirectory(context),
                    fetch)
            syncVideo(
                    philosophersNote.videoInfo!!,
                    getDownloadsDirectory(context),
                    fetch)
        }
    }

    fun syncPlusOne(plusOne: PlusOne) {
        Logger.log("Syncing PlusOne: $plusOne")

        val fetch = (context.applicationContext as App).getFetch()

        Realm.getDefaultInstance().let {
            it.executeTransaction { realm ->
                markPlusOneSync(plusOne, it, realm)
            }
            it.close()
        }

        ContentSync.run {
            // Queues one video and two audio files, the same three items that markPlusOneSync
            // marks.
            syncVideo(plusOne.videoInfo!!, getDownloadsDirectory(context), fetch)
            syncAudio(plusOne.audioInfo!!, getDownloadsDirectory(context), fetch)
            syncAudio(plusOne.meditationAudioInfo!!, getDownloadsDirectory(context), fetch)
        }
    }

    fun syncModuleSession(moduleSession: MediaPost) {
        // The log label comes from the post's type title, so this one method serves every kind of
        // MediaPost.
        Logger.log("Syncing ${moduleSession.type.title}: $moduleSession")

        val fetch = (context.applicationContext as App).getFetch()

        Realm.getDefaultInstance().let {
            it.executeTransaction { realm ->
                markModuleSessionSync(moduleSession, it, realm)
            }
            it.close()
        }

        ContentSync.run {

            syncVideo(moduleSession.videoInfo!!, getDownloadsDirectory(context), fetch)
            syncVideo(moduleSession.qaVideoInfo!!, getDownloadsDirectory(context), fetch)
            syncAudio(moduleSession.audioInfo!!, getDownloadsDirectory(context), fetch)

            // Assets are queued one at a time after the three fixed media files; an empty asset
            // list queues only those three.
            moduleSession.assets.forEach {
                syncAsset(it, getDownloadsDirectory(context), fetch)
            }
        }
    }

    /**
     * Downloads a single item without writing any Realm mark, unlike the post-level sync methods.
     */
    fun syncRemoteAsset(mediaItem: MediaItem) {
        Logger.log("Syncing Remote File ${mediaItem.id} using link ${mediaItem.sourceUrl}")

        (context.applicationContext as App).getFetch().run {

            // Inside run, this is the fetch object returned by getFetch.
            ContentSync.syncAsset(mediaItem, getDownloadsDirectory(context), this)
        }
    }

    fun deleteMasterClass(masterClass: MasterClass) {
        val fetch = (context.applicationContext as App).getFetch()

        // The progress reset commits before any download id is touched, so a throw inside this
        // transaction leaves every download in place.
        Realm.getDefaultInstance().let {
            it.executeTransaction { realm ->
                deleteMasterClassFiles(masterClass, it, realm)
            }
            it.close()
        }

        // A missing file contributes download id 0
        arrayOf(
                masterClass.videoInfo?.downloadId ?: 0,
                masterClass.audioInfo?.downloadId ?: 0,
                masterClass.meditationAudioInfo?.downloadId ?: 0,
                masterClass.affirmationsAudioInfo?.downloadId ?: 0,
                masterClass.briansNotes?.downloadId ?: 0,
                masterClass.poster?.downloadId ?: 0,
                masterClass.workbook?.downloadId ?: 0,
                masterClass.bonusOne?.downloadId ?: 0,
                masterClass.bonusTwo?.downloadId ?: 0,
                masterClass.bonusThree?.downloadId ?: 0)
                .forEach { id ->
                    DownloadUpdater.resetDownload(id)
                    // A zero id from a missing file still goes through resetDownload and fetch.delete,
                    // like any other id.
                    fetch.delete(id.toInt())
                }
    }

    fun deleteNote(philosophersNote: Note) {
        val fetch = (context.applicationContext as App).getFetch()

        Realm.getDefaultInstance().let {
            it.executeTransaction { realm ->
                deleteNoteFiles(philosophersNote, it, realm)
            }
            it.close()
        }

        // A Note always yields exactly two ids, so resetDownload and delete each run twice,
        // whether or not the ids are zero.
        arrayOf(
                philosophersNote.videoInfo?.downloadId ?: 0,
                philosophersNote.audioInfo?.downloadId ?: 0)
                .forEach { id ->
                    DownloadUpdater.resetDownload(id)
                    fetch.delete(id.toInt())
                }
    }

    fun deletePlusOne(plusOne: PlusOne) {
        val fetch = (context.applicationContext as App).getFetch()

        Realm.getDefaultInstance().let {
            it.executeTransaction { realm ->
                deletePlusOneFiles(plusOne, it, realm)
            }
            it.close()
        }

        arrayOf(
                plusOne.videoInfo?.downloadId ?: 0,
                plusOne.audioInfo?.downloadId ?: 0,
                plusOne.meditationAudioInfo?.downloadId ?: 0)
                .forEach { id ->
                    DownloadUpdater.resetDownload(id)
                    fetch.delete(id.toInt())
                }
    }

    fun deleteModuleSession(moduleSession: MediaPost) {
        val fetch = (context.applicationContext as App).getFetch()

        Realm.getDefaultInstance().let {
            it.executeTransaction { realm ->
                deleteModuleSessionFiles(moduleSession, it, realm)
            }
            it.close()
        }

        // A mutable list is used because the number of assets varies; with two assets it holds
        // five ids, three fixed ones plus two from the assets.
        val downloadIds = mutableListOf(
                moduleSession.videoInfo?.downloadId ?: 0,
                moduleSession.audioInfo?.downloadId ?: 0,
                moduleSession.qaVideoInfo?.downloadId ?: 0)
        // Asset ids are taken as they are, with no zero fallback like the three fixed items have.
        downloadIds.addAll(moduleSession.assets.map { it.downloadId })

        downloadIds.forEach { id ->
            DownloadUpdater.resetDownload(id)
            fetch.delete(id.toInt())
        }
    }

    fun resyncMasterClass(masterClass: MasterClass) {
        // Delete must come first: if sync ran first, the delete would wipe the start marks the
        // sync had just written.
        deleteMasterClass(masterClass)
        syncMasterClass(masterClass)
    }

    fun resyncNote(philosophersNote: Note) {
        // Same delete-then-sync order as resyncMasterClass.
        deleteNote(philosophersNote)
        syncNote(philosophersNote)
    }

    fun resyncPlusOne(plusOne: PlusOne) {
        // Same delete-then-sync order, so the start marks survive.
        deletePlusOne(plusOne)
        syncPlusOne(plusOne)
    }

    fun resyncModuleSession(moduleSession: MediaPost) {
        // Same order; the deleted and re-synced asset set is whatever moduleSession.assets holds
        // at call time.
        deleteModuleSession(moduleSession)
        syncModuleSession(moduleSession)
    }

    /**
     * All marks are written through realm, the instance the caller opened.
     */
    private fun markModuleSessionSync(moduleSession: MediaPost, realm: Realm, transactionRealm: Realm) {

        // Two videos and one audio file are marked before the assets; each asset gets its own
        // mark, so an empty asset list adds no marks.
        DownloadUpdater.markVideoStarted(moduleSession.videoInfo!!, realm)
        DownloadUpdater.markVideoStarted(moduleSession.qaVideoInfo!!, realm)
        DownloadUpdater.markAudioStarted(moduleSession.audioInfo!!, realm)

        moduleSession.assets.forEach {
            DownloadUpdater.markAssetStarted(it, realm)
        }
    }

    /**
     * Resets the same three media items and every asset that markModuleSessionSync marks, again
     * through the instance the caller opened.
     */
    private fun deleteModuleSessionFiles(moduleSession: MediaPost, realm: Realm, transactionRealm: Realm) {

        DownloadUpdater.resetVideoProgress(moduleSession.videoInfo!!, realm)
        DownloadUpdater.resetAudioProgress(moduleSession.audioInfo!!, realm)
        DownloadUpdater.resetVideoProgress(moduleSession.qaVideoInfo!!, realm)

        moduleSession.assets.forEach {
            DownloadUpdater.resetAssetProgress(it, realm)
        }
    }

    /**
     * Marks the same three items that syncPlusOne downloads, in the same order.
     */
    private fun markPlusOneSync(plusOne: PlusOne, realm: Realm, transactionRealm: Realm) {
        DownloadUpdater.markVideoStarted(plusOne.videoInfo!!, realm)
        DownloadUpdater.markAudioStarted(plusOne.audioInfo!!, realm)
        DownloadUpdater.markAudioStarted(plusOne.meditationAudioInfo!!, realm)
    }

    /**
     * Resets exactly the three items whose download ids deletePlusOne releases afterwards.
     */
    private fun deletePlusOneFiles(plusOne: PlusOne, realm: Realm, transactionRealm: Realm) {
        DownloadUpdater.resetVideoProgress(plusOne.videoInfo!!, realm)
        DownloadUpdater.resetAudioProgress(plusOne.audioInfo!!, realm)
        DownloadUpdater.resetAudioProgress(plusOne.meditationAudioInfo!!, realm)
    }

    /**
     * Marks audio before video, matching the download order in syncNote.
     */
    private fun markNoteSync(philosophersNote: Note, realm: Realm, transactionRealm: Realm) {
        DownloadUpdater.markAudioStarted(philosophersNote.audioInfo!!, realm)
        DownloadUpdater.markVideoStarted(philosophersNote.videoInfo!!, realm)
    }

    /**
     * Resets both items whose ids deleteNote then releases.
     */
    private fun deleteNoteFiles(philosophersNote: Note, realm: Realm, transactionRealm: Realm) {
        DownloadUpdater.resetAudioProgress(philosophersNote.audioInfo!!, realm)
        DownloadUpdater.resetVideoProgress(philosophersNote.videoInfo!!, realm)
    }

    /**
     * Marks six of the ten items that syncMasterClass downloads; the four PDFs get no start mark
     * here.
     */
    private fun markMasterClassSync(masterClass: MasterClass, realm: Realm, transactionRealm: Realm) {
        DownloadUpdater.markVideoStarted(masterClass.videoInfo!!, realm)
        DownloadUpdater.markAudioStarted(masterClass.audioInfo!!, realm)
        DownloadUpdater.markAudioStarted(masterClass.meditationAudioInfo!!, realm)
        DownloadUpdater.markAudioStarted(masterClass.affirmationsAudioInfo!!, realm)
        DownloadUpdater.markVideoStarted(masterClass.bonusTwo!!, realm)
        DownloadUpdater.markAudioStarted(masterClass.bonusThree!!, realm)
    }

    /**
     * Resets all ten items, including the four PDFs that markMasterClassSync skips, so a resync
     * resets four more entries than it marks.
     */
    private fun deleteMasterClassFiles(masterClass: MasterClass, realm: Realm, transactionRealm: Realm) {
        DownloadUpdater.resetVideoProgress(masterClass.videoInfo!!, realm)
        DownloadUpdater.resetAudioProgress(masterClass.audioInfo!!, realm)
        DownloadUpdater.resetAudioProgress(masterClass.meditationAudioInfo!!, realm)
        DownloadUpdater.resetAudioProgress(masterClass.affirmationsAudioInfo!!, realm)
        DownloadUpdater.resetPdfProgress(masterClass.briansNotes!!, realm)
        DownloadUpdater.resetPdfProgress(masterClass.poster!!, realm)
        DownloadUpdater.resetPdfProgress(masterClass.workbook!!, realm)
        DownloadUpdater.resetPdfProgress(masterClass.bonusOne!!, realm)
        DownloadUpdater.resetVideoProgress(masterClass.bonusTwo!!, realm)
        DownloadUpdater.resetAudioProgress(masterClass.bonusThree!!, realm)
    }

    /**
     * Declared in the companion so any code with a Context can find the folder without building a
     * SyncManager, whose constructor triggers a feed update.
     */
    companion object {

        // Folder that synced files are downloaded into
        @Throws(IllegalStateException::class)
        fun getDownloadsDirectory(context: Context): File =
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        ?: throw IllegalStateException("Missing DIRECTORY_DOWNLOADS for storage")
    }
}
