// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The objects of one configuration, in memory: per model class, the stored (managed) objects in
 * the order they were stored, and by primary key. A model's persisted fields are its instance
 * fields, less static, transient and @Ignore ones. One write transaction at a time (a lock, as
 * Realm's file lock); a cancelled one is rolled back from a copy taken when it began.
 * <p>
 * A configuration has two such stores, twins with objects of their own: the main thread's and the
 * other threads'. As Realm shows a looper thread a new version only with its notification, the
 * main thread's store takes what the other threads commit when that is delivered to it (or when it
 * begins a transaction); what the main thread commits is in the other store at once.
 */
final class Store {
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final Map<Class<?>, Table> tables = new LinkedHashMap<>();
    private final ReentrantLock writeLock;
    /** The main thread's store, whose twin holds what the other threads see. */
    final boolean main;
    Store twin;
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();
    /** Moves on with every change, so live results know to answer again. */
    long version;
    private Map<RealmObject, Object[]> undoValues;
    private Map<Class<?>, List<RealmObject>> undoRows;
    private boolean deliveryPosted;

    private Store(boolean main, ReentrantLock writeLock) {
        this.main = main;
        this.writeLock = writeLock;
    }

    /** The other threads' store of a new configuration; its twin is the main thread's. */
    static Store pair() {
        Store other = new Store(false, new ReentrantLock());
        other.twin = new Store(true, other.writeLock);
        other.twin.twin = other;
        return other;
    }

    private static final class Table {
        final List<RealmObject> rows = new ArrayList<>();
        final Map<Object, RealmObject> byKey = new HashMap<>();
        final Field primaryKey;

        Table(Class<?> type) {
            primaryKey = primaryKeyField(type);
        }
    }

    /** A list field's list and its items when a transaction began. */
    private static final class ListCopy {
        final RealmList<Object> list;
        final List<Object> items;

        ListCopy(RealmList<Object> list) {
            this.list = list;
            this.items = new ArrayList<>(list.items);
        }
    }

    private static final class Watcher {
        final Object target;
        final Object listener;
        final Realm realm;
        List<Object> seen;

        Watcher(Object target, Object listener, Realm realm) {
            this.target = target;
            this.listener = listener;
            this.realm = realm;
        }
    }

    // ---- model classes

    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Ignore.class)) continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + className(type) + "'.");
    }

    static Field primaryKeyField(Class<?> type) {
        for (Field f : fields(type)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static String className(Class<?> type) {
        RealmClass realmClass = type.getAnnotation(RealmClass.class);
        return realmClass != null && !realmClass.name().isEmpty() ? realmClass.name() : type.getSimpleName();
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Integer and Long values of a field compare alike, as Realm's integer columns do. */
    static Object key(Object value) {
        return value instanceof Integer || value instanceof Short || value instanceof Byte ? (Object) ((Number) value).longValue() : value;
    }

    private static <E> E instantiate(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + type.getName() + ": it needs a no-argument constructor.", e);
        }
    }

    private Table table(Class<?> type) {
        return tables.computeIfAbsent(type, Table::new);
    }

    synchronized boolean hasPrimaryKey(Class<?> type) {
        return table(type).primaryKey != null;
    }

    synchronized List<RealmObject> rows(Class<?> type) {
        Table table = tables.get(type);
        return table == null ? Collections.emptyList() : new ArrayList<>(table.rows);
    }

    // ---- transactions

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** On the main thread a transaction begins on the latest version, as in Realm. */
    void begin() {
        writeLock.lock();
        if (main) syncFrom(twin);
        synchronized (this) {
            undoValues = new IdentityHashMap<>();
            undoRows = new HashMap<>();
            tables.forEach((type, table) -> {
                undoRows.put(type, new ArrayList<>(table.rows));
                for (RealmObject row : table.rows) undoValues.put(row, values(row));
            });
        }
    }

    /**
     * Stores what stored objects were given in their fields (as Realm's setters do: an object is
     * stored, a new list's items go into the managed list the field had), then tells the watchers.
     */
    void commit(Realm realm) {
        // Until this runs, a stored object's field may still hold an unmanaged object or list
        // given to it during the transaction, so reads inside the transaction see that object.
        // Realm's setter would already have stored a managed copy.
        synchronized (this) {
            Map<Object, Object> done = new IdentityHashMap<>();
            for (Table table : new ArrayList<>(tables.values())) {
                for (RealmObject row : new ArrayList<>(table.rows)) {
                    List<Field> fields = fields(row.getClass());
                    Object[] before = undoValues.get(row);
                    for (int i = 0; i < fields.size(); i++) {
                        Object value = get(fields.get(i), row);
                        if (value instanceof RealmObject && ((RealmObject) value).store != this
                                || value instanceof RealmList && ((RealmList<?>) value).store != this) {
                            Object current = before != null && before[i] instanceof ListCopy ? ((ListCopy) before[i]).list : null;
                            set(fields.get(i), row, stored(value, current, row, true, realm, done));
                        }
                    }
                }
            }
            undoValues = null;
            undoRows = null;
            version++;
        }
        if (main) twin.syncFrom(this);
        writeLock.unlock();
        twin.postDelivery();
        postDelivery();
    }

    void rollback() {
        synchronized (this) {
            tables.forEach((type, table) -> {
                for (RealmObject row : table.rows) row.deleted = true;
                table.rows.clear();
                table.rows.addAll(undoRows.getOrDefault(type, Collections.emptyList()));
            });
            undoValues.forEach((row, values) -> {
                List<Field> fields = fields(row.getClass());
                for (int i = 0; i < values.length; i++) {
                    if (values[i] instanceof ListCopy) {
                        ListCopy copy = (ListCopy) values[i];
                        copy.list.items.clear();
                        copy.list.items.addAll(copy.items);
                        set(fields.get(i), row, copy.list);
                    } else {
                        set(fields.get(i), row, values[i]);
                    }
                }
                row.deleted = false;
            });
            for (Table table : tables.values()) {
                table.byKey.clear();
                if (table.primaryKey != null) for (RealmObject row : table.rows) table.byKey.put(key(get(table.primaryKey, row)), row);
            }
            undoValues = null;
            undoRows = null;
            version++;
        }
        writeLock.unlock();
    }

    @SuppressWarnings("unchecked")
    private static Object[] values(RealmObject row) {
        List<Field> fields = fields(row.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = get(fields.get(i), row);
            values[i] = value instanceof RealmList ? new ListCopy((RealmList<Object>) value) : value;
        }
        return values;
    }

    // ---- writes

    synchronized <E> E create(Class<E> type, Object primaryKeyValue, boolean withKey, Realm realm) {
        checkInTransaction();
        Table table = table(type);
        if (withKey && table.primaryKey == null) {
            throw new IllegalStateException("'" + className(type) + "' has no primary key defined, use 'createObject(Class<E>)' instead.");
        }
        if (!withKey && table.primaryKey != null) {
            throw new IllegalStateException("'" + className(type) + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = instantiate(type);
        if (withKey) {
            Class<?> keyType = table.primaryKey.getType();
            Object value = keyType == int.class || keyType == Integer.class ? (Object) ((Number) primaryKeyValue).intValue()
                    : keyType == long.class || keyType == Long.class ? (Object) ((Number) primaryKeyValue).longValue() : primaryKeyValue;
            if (table.byKey.containsKey(key(value))) {
                throw new IllegalArgumentException("Primary key value already exists: " + value + " ('" + className(type) + "').");
            }
            set(table.primaryKey, object, value);
        }
        RealmObject row = (RealmObject) object;
        add(row, table, realm);
        Map<Object, Object> done = new IdentityHashMap<>();
        for (Field f : fields(type)) set(f, row, stored(get(f, row), null, row, true, realm, done));
        return object;
    }

    /**
     * The stored object for an object graph: a stored object as it is; otherwise a new stored
     * copy, or, with update, the stored object of the same primary key with the fields copied in
     * (a primary key already stored without update throws, as in Realm).
     */
    @SuppressWarnings("unchecked")
    synchronized <E> E copy(E object, boolean update, Realm realm, Map<Object, Object> done) {
        checkInTransaction();
        RealmObject source = (RealmObject) object;
        if (source.store == this) return object;
        if (done.containsKey(source)) return (E) done.get(source);
        Table table = table(source.getClass());
        RealmObject target = null;
        if (table.primaryKey != null) {
            target = table.byKey.get(key(get(table.primaryKey, source)));
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(table.primaryKey, source)
                        + " ('" + className(source.getClass()) + "').");
            }
        }
        boolean fresh = target == null;
        if (fresh) {
            target = instantiate(source.getClass());
            if (table.primaryKey != null) set(table.primaryKey, target, get(table.primaryKey, source));
            add(target, table, realm);
        }
        done.put(source, target);
        for (Field f : fields(source.getClass())) {
            set(f, target, stored(get(f, source), fresh ? null : get(f, target), target, update, realm, done));
        }
        return (E) target;
    }

    /** The stored form of an element given to a managed list. */
    synchronized <E> E adopt(E element, Realm realm) {
        return element instanceof RealmObject ? copy(element, true, realm, new IdentityHashMap<>()) : element;
    }

    /** The stored form of a field value: objects stored, lists made managed lists (the current one reused). */
    @SuppressWarnings("unchecked")
    private Object stored(Object value, Object current, RealmObject owner, boolean update, Realm realm, Map<Object, Object> done) {
        if (value instanceof RealmObject) return copy(value, update, realm, done);
        if (!(value instanceof RealmList)) return value;
        List<Object> items = new ArrayList<>((RealmList<Object>) value);
        RealmList<Object> list = current instanceof RealmList && ((RealmList<?>) current).store == this
                ? (RealmList<Object>) current : new RealmList<>();
        list.store = this;
        list.owner = owner;
        list.items.clear();
        for (Object item : items) list.items.add(item instanceof RealmObject ? copy(item, update, realm, done) : item);
        return list;
    }

    private void add(RealmObject row, Table table, Realm realm) {
        row.store = this;
        row.owner = realm;
        row.deleted = false;
        table.rows.add(row);
        if (table.primaryKey != null) table.byKey.put(key(get(table.primaryKey, row)), row);
        version++;
    }

    <E> E invalidObject(Class<E> type, Realm realm) {
        E object = instantiate(type);
        RealmObject row = (RealmObject) object;
        row.store = this;
        row.owner = realm;
        row.deleted = true;
        return object;
    }

    /** Deletes the stored objects among these; links to them become null and lists drop them, as in Realm. */
    synchronized void delete(Collection<?> objects) {
        checkInTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object o : objects) {
            if (o instanceof RealmObject && ((RealmObject) o).store == this && !((RealmObject) o).deleted) gone.add(o);
        }
        if (gone.isEmpty()) return;
        for (Table table : tables.values()) {
            table.rows.removeIf(gone::contains);
            table.byKey.values().removeIf(gone::contains);
        }
        for (Object o : gone) ((RealmObject) o).deleted = true;
        for (Table table : tables.values()) {
            for (RealmObject row : table.rows) {
                for (Field f : fields(row.getClass())) {
                    Object value = get(f, row);
                    if (value instanceof RealmObject && gone.contains(value)) set(f, row, null);
                    else if (value instanceof RealmList) ((RealmList<?>) value).items.removeIf(gone::contains);
                }
            }
        }
        version++;
    }

    synchronized void deleteAll() {
        List<RealmObject> all = new ArrayList<>();
        for (Table table : tables.values()) all.addAll(table.rows);
        delete(all);
    }

    // ---- change listeners

    /** Watches a RealmResults, RealmList or RealmObject; realm, when given, ends the watch when closed. */
    void watch(Object target, Object listener, Realm realm) {
        Watcher watcher = new Watcher(target, listener, realm);
        watcher.seen = state(target);
        watchers.add(watcher);
    }

    void unwatch(Object target, Object listener) {
        watchers.removeIf(w -> w.target == target && w.listener == listener);
    }

    /**
     * Listeners are told on the main looper, as Realm tells a looper thread, after the commit; the
     * main thread's store always hears of it, to take the commit.
     */
    private void postDelivery() {
        synchronized (this) {
            if (deliveryPosted || !main && watchers.isEmpty()) return;
            deliveryPosted = true;
        }
        // Every listener is called on the main looper, whichever thread added it, whereas Realm
        // calls a listener on the looper of the thread whose Realm registered it.
        new Handler(Looper.getMainLooper()).post(this::deliver);
    }

    /**
     * The main thread's store first takes what the other threads committed (unless a transaction
     * is open: its commit delivers again). Then each listener whose collection or object (or what
     * it links to) differs from when it was last told is told.
     */
    @SuppressWarnings("unchecked")
    void deliver() {
        synchronized (this) {
            deliveryPosted = false;
        }
        if (main && !writeLock.isHeldByCurrentThread() && writeLock.tryLock()) {
            try {
                syncFrom(twin);
            } finally {
                writeLock.unlock();
            }
        }
        for (Watcher w : watchers) {
            if (w.realm != null && w.realm.isClosed()) {
                watchers.remove(w);
                continue;
            }
            List<Object> now = state(w.target);
            if (same(w.seen, now)) continue;
            w.seen = now;
            // A collection listener gets an OrderedCollectionChangeSet made with no arguments, not
            // one worked out from the difference between seen and now. Realm's change set lists
            // the insertions, deletions and modifications.
            if (w.listener instanceof RealmChangeListener) {
                ((RealmChangeListener<Object>) w.listener).onChange(w.target);
            } else {
                ((OrderedRealmCollectionChangeListener<Object>) w.listener).onChange(w.target, new OrderedCollectionChangeSet());
            }
        }
    }

    /** The main thread's store takes the last commit, waiting for an open transaction to end. */
    void moveToLatest() {
        writeLock.lock();
        try {
            syncFrom(twin);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Makes this store hold what its twin holds, in objects and lists of its own (each object's
     * twin, made on first need), with the twin's field values; objects the twin no longer holds
     * are deleted here too. Called with the write lock held, so the twin is not changing.
     */
    private void syncFrom(Store other) {
        synchronized (this) {
            synchronized (other) {
                tables.forEach((type, table) -> {
                    for (RealmObject row : table.rows) row.deleted = true;
                    table.rows.clear();
                    table.byKey.clear();
                });
                other.tables.forEach((type, source) -> {
                    Table table = table(type);
                    for (RealmObject row : source.rows) {
                        RealmObject copy = twinOf(row);
                        copy.deleted = false;
                        table.rows.add(copy);
                        if (table.primaryKey != null) table.byKey.put(key(get(table.primaryKey, row)), copy);
                        for (Field f : fields(row.getClass())) set(f, copy, synced(get(f, row), other));
                    }
                });
                version++;
            }
        }
    }

    private RealmObject twinOf(RealmObject row) {
        if (row.twin == null) {
            RealmObject copy = instantiate(row.getClass());
            copy.store = this;
            copy.owner = row.owner;
            copy.twin = row;
            row.twin = copy;
        }
        return row.twin;
    }

    /** This store's form of a field value of the twin: its objects and lists become their twins here. */
    @SuppressWarnings("unchecked")
    private Object synced(Object value, Store other) {
        if (value instanceof RealmObject && ((RealmObject) value).store == other) return twinOf((RealmObject) value);
        if (!(value instanceof RealmList) || ((RealmList<?>) value).store != other) return value;
        RealmList<Object> source = (RealmList<Object>) value;
        if (source.twin == null) {
            source.twin = new RealmList<>();
            source.twin.store = this;
            source.twin.owner = twinOf(source.owner);
            source.twin.twin = source;
        }
        RealmList<Object> list = source.twin;
        list.items.clear();
        for (Object item : source.items) list.items.add(synced(item, other));
        return list;
    }

    /** Everything a watcher sees: the objects reached from its target and their field values. */
    private synchronized List<Object> state(Object target) {
        List<Object> out = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        if (target instanceof RealmResults) {
            for (Object o : (RealmResults<?>) target) walk(o, out, seen);
        } else {
            walk(target, out, seen);
        }
        return out;
    }

    private void walk(Object value, List<Object> out, Set<Object> seen) {
        if (value instanceof RealmObject) {
            RealmObject o = (RealmObject) value;
            out.add(o);
            if (!seen.add(o)) return;
            out.add(o.deleted);
            if (!o.deleted) for (Field f : fields(o.getClass())) walk(get(f, o), out, seen);
        } else if (value instanceof RealmList) {
            RealmList<?> list = (RealmList<?>) value;
            out.add(list.isValid());
            out.add(list.items.size());
            for (Object item : list.items) walk(item, out, seen);
        } else {
            out.add(value);
        }
    }

    private static boolean same(List<Object> a, List<Object> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i), y = b.get(i);
            if (x == y) continue;
            if (x instanceof RealmModel || y instanceof RealmModel || !Objects.equals(x, y)) return false;
        }
        return true;
    }
}
