/*
 * A Realm model that pairs an integer id with a list of PlusOne items.
 */
package me.optimize.feed.model

import io.realm.RealmList
import io.realm.RealmObject
import me.optimize.data.model.PlusOne

open class PlusOneFeed : RealmObject() {

    var id: Int = 0

    var posts: RealmList<PlusOne> = RealmList()

}
