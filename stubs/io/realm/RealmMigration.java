// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

/**
 * Carries a stored file from an older schema version forward. The in-memory store never finds an
 * older file, so no migration runs here.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
