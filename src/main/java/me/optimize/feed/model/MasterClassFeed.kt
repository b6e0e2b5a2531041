/*
 * A Realm model that pairs an integer id with MasterClass items, read through posts from the
 * backing list.
 */
package me.optimize.feed.model

import io.realm.RealmList
import io.realm.RealmObject
import me.optimize.data.model.MasterClass

open class MasterClassFeed : RealmObject() {

    var id: Int = 0

    var postsBackingStore: RealmList<MasterClass> = RealmList()
    val posts: RealmList<MasterClass>
        get() = this.postsBackingStore

}
