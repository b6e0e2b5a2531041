/*
 * Serves the posts of the single stored feed object for one PostType and reports changes to that
 * post list as a stream. The feed is fetched from a Realm opened at construction. The posts getter
 * casts the feed to the class for its type each time it is read. A listener on the list pushes
 * true into a subject that observers subscribe to. close removes that listener and then closes the
 * Realm.
 */
package app.feed2

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import me.optimize.data.model.PostType
import me.optimize.feed.model.InterviewFeed
import me.optimize.feed.model.MasterClassFeed
import me.optimize.feed.model.NoteFeed
import me.optimize.feed.model.PlusOneFeed

class PostsFeedDataSource(private val postType: PostType) : FeedDataSource {

    companion object {
        private const val TAG = "PostsFeedDataSource"
    }

    /**
     * A PublishSubject does not replay, so subscribers see only changes made after they subscribe.
     */
    private val readySubject: PublishSubject<Boolean> = PublishSubject.create()
    private val posts: RealmList<RealmObject>
        get() {
            // Only PlusOne, Note, MasterClass and Interview are handled. Any other type throws,
            // which already happens in init when the listener is attached.
            return when(postType){
                PostType.PlusOne -> {
                    (feed as? PlusOneFeed)?.posts as RealmList<RealmObject>
                }
                PostType.Note -> {
                    (feed as? NoteFeed)?.posts as RealmList<RealmObject>
                }
                PostType.MasterClass -> {
                    (feed as? MasterClassFeed)?.posts as RealmList<RealmObject>
                }
                PostType.Interview -> {
                    (feed as? InterviewFeed)?.posts as RealmList<RealmObject>
                }
                else -> throw IllegalArgumentException("Type not implemented: $postType")
            }
        }

    private val realm = Realm.getDefaultInstance()

    /**
     * first() throws when no feed of that class is stored, so construction needs a saved feed.
     */
    private val feed: RealmObject = realm
        .where(postType.realmFeedObjectType())
        .findAll()
        .first()

    private val postsListener =
        OrderedRealmCollectionChangeListener<RealmList<RealmObject>> { _, _ -> readySubject.onNext(true) }

    init {
        posts.addChangeListener(postsListener)
    }

    override fun close() {
        posts.removeChangeListener(postsListener)
        realm.close()
    }

    override fun observeChanged(): Observable<Boolean> = readySubject

    override val itemCount: Int
        get() {
            // An invalid list counts as empty instead of being read.
            return if(posts.isValid) posts.size else 0
        }

    override fun getItem(position:Int): RealmObject {
        // Positions at or past the end throw with the tag: with 3 posts, position 3 throws.
        if(position >= posts.size) throw IllegalArgumentException("$TAG: feed has no item for position $position")
        return posts[position]
    }

    override fun getPostType(): PostType = postType

}
