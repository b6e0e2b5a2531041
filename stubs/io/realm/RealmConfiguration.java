// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

/**
 * Names a store. Each name has one in-memory store per files dir (see Realm.init), living for the
 * process: a fresh application starts empty, as a fresh install would. Such a store never holds
 * an older schema version, so the version and migration given here are never needed.
 */
public class RealmConfiguration {
    final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            // Realm throws IllegalArgumentException for a null or empty name; this builder takes
            // any name.
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // Realm rejects a negative version with IllegalArgumentException; this builder ignores
            // the value.
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /** A store in memory has no file to compact. */
        public Builder compactOnLaunch() {
            return this;
        }

        /** Writes on the main thread are always allowed here. */
        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        /** Queries on the main thread are always allowed here. */
        public Builder allowQueriesOnUiThread(boolean allow) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
