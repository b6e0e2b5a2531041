// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import java.util.Collections;

/**
 * Base of the models. An object made with its constructor is unmanaged; the objects that come out
 * of the store are managed: they are the stored data, so edits made to them inside a transaction
 * are what is stored.
 */
public abstract class RealmObject implements RealmModel {
    /** The store holding this object; null while unmanaged. */
    transient Store store;
    /** The Realm it was stored through. */
    transient Realm owner;
    /** Deleted from the store (or never found, for findFirstAsync). */
    transient boolean deleted;
    /** The same stored object in the twin store (see Store); null until needed. */
    transient RealmObject twin;

    public final boolean isManaged() {
        return store != null;
    }

    public final boolean isValid() {
        // Realm also gives false for a managed object once its Realm is closed; this one tracks
        // only deletion.
        return !deleted;
    }

    /** Queries are answered at once here, so an object is always loaded. */
    public final boolean isLoaded() {
        return true;
    }

    /** The open Realm of this thread for the object's store, else the one it was stored through; null if unmanaged. */
    public final Realm getRealm() {
        if (store == null) return null;
        Realm realm = Realm.openOnThisThread(store);
        return realm != null ? realm : owner;
    }

    public final void deleteFromRealm() {
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.delete(Collections.singletonList(this));
    }

    /** Emits this object now and after each commit that changes it (or what it links to). */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> Flowable<E> asFlowable() {
        E self = (E) this;
        return Flowable.create(emitter -> {
            RealmChangeListener<E> listener = emitter::onNext;
            emitter.onNext(self);
            // Realm's asFlowable throws IllegalArgumentException for an unmanaged object; this one
            // emits it once and never again.
            if (store != null) {
                store.watch(self, listener, null);
                emitter.setCancellable(() -> store.unwatch(self, listener));
            }
        }, BackpressureStrategy.LATEST);
    }
}
