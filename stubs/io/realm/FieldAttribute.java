// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

/** Attributes of a field added by a migration. */
public enum FieldAttribute {
    /**
     * Realm's FieldAttribute also has REQUIRED, which this enum lacks.
     */
    INDEXED,
    PRIMARY_KEY
}
