package app.feed

import app.feed2.FeedDataSource
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import me.optimize.data.model.ModuleSession
import me.optimize.data.model.PostType

class ModuleSessionFeedDataSource(override val postType: PostType) : FeedDataSource {
    override val changeSubject: kc.a_2<Boolean> = kc.a_2.f0()
    private var feed: RealmResults<ModuleSession>? = null

    init {
        var query = Realm
            .getDefaultInstance()
            .where(ModuleSession::class.java)
            .equalTo(ModuleSession.fpostTypeRawValue, postType.rawValue)

        // LiveCoaching lists newest date first; the other listed types list newest sessionDate
        // first, ties by ascending id; other types keep Realm's default order.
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

        // Runs the query synchronously once; the results stay live afterwards.
        feed = query.findAll()

        // Watch for changes
        feed?.addChangeListener { _, _ -> changeSubject.e(true) }
    }

    override fun getItemCount(): Int {
        // Invalid results report zero items instead of throwing.
        return if (getFeed().isValid) getFeed().size else 0
    }

    override fun getItem(position: Int): RealmObject? {
        if (position >= getFeed().size) {
            throw IllegalArgumentException("$TAG: feed has no item for position $position")
        }

        return getFeed()[position] as RealmObject
    }

    fun getFeed(): RealmResults<RealmObject> {
        // Throws when feed is null.
        return feed as? RealmResults<RealmObject> ?: throw IllegalArgumentException("$TAG: feed is not populated")
    }

    companion object {
        private val TAG = "ModuleSessionFeedDataSource"
    }
}
