/*
 * Serves the ModuleSession rows of one PostType to a feed as a live, sorted Realm query, and
 * pushes true on a subject each time Realm reports that the results changed. The object holds its
 * own Realm instance from construction until close, which removes the listener and then closes
 * that instance.
 */
package app.feed

import app.feed2.FeedDataSource
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import me.optimize.data.model.ModuleSession
import me.optimize.data.model.PostType

class ModuleSessionFeedDataSource(private val postType: PostType) : FeedDataSource {
    /**
     * A PublishSubject gives subscribers only the changes that happen after they subscribe, and
     * the value is always true.
     */
    private val changeSubject: PublishSubject<Boolean> = PublishSubject.create()
    private var feed: RealmResults<ModuleSession>? = null
    private val realm = Realm.getDefaultInstance()
    private val feedListener =
        OrderedRealmCollectionChangeListener<RealmResults<ModuleSession>> { _, _ -> changeSubject.onNext(true) }

    init {
        var query = realm
            .where(ModuleSession::class.java)
            .equalTo(ModuleSession.postTypeRawValueField, postType.rawValue)

        // LiveCoaching is newest first by date; the four coach and luminary types sort by
        // sessionDate descending with id ascending breaking ties; every other type stays unsorted.
        when (postType) {
            PostType.LiveCoaching -> query = query.sort("date", Sort.DESCENDING)
            PostType.LuminarySession,
            PostType.CoachTools, PostType.CoachTraining,
            PostType.CoachPractices -> query = query.sort(
                arrayOf("sessionDate", "id"),
                arrayOf(Sort.DESCENDING, Sort.ASCENDING)
            )
            else -> {}
        }

        feed = query.findAll()

        // Watch for changes
        feed?.addChangeListener(feedListener)
    }

    override fun close() {
        feed?.removeChangeListener(feedListener)
        realm.close()
    }

    override fun getPostType(): PostType = postType

    override fun observeChanged(): Observable<Boolean> = changeSubject

    /**
     * Returns 0 once the results are invalid, e.g. after close has closed the Realm.
     */
    override val itemCount: Int get() {
        return if (getFeed().isValid) getFeed().size else 0
    }

    override fun getItem(position: Int): RealmObject? {
        // Only the upper bound is checked here; a negative position is left to RealmResults.
        if (position >= getFeed().size) {
            throw IllegalArgumentException("$TAG: feed has no item for position $position")
        }

        return getFeed()[position] as RealmObject
    }

    fun getFeed(): RealmResults<RealmObject> {
        // Throws when feed is null, and the cast to RealmObject results is not checked element by
        // element.
        return feed as? RealmResults<RealmObject> ?: throw IllegalArgumentException("$TAG: feed is not populated")
    }

    companion object {
        private val TAG = "ModuleSessionFeedDataSource"
    }
}
