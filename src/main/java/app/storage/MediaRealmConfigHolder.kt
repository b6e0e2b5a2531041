/*
 * Holds one shared Realm configuration for the "media" file, which Realm deletes and recreates
 * instead of migrating when the schema changes.
 */
package app.storage

import io.realm.RealmConfiguration

object MediaRealmConfigHolder {

    private val config: RealmConfiguration = RealmConfiguration
       .Builder()
       .name("media")
       .deleteRealmIfMigrationNeeded()
       .build()

    fun getConfig(): RealmConfiguration {
        return config
    }
}
