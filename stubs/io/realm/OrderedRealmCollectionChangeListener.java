// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

/** Told, on the main looper, after a commit that changed the collection it watches. */
public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
