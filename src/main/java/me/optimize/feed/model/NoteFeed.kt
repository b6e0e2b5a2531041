/*
 * A Realm model that pairs an integer id with Note items, read through posts.
 */
package me.optimize.feed.model

import io.realm.RealmList
import io.realm.RealmObject
import me.optimize.data.model.Note

open class NoteFeed : RealmObject() {

    var id: Int = 0

    var postsBackingStore: RealmList<Note> = RealmList()
    val posts: RealmList<Note>
        get() = this.postsBackingStore

}
