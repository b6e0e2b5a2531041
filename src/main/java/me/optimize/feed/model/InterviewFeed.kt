/*
 * A Realm model that pairs an integer id with Interview items, read through posts from the backing
 * list.
 */
package me.optimize.feed.model

import io.realm.RealmList
import io.realm.RealmObject
import me.optimize.data.model.Interview

open class InterviewFeed : RealmObject() {

    var id: Int = 0

    var postsBackingStore: RealmList<Interview> = RealmList()
    val posts: RealmList<Interview>
        get() = this.postsBackingStore

}
