/*
 * Persists a Realm record pairing a post id with a raw type string, which is read back as a
 * PostType to fetch the object of that type stored under the same id. store adds a record only
 * when its id is absent.
 */
package me.optimize.data.model

import app.realm.findByPrimaryKey
import app.realm.runInTransaction
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.kotlin.createObject

open class Post(
    @PrimaryKey var postId: String = "",
    var postTypeRawValue: String = ""
): RealmObject(), Item {

    override val id
        get() = postId

    /**
     * Unknown raw strings throw rather than yield null.
     */
    override val type
        get() = PostType.fromString(postTypeRawValue)
            ?: throw IllegalArgumentException("Type String ${postTypeRawValue} is not supported in Generic content item")

    var postType: PostType
        get() = type
        set(value) {
            postTypeRawValue = value.rawValue
        }

    fun relatedObject(): RealmObject? {
        val clazz = postType.realmObjectType()!!
        // Null for an unmanaged Post, which has no realm.
        return realm?.findByPrimaryKey(clazz, postId)
    }

    companion object {
        fun store(postId: String, postType: PostType, localRealm: Realm? = null) {
            val db = localRealm ?: Realm.getDefaultInstance()

            // Look up by the schema's primary key field
            val existing = db.where(Post::class.java).equalTo(db.schema.get(Post::class.java.simpleName)!!.primaryKey, postId).findFirst()

            if (existing == null) {
                db.runInTransaction{ realm ->
                    val post = realm.createObject<Post>(postId)
                    post.postType = postType
                }
            }
            // Only a Realm opened here is closed; a caller's Realm stays open.
            if (localRealm == null) db.close()
        }
    }
}
