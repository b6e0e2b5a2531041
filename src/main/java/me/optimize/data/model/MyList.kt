/*
 * Realm records mark a post as active or inactive in a named list, keyed by "postId@handle". store
 * updates a matching record or creates a new one, each inside a transaction, and closes the Realm
 * only when it opened it itself. post() looks up the stored post key in this object's own Realm,
 * and relatedObject goes through that post.
 */
package me.optimize.data.model

import app.mylist.MyListFilter
import app.realm.runInTransaction
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class MyList : RealmObject() {

    @PrimaryKey
    var id: String = ""
    var postId: String = ""
    var listHandle: String = ""
    var modifiedDate: Date = Date()
    var isActive: Boolean = false

    fun post(): Post? = realm?.let {
        it.where(Post::class.java)
                .equalTo(it.schema.get(Post::class.simpleName)!!.primaryKey,postId)
                .findFirst()
    }

    fun relatedObject(): RealmObject? {
        return post()?.relatedObject()
    }

    companion object {

        /**
         * For example, post "42" in list "fav" gives "42@fav"; both overloads give the same key
         * for the same handle.
         */
        fun compositeId(postId: String, listHandle: String): String {
            return "$postId@$listHandle"
        }

        fun compositeId(postId: String, list: MyListFilter): String {
            return "$postId@${list.handle}"
        }

        fun store(postId: String, myListFilter: MyListFilter, isActive: Boolean, modifiedDate: Date = Date(), localRealm: Realm? = null) {
            val realm = localRealm ?: Realm.getDefaultInstance()
            val id = compositeId(postId, myListFilter.handle)
            realm.where(MyList::class.java)
                    .equalTo(realm.schema.get(MyList::class.simpleName)!!.primaryKey,id)
                    .findFirst()?.let { myList ->
                        realm.runInTransaction {
                            myList.isActive = isActive
                            myList.modifiedDate = modifiedDate
                        }
                    } ?: realm.runInTransaction {
                        val myList = realm.createObject(MyList::class.java, compositeId(postId, myListFilter))
                        myList.postId = postId
                        myList.listHandle = myListFilter.handle
                        myList.isActive = isActive
                        myList.modifiedDate = modifiedDate
                    }
            // A Realm passed in by the caller stays open for the caller to close.
            if (localRealm == null) realm.close()
        }
    }
}
