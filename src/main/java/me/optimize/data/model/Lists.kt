/*
 * Realm-stored list keyed by its handle, holding post keys as strings. Index lookups turn a key
 * into the stored Post, then into that post's related object.
 */
package me.optimize.data.model

import app.mylist.MyListFilter
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Lists : RealmObject() {

    @PrimaryKey
    var handle: String = ""
    var posts: RealmList<String> = RealmList()

    var myListFilter
        get() = MyListFilter.fromHandle(handle)
        set(value) {
            handle = value.handle
        }

    fun objectAtIndex(i: Int): RealmObject? {
        return postAtIndex(i)?.relatedObject()
    }

    /**
     * Returns null when the key at i or realm is null, and throws if i is outside posts.
     */
    fun postAtIndex(i: Int): Post? {
        return posts[i]?.let {
            realm?.let { realm ->
                realm.where(Post::class.java)
                        .equalTo(realm.schema.get(Post::class.simpleName)!!.primaryKey,it)
                        .findFirst()
            }
        }
    }
}
