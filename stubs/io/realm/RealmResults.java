// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The answer to a query. It is live: after its store changes it answers again, so it reflects
 * the commits made since (on the main thread, those delivered to it; see Store). Iterating goes
 * over a snapshot, as Realm's iterators do. A frozen copy keeps the objects it had.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    final Realm realm;
    private final RealmQuery<E> query;
    private List<E> rows;
    private long version = -1;

    RealmResults(Realm realm, RealmQuery<E> query, List<E> frozenRows) {
        this.realm = realm;
        this.query = query;
        this.rows = frozenRows;
    }

    private List<E> rows() {
        if (query != null) {
            synchronized (realm.store) {
                if (version != realm.store.version) {
                    rows = query.evaluate();
                    version = realm.store.version;
                }
            }
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return Collections.unmodifiableList(new ArrayList<>(rows())).listIterator(index);
    }

    /** Queries are answered at once here, async ones too, so results are always loaded. */
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean isValid() {
        return query == null || !realm.isClosed();
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean deleteAllFromRealm() {
        List<E> gone = new ArrayList<>(rows());
        realm.store.delete(gone);
        return !gone.isEmpty();
    }

    /** A copy that keeps the objects found now, whatever is committed later. */
    public RealmResults<E> freeze() {
        return new RealmResults<>(realm, null, new ArrayList<>(rows()));
    }

    /**
     * Neither a closed Realm, a frozen copy nor a thread without a looper is refused here, whereas
     * Realm's addChangeListener throws IllegalStateException in each of these cases.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.store.watch(this, listener, realm);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        realm.store.watch(this, listener, realm);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.store.unwatch(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        realm.store.unwatch(this, listener);
    }

    /** Emits these results now and after each commit that changes them. */
    public Flowable<RealmResults<E>> asFlowable() {
        return Flowable.create(emitter -> {
            RealmChangeListener<RealmResults<E>> listener = emitter::onNext;
            emitter.onNext(this);
            addChangeListener(listener);
            emitter.setCancellable(() -> removeChangeListener(listener));
        }, BackpressureStrategy.LATEST);
    }
}
