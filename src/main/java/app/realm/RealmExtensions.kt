package app.realm

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults

/**
 * Throws if the class isn't in the schema; returns null when no row matches.
 */
public fun <T : RealmModel> Realm.findByPrimaryKey(clazz: Class<T>, primaryKeyValue: String) : T? {
    return where(clazz).equalTo(schema.get(clazz.simpleName)!!.primaryKey, primaryKeyValue).findFirst()
}

private fun <T: RealmModel> Realm.createQuery(instance: T): RealmQuery<T> {
    return this.where(instance.javaClass)
}

fun <T: RealmModel> T.findFirstMatching(
    realm: Realm,
    query: (RealmQuery<T>) -> Unit
): T? {
    val results: RealmResults<T> = realm.createQuery(this).apply(query).findAll()
    if (results.size==0) {
        return null
    }
    return results.first()
}

fun Realm.runInTransaction(closure: (Realm) -> Unit) {
    // Joins an already open transaction rather than nesting a second one.
    if (this.isInTransaction) {
        closure(this)
    } else {
        executeTransaction { closure(it) }
    }
}

fun Realm.runInTransactionAsync(closure: (Realm) -> Unit) {
    // Inside an open transaction the closure runs synchronously, not in the background.
    if (this.isInTransaction) {
        closure(this)
    } else {
        executeTransactionAsync { closure(it) }
    }
}
