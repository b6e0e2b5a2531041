// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

/** Told, on the main looper, after a commit that changed what it watches. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
