// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

/**
 * Passed to OrderedRealmCollectionChangeListener. Realm's names the changed indexes; the app's
 * listeners never read them, so this one carries none.
 */
public final class OrderedCollectionChangeSet {
    OrderedCollectionChangeSet() {
    }
}
