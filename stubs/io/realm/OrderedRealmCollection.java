// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import java.util.List;

/** A list of stored objects: RealmResults or RealmList. */
public interface OrderedRealmCollection<E> extends List<E> {
    boolean isValid();

    boolean isManaged();

    boolean deleteAllFromRealm();

    default E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    default E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
    }
}
