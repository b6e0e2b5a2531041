package app.realm

import app.storage.MediaRealmConfigHolder
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults
import me.optimize.data.model.MediaPosition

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

/**
 * The configuration a model class is stored under: media positions have their own, every other
 * model the default one (null).
 */
object RealmConfigs {
    fun configFor(clazz: Class<*>): RealmConfiguration? =
        if (clazz == MediaPosition::class.java) MediaRealmConfigHolder.getConfig() else null
}

object RealmFactory {
    fun createRealm(config: RealmConfiguration): Realm = Realm.getInstance(config)
}

/**
 * The realm an object of this class is stored in, for an object that is not (yet) stored.
 */
fun realmOf(obj: RealmModel): Realm =
    RealmConfigs.configFor(obj.javaClass)?.let { RealmFactory.createRealm(it) } ?: Realm.getDefaultInstance()

private fun primaryKeyOf(obj: RealmModel, realm: Realm): Any? {
    val schema = realm.schema.get(obj.javaClass.simpleName) ?: return null
    if (!schema.hasPrimaryKey()) return null
    return obj.javaClass.getDeclaredField(schema.primaryKey).apply { isAccessible = true }.get(obj)
}

/**
 * Reads and writes of whole objects, each write in its own transaction unless one is open.
 */
object RealmStore {
    /** The stored objects of the instance's class that the filter keeps. */
    fun <T : RealmModel> query(instance: T, filter: RealmQuery<T>.() -> Unit = {}): List<T> =
        realmOf(instance).where(instance.javaClass).apply(filter).findAll()

    fun <T : RealmModel> queryFirst(instance: T, filter: RealmQuery<T>.() -> Unit = {}): T? =
        query(instance, filter).firstOrNull()

    /** Stores the object and what it links to, replacing a stored one with its primary key. */
    fun save(obj: RealmModel) = realmOf(obj).runInTransaction { it.insertOrUpdate(obj) }

    fun transact(realm: Realm, closure: (Realm) -> Unit) = realm.runInTransaction(closure)

    /** Whether objects of this class are stored with an empty primary key, which no fetch updates. */
    fun hasStaleEntries(obj: RealmModel): Boolean {
        val realm = realmOf(obj)
        val schema = realm.schema.get(obj.javaClass.simpleName) ?: return false
        return schema.hasPrimaryKey() && realm.where(obj.javaClass).equalTo(schema.primaryKey, "").findFirst() != null
    }

    /** Deletes the stored objects of these objects' classes that have an empty primary key. */
    fun deleteStale(objects: List<RealmModel>, realm: Realm) {
        objects.map { it.javaClass }.distinct().forEach { clazz ->
            val schema = realm.schema.get(clazz.simpleName)
            if (schema != null && schema.hasPrimaryKey()) {
                realm.where(clazz).equalTo(schema.primaryKey, "").findAll().deleteAllFromRealm()
            }
        }
    }

    /** Whether an object with this object's primary key is stored. */
    fun exists(obj: RealmModel, realm: Realm): Boolean {
        val key = primaryKeyOf(obj, realm) ?: return false
        val schema = realm.schema.get(obj.javaClass.simpleName)!!
        val query = realm.where(obj.javaClass)
        when (key) {
            is String -> query.equalTo(schema.primaryKey, key)
            is Int -> query.equalTo(schema.primaryKey, key)
            is Long -> query.equalTo(schema.primaryKey, key)
        }
        return query.findFirst() != null
    }
}

fun <T : RealmModel> T.query(filter: RealmQuery<T>.() -> Unit = {}): List<T> = RealmStore.query(this, filter)

fun <T : RealmModel> T.queryFirst(filter: RealmQuery<T>.() -> Unit = {}): T? = RealmStore.queryFirst(this, filter)

fun RealmModel.save() = RealmStore.save(this)
