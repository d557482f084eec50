// Stand-in for Realm (io.realm): in-memory object store for running in a JVM.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A handle on the store of a configuration. Like Realm, getInstance returns the same instance
 * again on the same thread, counting references; the instance closes when close was called as
 * often. Every instance of a configuration, on every thread, works on the same store, so a write
 * committed anywhere is seen everywhere at once. Only one thread at a time can be in a write
 * transaction on a store: beginTransaction waits for the others.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final ThreadLocal<Map<String, Realm>> CACHE = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new ConcurrentHashMap<>();
        }
    };

    private static volatile Context applicationContext;
    private static volatile RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private final RealmConfiguration configuration;
    /** The cache of the thread that opened this instance; null for a handle made by getRealm. */
    private final Map<String, Realm> cache;
    private int references = 1;
    private volatile boolean closed;
    private volatile boolean inTransaction;

    private Realm(RealmStore store, RealmConfiguration configuration, Map<String, Realm> cache) {
        this.store = store;
        this.configuration = configuration;
        this.cache = cache;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        applicationContext = context;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            if (applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            configuration = new RealmConfiguration.Builder().build();
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> cache = CACHE.get();
        String name = configuration.getRealmFileName();
        Realm cached = cache.get(name);
        if (cached != null && cached.retain()) {
            return cached;
        }
        Realm realm = new Realm(RealmStore.open(configuration), configuration, cache);
        cache.put(name, realm);
        return realm;
    }

    /** The open instance of this thread for the store, else a new handle on it. */
    static Realm forStore(RealmStore store) {
        Realm cached = CACHE.get().get(store.name);
        if (cached != null && cached.store == store && !cached.closed) {
            return cached;
        }
        return new Realm(store, store.configuration, null);
    }

    /** The open instance of this thread for the store, or null. */
    static Realm openOnThisThread(RealmStore store) {
        Realm cached = CACHE.get().get(store.name);
        return cached != null && cached.store == store && !cached.closed ? cached : null;
    }

    private synchronized boolean retain() {
        if (closed) {
            return false;
        }
        references++;
        return true;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            if (cache != null && --references > 0) {
                return;
            }
        }
        if (inTransaction && store.writeLock.isHeldByCurrentThread()) {
            rollback();
        }
        closed = true;
        if (cache != null) {
            cache.remove(configuration.getRealmFileName(), this);
        }
        store.unregisterOwner(this);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * All instances share one store, so there is nothing to catch up with; this only runs the
     * pending change listeners of this thread.
     */
    public void refresh() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
        store.dispatch(true);
    }

    // ---------------------------------------------------------------------------------------
    // Transactions
    // ---------------------------------------------------------------------------------------

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in "
                    + configuration.getRealmFileName());
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        checkInTransaction();
        try {
            store.commit();
        } catch (RuntimeException e) {
            store.rollback();
            throw e;
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
        store.dispatch();
    }

    public void cancelTransaction() {
        checkOpen();
        checkInTransaction();
        rollback();
    }

    private void rollback() {
        try {
            store.rollback();
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Runs the transaction and commits it; if it throws, the transaction is cancelled. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Objects
    // ---------------------------------------------------------------------------------------

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return RealmQuery.forTable(this, clazz);
    }

    /**
     * Copies the object and the objects it links to into the store and returns the managed
     * copy. An object already managed by this store is returned as it is. A primary key that is
     * already stored throws RealmPrimaryKeyConstraintException.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        checkWrite(object);
        return (E) store.copyToStore(object, false, new IdentityHashMap<>());
    }

    /**
     * Like copyToRealm, but an object whose primary key is already stored updates that stored
     * object (all its fields, and the objects it links to the same way).
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkWrite(object);
        checkHasPrimaryKey(object.getClass());
        return (E) store.copyToStore(object, true, new IdentityHashMap<>());
    }

    /** A new managed object with the values the class's constructor gives it. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        store.checkInTransaction();
        return (E) store.createObject(clazz);
    }

    /**
     * A detached deep copy: the object and everything it links to, as new unmanaged objects
     * (@Ignore fields keep their constructor values).
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        checkNotNull(realmObject);
        checkValid(realmObject);
        return (E) detach(realmObject, new IdentityHashMap<>());
    }

    static Object detach(Object src, Map<Object, Object> cache) {
        if (src == null) {
            return null;
        }
        Object done = cache.get(src);
        if (done != null) {
            return done;
        }
        ModelInfo info = ModelInfo.of(src.getClass());
        Object copy = info.newInstance();
        cache.put(src, copy);
        for (java.lang.reflect.Field f : info.fields) {
            Object value = ModelInfo.get(src, f);
            if (ModelInfo.isList(f)) {
                RealmList<Object> list = new RealmList<>();
                if (value != null) {
                    for (Object e : ((List<?>) value).toArray()) {
                        list.add(ModelInfo.isModel(e) ? detach(e, cache) : RealmStore.copyValue(e));
                    }
                }
                ModelInfo.set(copy, f, list);
            } else if (ModelInfo.isLink(f)) {
                ModelInfo.set(copy, f, detach(value, cache));
            } else {
                ModelInfo.set(copy, f, RealmStore.copyValue(value));
            }
        }
        return copy;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.checkInTransaction();
        store.deleteType(clazz);
    }

    public void deleteAll() {
        checkOpen();
        store.checkInTransaction();
        store.deleteAll();
    }

    // ---------------------------------------------------------------------------------------
    // JSON
    // ---------------------------------------------------------------------------------------

    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, String json) {
        if (clazz == null || json == null || json.isEmpty()) {
            return null;
        }
        try {
            return createOrUpdateObjectFromJson(clazz, new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create Json object from string", e);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        if (clazz == null || json == null) {
            return null;
        }
        checkOpen();
        store.checkInTransaction();
        checkHasPrimaryKey(clazz);
        return (E) store.createOrUpdateFromJson(clazz, json);
    }

    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, String json) {
        if (clazz == null || json == null || json.isEmpty()) {
            return;
        }
        try {
            createOrUpdateAllFromJson(clazz, new JSONArray(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create JSON array from string", e);
        }
    }

    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        if (clazz == null || json == null) {
            return;
        }
        checkOpen();
        store.checkInTransaction();
        checkHasPrimaryKey(clazz);
        store.createOrUpdateAllFromJson(clazz, json);
    }

    // ---------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------

    /** Called after every commit on this configuration's store, from any thread. */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        store.register(new RealmRegistration(this, listener));
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        store.unregister(this, listener);
    }

    public void removeAllChangeListeners() {
        store.unregister(this, null);
    }

    private static final class RealmRegistration extends RealmStore.Registration {
        private long seen;

        RealmRegistration(Realm realm, RealmChangeListener<Realm> listener) {
            super(listener, realm);
            this.seen = realm.store.version;
        }

        @Override
        @SuppressWarnings("unchecked")
        Runnable check() {
            final long version = owner.store.version;
            if (version == seen) {
                return null;
            }
            seen = version;
            final RealmChangeListener<Realm> l = (RealmChangeListener<Realm>) listener;
            return () -> l.onChange(owner);
        }

        @Override
        boolean isFor(Object target) {
            return target == owner;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Checks
    // ---------------------------------------------------------------------------------------

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void checkWrite(Object object) {
        checkOpen();
        store.checkInTransaction();
        checkNotNull(object);
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }

    private static void checkValid(Object object) {
        RealmStore.Row row = RealmStore.rowOf(object);
        if (row != null && !row.valid) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    private static void checkHasPrimaryKey(Class<?> clazz) {
        if (ModelInfo.of(clazz).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + clazz.toString());
        }
    }
}
