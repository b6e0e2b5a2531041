// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

/** Marks a class whose objects the store keeps. */
public interface RealmModel {
}
