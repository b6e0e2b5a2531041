// Stands in for Realm Java (io.realm), whose native library loads only on Android.
package io.realm;

import android.content.Context;
import android.os.Looper;
import java.io.Closeable;
import java.io.File;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An open store. As in Realm, each thread has one instance per configuration, counted: every
 * getInstance needs a close, and the last close ends its listeners. The main thread's instances
 * open the main thread's store of the pair (see Store). Stores live in memory for the
 * process, one per configuration name and files dir of the application given to init.
 */
public class Realm implements Closeable {
    /**
     * On most calls Realm checks that the instance is used on the thread that opened it and is
     * still open, and throws IllegalStateException otherwise; this class checks neither.
     */
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Map<Store, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);

    final Store store;
    private final Map<Store, Realm> openOnThread;
    private int references;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(Store store, Map<Store, Realm> openOnThread) {
        this.store = store;
        this.openOnThread = openOnThread;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        // Realm throws IllegalArgumentException for a null configuration; here null is kept, and
        // getDefaultInstance then fails with the message asking for init.
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Store store;
        synchronized (Realm.class) {
            if (filesDir == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            store = STORES.computeIfAbsent(new File(filesDir, configuration.name).getPath(), path -> Store.pair());
        }
        Map<Store, Realm> open = OPEN.get();
        if (Looper.getMainLooper().isCurrentThread()) {
            store = store.twin;
            // The main thread's first open instance starts on the latest version, as in Realm.
            if (!open.containsKey(store)) store.moveToLatest();
        }
        Realm realm = open.computeIfAbsent(store, s -> new Realm(s, open));
        realm.references++;
        return realm;
    }

    static Realm openOnThisThread(Store store) {
        return OPEN.get().get(store);
    }

    public RealmSchema getSchema() {
        return RealmSchema.ofModels();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    // ---- transactions

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction.");
        inTransaction = false;
        store.commit(this);
    }

    /** Undoes what the transaction changed. */
    public void cancelTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction.");
        inTransaction = false;
        store.rollback();
    }

    /** Commits what the transaction did, or cancels it if it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
        if (inTransaction) commitTransaction();
    }

    /**
     * Runs the transaction at once, on the caller's thread and with this instance (Realm runs it on
     * a worker thread with an instance of its own). Listeners hear of it on the main looper as
     * after any commit.
     */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransaction(transaction);
    }

    // ---- writes (inside a transaction)

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return store.create(clazz, null, false, this);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, primaryKeyValue, true, this);
    }

    /** Stores a copy of the object and of what it links to, and returns the stored copy. */
    public <E extends RealmModel> E copyToRealm(E object) {
        return store.copy(object, false, this, new IdentityHashMap<>());
    }

    /** Like copyToRealm, but an object whose primary key is stored already updates that object. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (!store.hasPrimaryKey(object.getClass())) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store.copy(object, true, this, new IdentityHashMap<>());
    }

    public void insert(RealmModel object) {
        copyToRealm(object);
    }

    /** Stores the object: it updates a stored one with its primary key, if its class has one. */
    public void insertOrUpdate(RealmModel object) {
        store.copy(object, store.hasPrimaryKey(object.getClass()), this, new IdentityHashMap<>());
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.delete(store.rows(clazz));
    }

    public void deleteAll() {
        store.deleteAll();
    }

    // ---- life

    /** Tells the listeners of changes now rather than on the next turn of the main looper. */
    public void refresh() {
        // Realm's refresh throws IllegalStateException when called inside a write transaction;
        // this one delivers to the listeners anyway.
        store.deliver();
    }

    public boolean isClosed() {
        return references == 0;
    }

    /** The last close of this thread's instance cancels an open transaction and ends its listeners. */
    @Override
    public void close() {
        if (references == 0 || --references > 0) return;
        if (inTransaction) cancelTransaction();
        openOnThread.remove(store);
    }
}
