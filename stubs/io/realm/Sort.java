// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
