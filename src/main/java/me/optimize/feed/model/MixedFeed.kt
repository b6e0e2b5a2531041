/*
 * Stores a Realm feed of Post references, keyed by a string id taken from a FeedType. Factories
 * cover the fixed feeds and the per-tag and per-post feeds. getOrCreateFeed may return an unsaved
 * instance, while getOrCreateManagedFeed saves a new feed first and then reads it back. getItem
 * turns a stored Post reference into the full object by querying the class named by the post's
 * type for the post's id.
 */
package me.optimize.feed.model

import app.realm.save
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import me.optimize.data.model.FeedType
import me.optimize.data.model.Post

/**
 * The default id is the announcements feed, the same id that createNotificationsFeed uses.
 */
open class MixedFeed(@PrimaryKey var id: String = FeedType.announcements.rawValue) : RealmObject() {

    companion object {
        fun createSearchFeed(): MixedFeed = MixedFeed(FeedType.search.rawValue)

        fun createSyncedContentFeed(): MixedFeed = MixedFeed(FeedType.syncedContent.rawValue)

        fun createNotificationsFeed(): MixedFeed = MixedFeed(FeedType.announcements.rawValue)

        fun createTagFeed(tagName: String): MixedFeed = MixedFeed(FeedType.Tag(tagName).rawValue)

        fun createRelatedToPostFeed(postId: String): MixedFeed =
            MixedFeed(FeedType.RelatedToPost(postId).rawValue)

        fun getPosts(type: FeedType, realm: Realm): RealmList<RealmObject> {
            val feed = getOrCreateManagedFeed(type, realm)
            return feed.posts as RealmList<RealmObject>
        }

        fun getOrCreateFeed(type: FeedType, realm: Realm): MixedFeed {
            // When nothing is stored, this returns a new unmanaged MixedFeed, so changes to it
            // stay out of Realm unless it is saved.
            return realm.where(MixedFeed::class.java).equalTo("id", type.rawValue)
                .findFirst()
                ?: MixedFeed(type.rawValue)
        }

        fun getOrCreateManagedFeed(type: FeedType, realm: Realm): MixedFeed {
            var feed = realm.where(MixedFeed::class.java).equalTo("id", type.rawValue)
                .findFirst()
            if (feed == null) {
                val initialFeed = MixedFeed(type.rawValue)
                initialFeed.save()
                // Read it back so the stored instance is returned when available
                feed = realm.where(MixedFeed::class.java).equalTo("id", type.rawValue)
                    .findFirst()
                    ?: initialFeed
            }
            return feed
        }

        const val fid = "id"
    }

    var posts = RealmList<Post>()

    fun postsAsObjects() = posts as RealmList<RealmObject>

    fun getItem(index: Int): RealmObject? {
        // Negative or out-of-range indices and null list entries give null instead of throwing.
        return if (index < 0 || index >= posts.size) {
            null
        } else {
            val post = posts[index] ?: return null
            // Queries the Realm the post belongs to and falls back to this feed's own realm.
            val realm = post.realm ?: realm
            realm.where(
                post.type.realmObjectType()
            ).equalTo("id", post.id)
                .findFirst()
        }
    }
}
