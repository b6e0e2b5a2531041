// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.RandomAccess;

/**
 * A list field of a model. Unmanaged it is a plain list; managed (the list of a stored object) it
 * is stored data: objects added to it are stored too, as Realm's proxies do (updating an object
 * with the same primary key), and changes need a transaction.
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E>, RandomAccess {
    final ArrayList<E> items = new ArrayList<>();
    /** Null while unmanaged. */
    Store store;
    /** The stored object this list belongs to. */
    RealmObject owner;
    /** The same list in the twin store (see Store); null until needed. */
    RealmList<E> twin;

    public RealmList() {
    }

    @Override
    public E get(int index) {
        // Realm throws IllegalStateException when a managed list is read after its Realm is
        // closed; this one still returns the item.
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, stored(element));
    }

    @Override
    public void add(int index, E element) {
        items.add(index, stored(element));
        modCount++;
    }

    @Override
    public E remove(int index) {
        if (store != null) store.checkInTransaction();
        modCount++;
        return items.remove(index);
    }

    private E stored(E element) {
        if (store == null) return element;
        store.checkInTransaction();
        return store.adopt(element, owner.owner);
    }

    @Override
    public boolean isManaged() {
        return store != null;
    }

    /** An unmanaged list is always valid; a managed one while its object is. */
    @Override
    public boolean isValid() {
        // Realm also gives false once the list's Realm is closed; this one looks only at whether
        // the owning object was deleted.
        return store == null || !owner.deleted;
    }

    /** Deletes the listed objects from the store (a list of values is just emptied). */
    @Override
    public boolean deleteAllFromRealm() {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        boolean any = !items.isEmpty();
        store.delete(new ArrayList<>(items));
        items.clear();
        modCount++;
        return any;
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        if (store == null) throw new UnsupportedOperationException("This method is only available in managed mode.");
        store.watch(this, listener, null);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        if (store != null) store.unwatch(this, listener);
    }
}
