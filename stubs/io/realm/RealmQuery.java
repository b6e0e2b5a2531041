// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Conditions on the fields of one model class, ANDed, and an optional sort; without one, objects
 * come in the order they were stored. A field the class lacks throws, as in Realm.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * A value whose type does not fit the field just matches nothing here, whereas Realm's equalTo
     * throws IllegalArgumentException for the type mismatch.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return compare(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return compare(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[] {fieldName}, new Sort[] {sortOrder});
    }

    /** By the first field, ties by the next, and so on. Null sorts before any value. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        order = null;
        // The two arrays' lengths are not compared as Realm compares them. A shorter sortOrders
        // fails with ArrayIndexOutOfBoundsException, and extra orders are ignored, where Realm
        // throws IllegalArgumentException.
        for (int i = 0; i < fieldNames.length; i++) {
            Field field = Store.field(clazz, fieldNames[i]);
            Comparator<Object> byField = Comparator.comparing(o -> (Comparable<Object>) Store.get(field, o),
                    Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder()));
            if (sortOrders[i] == Sort.DESCENDING) byField = byField.reversed();
            order = order == null ? byField : order.thenComparing(byField);
        }
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null);
    }

    /** Answered at once, like findAll (Realm answers on a worker thread and then notifies). */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Answered at once. With no match Realm hands back an object that turns out invalid once
     * loaded; so does this (loaded, isValid false).
     */
    public E findFirstAsync() {
        E first = findFirst();
        return first != null ? first : realm.store.invalidObject(clazz, realm);
    }

    /**
     * Nothing here checks that the Realm is still open or is used on the thread that opened it,
     * whereas Realm's queries throw IllegalStateException in both cases.
     */
    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        synchronized (realm.store) {
            for (Object row : realm.store.rows(clazz)) {
                if (conditions.stream().allMatch(c -> c.test(row))) rows.add(clazz.cast(row));
            }
        }
        if (order != null) rows.sort(order);
        return rows;
    }

    private RealmQuery<E> equal(String fieldName, Object value) {
        Field field = Store.field(clazz, fieldName);
        Object wanted = Store.key(value);
        conditions.add(o -> Objects.equals(Store.key(Store.get(field, o)), wanted));
        return this;
    }

    private RealmQuery<E> compare(String fieldName, Date value, IntPredicate test) {
        Field field = Store.field(clazz, fieldName);
        conditions.add(o -> {
            Date date = (Date) Store.get(field, o);
            return date != null && test.test(date.compareTo(value));
        });
        return this;
    }
}
