/*
 * Watches Realm for the synced-content feed and for the download progress of a single post, and
 * exposes both as RxJava streams. syncedFeedObservable maps the feed record to FeedViewState.Feed.
 * postDownloadProgress loads a post, then switches on its concrete class to merge observables over
 * its VideoInfo, AudioInfo and AssetInfo records, matched by downloadId. Each change to one of
 * those records re-reads the owning post and emits that post's ProgressUpdate. Each public stream
 * opens its own default Realm, hands it to the private helpers, and closes it in doFinally, so the
 * helpers' results are only usable while that stream is subscribed.
 */
package app.feed3

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.AccountRepository
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import me.optimize.data.model.AssetInfo
import me.optimize.data.model.AudioInfo
import me.optimize.data.model.MasterClass
import me.optimize.data.model.ModuleSession
import me.optimize.data.model.Note
import me.optimize.data.model.PlusOne
import me.optimize.data.model.VideoInfo
import me.optimize.data.model.DownloadStatus
import me.optimize.data.model.MediaPost
import me.optimize.data.model.MediaItem2
import me.optimize.data.model.FeedType
import me.optimize.feed.model.MixedFeed
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import app.feed3.FeedViewState.ProgressUpdate
import timber.log.Timber

/**
 * userProvider is read only for its isLoggedIn flag when each feed state is built.
 */
class SyncViewModel(private val userProvider: AccountRepository) : ViewModel() {

    /**
     * findFirstAsync first returns an unloaded placeholder and later re-emits as the row changes.
     * The filter drops the placeholder and any object that is no longer valid, so only loaded,
     * live AssetInfo rows with this downloadId are emitted.
     */
    private fun assetObservable(downloadId: Long, realm: Realm): Observable<AssetInfo> {
        // Close a transaction left open on this thread before the async query
        if (realm.isInTransaction) {
            realm.commitTransaction()
        }
        return realm.where(AssetInfo::class.java)
                .equalTo("downloadId", downloadId)
                .findFirstAsync()
                .asFlowable<AssetInfo>()
                .filter { it.isLoaded && it.isValid }
                .toObservable()
    }

    /**
     * Same query shape as assetObservable, but for the AudioInfo row with this downloadId.
     */
    private fun audioObservable(downloadId: Long, realm: Realm): Observable<AudioInfo> {
        // Close a transaction left open on this thread before the async query
        if (realm.isInTransaction) {
            realm.commitTransaction()
        }
        return realm.where(AudioInfo::class.java)
                .equalTo("downloadId", downloadId)
                .findFirstAsync()
                .asFlowable<AudioInfo>()
                .filter { it.isLoaded && it.isValid }
                .toObservable()
    }

    /**
     * Only each post's index is used: getItem resolves it, and null results are dropped. Media
     * items whose download has not started are removed, and all other objects are kept. For
     * example, three posts resolving to null, a NotStarted MediaItem2 and a Note give a
     * one-element list holding the Note.
     */
    private fun getFeedList(feed: MixedFeed): List<RealmObject> {
        return feed.posts
                .mapIndexedNotNull { index, _ -> feed.getItem(index) }
                .filter { it !is MediaItem2 || it.downloadStatus != DownloadStatus.NotStarted }
                .toList()
    }

    /**
     * Precondition: post must be a MediaItem2 whose type maps to a Realm class. Otherwise the cast
     * or the !! throws. The query matches that class by the item's id.
     */
    private fun getPostQuery(post: RealmObject, realm: Realm): RealmQuery<out RealmObject> {
        val mediaItem = post as MediaItem2
        return realm.where(mediaItem.type.realmObjectType()!!)
                .equalTo("id", mediaItem.id)
    }

    /**
     * Packs the item's id, fileSize and downloadProgress. Every per-type helper below emits
     * through this.
     */
    private fun MediaItem2.toProgress() = ProgressUpdate(id, fileSize, downloadProgress)

    /**
     * Same query shape as assetObservable, but for the VideoInfo row with this downloadId.
     */
    private fun videoObservable(downloadId: Long, realm: Realm): Observable<VideoInfo> {
        // Close a transaction left open on this thread before the async query
        if (realm.isInTransaction) {
            realm.commitTransaction()
        }
        return realm.where(VideoInfo::class.java)
                .equalTo("downloadId", downloadId)
                .findFirstAsync()
                .asFlowable<VideoInfo>()
                .filter { it.isLoaded && it.isValid }
                .toObservable()
    }

    /**
     * Builds six sources, one per media record, each queried by that record's downloadId, or 0
     * when the record is absent. The media rows only act as change triggers. Each emission
     * re-reads the MasterClass named by the row's postId and reports that post's progress.
     */
    private fun masterClassDownloadObservable(masterClass: MasterClass, realm: Realm): Observable<ProgressUpdate> {
        // This snapshot of the passed object is taken once. It is emitted whenever the row's
        // postId matches no MasterClass.
        val defaultProgress = masterClass.toProgress()

        val videoProgress = videoObservable(masterClass.videoInfo?.downloadId ?: 0, realm)
                .map {
                    val postId = it.postId
                    val post = realm.where(MasterClass::class.java).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        val audioProgress = audioObservable(masterClass.audioInfo?.downloadId ?: 0, realm)
                .map {
                    val postId = it.postId
                    val post = realm.where(MasterClass::class.java).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        val meditationAudioProgress = audioObservable(masterClass.meditationAudioInfo?.downloadId ?: 0, realm)
                .map {
                    val postId = it.postId
                    val post = realm.where(MasterClass::class.java).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        val affirmationsAudioProgress = audioObservable(masterClass.affirmationsAudioInfo?.downloadId ?: 0, realm)
                .map {
                    val postId = it.postId
                    val post = realm.where(MasterClass::class.java).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        // bonusTwo is watched as a VideoInfo row, while bonusThree below is watched as an
        // AudioInfo row.
        val bonusTwoProgress = videoObservable(masterClass.bonusTwo?.downloadId ?: 0, realm)
                .map {
                    val postId = it.postId
                    val post = realm.where(MasterClass::class.java).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        val downloadId = masterClass.bonusThree?.downloadId ?: 0L
        val bonusThreeProgress = audioObservable(downloadId, realm)
                .map {
                    val postId = it.postId
                    val post = realm.where(MasterClass::class.java).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        // Emissions from the six sources interleave in arrival order. The merged stream ends only
        // when every source ends.
        return Observable.merge(videoProgress,
                audioProgress,
                meditationAudioProgress,
                affirmationsAudioProgress)
                .mergeWith(bonusTwoProgress)
                .mergeWith(bonusThreeProgress)
    }

    /**
     * The video, audio and Q&A rows resolve their owner through their own postType, so the post
     * read back can be any MediaItem2 class that type maps to. Asset rows always resolve against
     * ModuleSession.
     */
    private fun moduleSessionDownloadObservable(mediaPost: MediaPost, realm: Realm): Observable<ProgressUpdate> {
        val defaultProgress = mediaPost.toProgress()

        val videoProgress = videoObservable(mediaPost.videoInfo?.downloadId ?: 0, realm)
                .map {
                    // Rows with no postType cannot be resolved, so they fall back to the snapshot.
                    val postType = it.postType ?: return@map defaultProgress
                    val postId = it.postId
                    val post = realm.where(postType.realmObjectType()!!).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    (post as MediaItem2).toProgress()
                }

        val audioProgress = audioObservable(mediaPost.audioInfo?.downloadId ?: 0, realm)
                .map {
                    val postType = it.postType ?: return@map defaultProgress
                    val postId = it.postId
                    val post = realm.where(postType.realmObjectType()!!).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    (post as MediaItem2).toProgress()
                }

        val qaVideoProgress = videoObservable(mediaPost.qaVideoInfo?.downloadId ?: 0, realm)
                .map {
                    val postType = it.postType ?: return@map defaultProgress
                    val postId = it.postId
                    val post = realm.where(postType.realmObjectType()!!).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    (post as MediaItem2).toProgress()
                }

        val progress = Observable.merge(videoProgress, audioProgress, qaVideoProgress)

        // The fold starts from the three-source merge and adds one stream per asset that can be
        // downloaded. For example, assets A (downloadable), B (not) and C (downloadable) give 3 +
        // 2 = 5 merged sources.
        return mediaPost.assets.fold(progress) { acc, assetInfo ->
            if (!assetInfo.canDownload) {
                return@fold acc
            }

            val assetInfoProgress = assetObservable(assetInfo.downloadId, realm)
                    .map {
                        val postId = it.postId
                        val post = realm.where(ModuleSession::class.java).equalTo("id", postId).findFirst()
                                ?: return@map defaultProgress
                        post.toProgress()
                    }
            return@fold acc.mergeWith(assetInfoProgress)
        }
    }

    /**
     * Two sources, audio and video, each re-reading the Note by the row's postId.
     */
    private fun noteDownloadObservable(note: Note, realm: Realm): Observable<ProgressUpdate> {
        val defaultProgress = note.toProgress()

        val audioProgress = audioObservable(note.audioInfo?.downloadId ?: 0, realm)
                .map {
                    val postId = it.postId
                    val post = realm.where(Note::class.java).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        val videoProgress = videoObservable(note.videoInfo?.downloadId ?: 0, realm)
                .map {
                    val postId = it.postId
                    val post = realm.where(Note::class.java).equalTo("id", postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        return Observable.merge(audioProgress, videoProgress)
    }

    /**
     * Three sources, audio, meditation audio and video, each re-reading the PlusOne by the row's
     * postId, with the snapshot as fallback.
     */
    private fun plusOneDownloadObservable(plusOne: PlusOne, realm: Realm): Observable<ProgressUpdate> {
        val defaultProgress = plusOne.toProgress()
        val audioProgress = audioObservable(plusOne.audioInfo?.downloadId ?: 0, realm)
                .map {
                    val post = realm.where(PlusOne::class.java).equalTo("id", it.postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        val meditationAudioProgress = audioObservable(plusOne.meditationAudioInfo?.downloadId ?: 0, realm)
                .map {
                    val post = realm.where(PlusOne::class.java).equalTo("id", it.postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        val videoProgress = videoObservable(plusOne.videoInfo?.downloadId ?: 0, realm)
                .map {
                    val post = realm.where(PlusOne::class.java).equalTo("id", it.postId).findFirst()
                            ?: return@map defaultProgress
                    post.toProgress()
                }

        return Observable.merge(audioProgress, meditationAudioProgress, videoProgress)
    }

    /**
     * Opens a Realm that stays open for the life of the subscription. The stream emits a new feed
     * state whenever the synced-content MixedFeed changes.
     */
    fun syncedFeedObservable(): Observable<FeedViewState.Feed> {
        val realm = Realm.getDefaultInstance()
        // Close a transaction left open on this thread before the async query
        if (realm.isInTransaction) {
            realm.commitTransaction()
        }
        // The unloaded placeholder is filtered out. Unlike distinctUntilChanged, distinct
        // remembers every posts key seen during the subscription and drops any emission whose key
        // was already seen. Subscribing and observing on the main thread keeps the async query and
        // its live objects on one Looper thread. doFinally closes the Realm on completion, error
        // or dispose, after which objects read from it are invalid.
        return realm.where(MixedFeed::class.java)
                .equalTo("id", FeedType.syncedContent.rawValue)
                .findFirstAsync()
                .asFlowable<MixedFeed>()
                .filter { it.isLoaded }
                .distinct { it.posts }
                .toObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // An empty posts list yields a Feed built without an items argument. Otherwise
                    // the filtered list from getFeedList is passed. In both cases the first
                    // argument is false.
                    return@map if (it.posts.isEmpty()) {
                        FeedViewState.Feed(
                                false,
                                userProvider.isLoggedIn
                        )
                    } else {
                        FeedViewState.Feed(
                                false,
                                userProvider.isLoggedIn,
                                getFeedList(it)
                        )
                    }
                }
                .doOnNext { Timber.v("loaded $it") }
                .doFinally { realm.close() }
    }

    /**
     * Opens a Realm used both for the post query and, through switchMap, by the per-type helpers.
     * The Realm is closed once the stream terminates or is disposed.
     */
    fun postDownloadProgress(post: RealmObject): Observable<ProgressUpdate> {
        val realm = Realm.getDefaultInstance()
        // Close a transaction left open on this thread before the async query
        if (realm.isInTransaction) {
            realm.commitTransaction()
        }
        // Every loaded emission of the post is dispatched on its runtime class, and the when
        // branches are checked top to bottom. A post of any other class throws
        // IllegalArgumentException inside switchMap. onErrorReturn turns that error, like any
        // other upstream error, into one default ProgressUpdate, and the stream then completes.
        return getPostQuery(post, realm)
                .findFirstAsync()
                .asFlowable<RealmObject>()
                .filter { it.isLoaded }
                .toObservable()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap {
                    // Each new emission of the post replaces the progress streams of the one
                    // before.
                    when (it) {
                        is PlusOne -> plusOneDownloadObservable(it, realm)
                        is MasterClass -> masterClassDownloadObservable(it, realm)
                        is Note -> noteDownloadObservable(it, realm)
                        is MediaPost -> moduleSessionDownloadObservable(it, realm)
                        else -> throw IllegalArgumentException("Unknown type $it")
                    }
                }
                .doOnNext { Timber.v("Sync Progress: $it") }
                .onErrorReturn { ProgressUpdate() }
                .doFinally { realm.close() }
    }

    /**
     * create ignores modelClass and casts unchecked, so this factory only suits requests for
     * SyncViewModel. Each call builds a new instance sharing the same AccountRepository.
     */
    class Factory(private val userProvider: AccountRepository) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>) = SyncViewModel(userProvider) as T
    }
}
