// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

/** The schema-level view of a Realm that a migration is handed (never made here: see RealmMigration). */
public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
