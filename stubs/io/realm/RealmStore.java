// Stand-in for Realm (io.realm): the shared in-memory object store behind every Realm instance.
package io.realm;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.realm.exceptions.RealmPrimaryKeyConstraintException;

/**
 * One store per configuration name, shared by every Realm instance on every thread. The store
 * holds the managed model instances themselves: reading or writing a field of a managed object
 * reads or writes the stored data. Each commit compares every object with its state at the last
 * commit, which gives the modified objects for the change listeners and the state that
 * cancelTransaction restores.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final WeakIdentityMap ROWS = new WeakIdentityMap();
    /** How many links deep a change to a linked object still counts as a change. */
    private static final int CHANGE_DEPTH = 4;

    final String name;
    final RealmConfiguration configuration;
    private long schemaVersion;
    final ReentrantLock writeLock = new ReentrantLock();

    private final Map<Class<?>, Table> tables = new HashMap<>();
    private final List<Row> txCreated = new ArrayList<>();
    private final List<Row> txDeleted = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();

    /** Raised by every commit and cancel: live results re-run their query when it moved. */
    volatile long version;
    /** Raised by every delete: live results then drop the objects deleted meanwhile. */
    volatile long deleteCount;

    private RealmStore(RealmConfiguration configuration) {
        this.name = configuration.getRealmFileName();
        this.configuration = configuration;
        this.schemaVersion = configuration.getSchemaVersion();
    }

    /**
     * The store for the configuration's name, created empty on first use. A configuration with a
     * higher schema version runs its migration on the existing store.
     */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (STORES) {
            // Each file name maps to one store kept in memory for the life of the process, and a
            // later configuration with the same name is accepted, migrating the shared store when
            // its schema version is higher. Realm keeps the data in a file unless the
            // configuration is in-memory, and it refuses a differing configuration for a file that
            // still has open instances.
            store = STORES.get(configuration.getRealmFileName());
            if (store == null) {
                store = new RealmStore(configuration);
                STORES.put(store.name, store);
                return store;
            }
        }
        store.migrate(configuration);
        return store;
    }

    private void migrate(RealmConfiguration configuration) {
        long newVersion = configuration.getSchemaVersion();
        synchronized (this) {
            if (newVersion == schemaVersion) {
                return;
            }
        }
        writeLock.lock();
        try {
            long oldVersion;
            synchronized (this) {
                oldVersion = schemaVersion;
            }
            if (newVersion < oldVersion) {
                throw new IllegalArgumentException(String.format(
                        "Provided schema version %d is less than last set version %d.", newVersion, oldVersion));
            }
            if (newVersion == oldVersion) {
                return;
            }
            if (configuration.getMigration() != null) {
                try {
                    configuration.getMigration().migrate(new DynamicRealm(this), oldVersion, newVersion);
                } catch (RuntimeException | Error e) {
                    rollback();
                    throw e;
                }
            }
            synchronized (this) {
                schemaVersion = newVersion;
            }
            commit();
        } finally {
            writeLock.unlock();
        }
        dispatch();
    }

    // -------------------------------------------------------------------------------------------
    // Rows
    // -------------------------------------------------------------------------------------------

    static final class Row {
        final Object obj;
        final Table table;
        boolean valid = true;
        /** Field values at the last commit; null while the object is new in the transaction. */
        Object[] snap;
        /** Version of the commit that last changed one of the object's own fields. */
        long modVersion;
        /** The managed RealmList of each list field, kept for the object's whole life. */
        final Map<Field, RealmList<Object>> lists = new HashMap<>();

        Row(Object obj, Table table) {
            this.obj = obj;
            this.table = table;
        }

        RealmStore store() {
            return table.store;
        }
    }

    static final class Table {
        final RealmStore store;
        final ModelInfo info;
        final LinkedHashSet<Row> rows = new LinkedHashSet<>();
        final Map<Object, Row> byKey = new HashMap<>();

        Table(RealmStore store, ModelInfo info) {
            this.store = store;
            this.info = info;
        }

        Row find(Object key) {
            Row row = byKey.get(normalizeKey(key));
            return row != null && row.valid ? row : null;
        }

        void add(Row row) {
            rows.add(row);
            if (info.primaryKey != null) {
                byKey.put(normalizeKey(ModelInfo.get(row.obj, info.primaryKey)), row);
            }
        }

        void remove(Row row) {
            rows.remove(row);
            if (info.primaryKey != null) {
                Object key = normalizeKey(ModelInfo.get(row.obj, info.primaryKey));
                if (byKey.get(key) == row) {
                    byKey.remove(key);
                }
            }
        }

        void reindex() {
            if (info.primaryKey == null) {
                return;
            }
            byKey.clear();
            for (Row row : rows) {
                byKey.put(normalizeKey(ModelInfo.get(row.obj, info.primaryKey)), row);
            }
        }
    }

    static Object normalizeKey(Object key) {
        if (key instanceof Integer || key instanceof Short || key instanceof Byte) {
            return ((Number) key).longValue();
        }
        return key;
    }

    /** The row of a managed object (valid or deleted), or null for an unmanaged object. */
    static Row rowOf(Object obj) {
        return obj == null ? null : ROWS.get(obj);
    }

    Row ownRow(Object obj) {
        Row row = rowOf(obj);
        return row != null && row.table.store == this ? row : null;
    }

    private Table table(Class<?> type) {
        Table t = tables.get(type);
        if (t == null) {
            t = new Table(this, ModelInfo.of(type));
            tables.put(type, t);
        }
        return t;
    }

    private Row insert(Table table, Object obj) {
        Row row = new Row(obj, table);
        table.add(row);
        ROWS.put(obj, row);
        txCreated.add(row);
        return row;
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    // -------------------------------------------------------------------------------------------
    // Reads
    // -------------------------------------------------------------------------------------------

    /** A copy of the valid objects of a class, in insertion order. */
    synchronized List<Object> objects(Class<?> type) {
        Table t = tables.get(type);
        if (t == null) {
            ModelInfo.of(type);
            return new ArrayList<>();
        }
        List<Object> list = new ArrayList<>(t.rows.size());
        for (Row row : t.rows) {
            list.add(row.obj);
        }
        return list;
    }

    /** Objects of the class with the given simple name (for the dynamic schema API). */
    synchronized List<Object> objects(String simpleName) {
        List<Object> list = new ArrayList<>();
        for (Table t : tables.values()) {
            if (t.info.type.getSimpleName().equals(simpleName)) {
                for (Row row : t.rows) {
                    list.add(row.obj);
                }
            }
        }
        return list;
    }

    synchronized List<String> fieldNames(String simpleName) {
        List<String> names = new ArrayList<>();
        for (Table t : tables.values()) {
            if (t.info.type.getSimpleName().equals(simpleName)) {
                for (Field f : t.info.fields) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    // -------------------------------------------------------------------------------------------
    // Writes
    // -------------------------------------------------------------------------------------------

    /**
     * Copies an object graph into the store and returns the managed object. Managed objects of
     * this store are used as they are. With update, an object whose primary key is already stored
     * updates that stored object; without it, such an object is an error.
     */
    synchronized Object copyToStore(Object src, boolean update, Map<Object, Object> cache) {
        // A null source gives null here, which also covers empty links during the recursion.
        // Realm's copyToRealm rejects a null object with IllegalArgumentException.
        if (src == null) {
            return null;
        }
        if (ownRow(src) != null) {
            return src;
        }
        Object done = cache.get(src);
        if (done != null) {
            return done;
        }
        ModelInfo info = ModelInfo.of(src.getClass());
        Table t = table(info.type);
        Object target = null;
        if (info.primaryKey != null) {
            Object key = ModelInfo.get(src, info.primaryKey);
            Row existing = t.find(key);
            if (existing != null) {
                if (!update) {
                    throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key
                            + " .(" + info.type.getSimpleName() + ")");
                }
                target = existing.obj;
            }
        }
        Row row;
        if (target == null) {
            target = info.newInstance();
            if (info.primaryKey != null) {
                ModelInfo.set(target, info.primaryKey, ModelInfo.get(src, info.primaryKey));
            }
            row = insert(t, target);
        } else {
            row = ownRow(target);
        }
        cache.put(src, target);
        for (Field f : info.fields) {
            Object value = ModelInfo.get(src, f);
            if (ModelInfo.isList(f)) {
                Object[] elements = value == null ? new Object[0] : ((Collection<?>) value).toArray();
                RealmList<Object> list = managedList(row, f);
                list.backing.clear();
                for (Object e : elements) {
                    if (ModelInfo.isModel(e)) {
                        list.backing.add(copyToStore(e, update, cache));
                    } else if (e != null || !isModelList(f)) {
                        list.backing.add(copyValue(e));
                    }
                }
            } else if (ModelInfo.isLink(f)) {
                ModelInfo.set(target, f, copyToStore(value, update, cache));
            } else {
                ModelInfo.set(target, f, copyValue(value));
            }
        }
        return target;
    }

    private static boolean isModelList(Field f) {
        Class<?> type = ModelInfo.elementType(f);
        return type == null || RealmModel.class.isAssignableFrom(type);
    }

    /** A new managed object made by the class's constructor, with the constructor's values. */
    synchronized Object createObject(Class<?> type) {
        ModelInfo info = ModelInfo.of(type);
        if (info.primaryKey != null) {
            throw new IllegalArgumentException("'" + type.getSimpleName()
                    + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        Object obj = info.newInstance();
        Row row = insert(table(type), obj);
        adoptFields(row, new IdentityHashMap<>());
        return obj;
    }

    /** The managed list of a list field: the one the object already has, else a new one. */
    @SuppressWarnings("unchecked")
    private RealmList<Object> managedList(Row row, Field f) {
        RealmList<Object> list = row.lists.get(f);
        if (list == null) {
            list = new RealmList<>(this, row, f);
            row.lists.put(f, list);
        }
        ModelInfo.set(row.obj, f, list);
        return list;
    }

    /**
     * Brings the links and lists of a managed object into the store: unmanaged linked objects are
     * copied in (updating stored ones by primary key), a list field that does not hold the
     * object's managed list has its elements moved into that list, and deleted objects are
     * dropped.
     */
    private void adoptFields(Row row, Map<Object, Object> cache) {
        for (Field f : row.table.info.fields) {
            if (ModelInfo.isList(f)) {
                Object value = ModelInfo.get(row.obj, f);
                RealmList<Object> list = row.lists.get(f);
                if (list == null || value != list) {
                    Object[] elements = value == null ? new Object[0] : ((Collection<?>) value).toArray();
                    list = managedList(row, f);
                    list.backing.clear();
                    for (Object e : elements) {
                        if (ModelInfo.isModel(e)) {
                            Object managed = adopt(e, cache);
                            if (managed != null) {
                                list.backing.add(managed);
                            }
                        } else if (e != null || !isModelList(f)) {
                            list.backing.add(e);
                        }
                    }
                } else {
                    for (int i = list.backing.size() - 1; i >= 0; i--) {
                        Object e = list.backing.get(i);
                        if (ModelInfo.isModel(e)) {
                            Object managed = adopt(e, cache);
                            if (managed == null) {
                                list.backing.remove(i);
                            } else if (managed != e) {
                                list.backing.set(i, managed);
                            }
                        }
                    }
                }
            } else if (ModelInfo.isLink(f)) {
                Object value = ModelInfo.get(row.obj, f);
                if (value != null) {
                    Object managed = adopt(value, cache);
                    if (managed != value) {
                        ModelInfo.set(row.obj, f, managed);
                    }
                }
            }
        }
    }

    /** A managed object for e: e itself when managed here, null when deleted, else a copy. */
    Object adopt(Object e, Map<Object, Object> cache) {
        Row r = ownRow(e);
        if (r != null) {
            return r.valid ? e : null;
        }
        return copyToStore(e, true, cache);
    }

    /** The element to put into a managed list: managed here, or copied in. */
    synchronized Object elementForList(Object e, Field f) {
        if (e == null) {
            if (isModelList(f)) {
                throw new IllegalArgumentException("RealmList does not accept null values.");
            }
            return null;
        }
        if (!ModelInfo.isModel(e)) {
            return e;
        }
        Row r = ownRow(e);
        if (r != null) {
            if (!r.valid) {
                throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
            }
            return e;
        }
        return copyToStore(e, true, new IdentityHashMap<>());
    }

    static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    synchronized void delete(Collection<?> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object obj : objects) {
            Row row = ownRow(obj);
            if (row != null && row.valid) {
                row.valid = false;
                row.table.remove(row);
                txDeleted.add(row);
                gone.add(obj);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        unlink(gone);
        deleteCount++;
    }

    synchronized void deleteType(Class<?> type) {
        Table t = tables.get(type);
        if (t == null) {
            ModelInfo.of(type);
            return;
        }
        delete(objects(type));
    }

    synchronized void deleteAll() {
        for (Table t : tables.values()) {
            for (Row row : t.rows) {
                row.valid = false;
                txDeleted.add(row);
            }
            t.rows.clear();
            t.byKey.clear();
        }
        deleteCount++;
    }

    /** Removes deleted objects from the links and lists of the remaining objects. */
    private void unlink(Set<Object> gone) {
        for (Table t : tables.values()) {
            for (Row row : t.rows) {
                for (Field f : t.info.fields) {
                    if (ModelInfo.isList(f)) {
                        Object value = ModelInfo.get(row.obj, f);
                        if (value instanceof RealmList) {
                            ((RealmList<?>) value).backing.removeIf(gone::contains);
                        } else if (value instanceof Collection) {
                            ((Collection<?>) value).removeIf(gone::contains);
                        }
                    } else if (ModelInfo.isLink(f)) {
                        if (gone.contains(ModelInfo.get(row.obj, f))) {
                            ModelInfo.set(row.obj, f, null);
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // JSON import
    // -------------------------------------------------------------------------------------------

    synchronized Object createOrUpdateFromJson(Class<?> type, JSONObject json) {
        try {
            return fromJson(ModelInfo.of(type), json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map JSON: " + e.getMessage(), e);
        }
    }

    synchronized void createOrUpdateAllFromJson(Class<?> type, JSONArray json) {
        try {
            ModelInfo info = ModelInfo.of(type);
            for (int i = 0; i < json.length(); i++) {
                fromJson(info, json.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Updates the stored object with the JSON's primary key, or creates one (with the class's
     * constructor values). Only the fields present in the JSON are written.
     */
    private Object fromJson(ModelInfo info, JSONObject json) throws JSONException {
        Table t = table(info.type);
        Row row = null;
        if (info.primaryKey != null && json.has(info.primaryKey.getName())) {
            Object key = jsonValue(info.primaryKey.getType(), json.get(info.primaryKey.getName()));
            row = t.find(key);
            if (row == null) {
                Object obj = info.newInstance();
                ModelInfo.set(obj, info.primaryKey, key);
                row = insert(t, obj);
                adoptFields(row, new IdentityHashMap<>());
            }
        }
        // A class without a primary key, or JSON without its key, always gets a new object here.
        // Realm's createOrUpdate JSON methods throw IllegalArgumentException for a class that has
        // no primary key.
        if (row == null) {
            Object obj = info.newInstance();
            row = insert(t, obj);
            adoptFields(row, new IdentityHashMap<>());
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Field f = info.field(key);
            if (f == null || f == info.primaryKey) {
                continue;
            }
            Object value = json.get(key);
            if (ModelInfo.isList(f)) {
                RealmList<Object> list = managedList(row, f);
                list.backing.clear();
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    Class<?> elementType = ModelInfo.elementType(f);
                    for (int i = 0; i < array.length(); i++) {
                        Object e = array.get(i);
                        if (e instanceof JSONObject && elementType != null) {
                            list.backing.add(fromJson(ModelInfo.of(elementType), (JSONObject) e));
                        } else if (elementType != null && !RealmModel.class.isAssignableFrom(elementType)) {
                            list.backing.add(jsonValue(elementType, e));
                        }
                    }
                }
            } else if (ModelInfo.isLink(f)) {
                ModelInfo.set(row.obj, f, value instanceof JSONObject
                        ? fromJson(ModelInfo.of(f.getType()), (JSONObject) value) : null);
            } else {
                Object converted = jsonValue(f.getType(), value);
                if (converted == null && f.getType().isPrimitive()) {
                    throw new IllegalArgumentException("Trying to set non-nullable field '" + key + "' to null.");
                }
                ModelInfo.set(row.obj, f, converted);
            }
        }
        return row.obj;
    }

    private static Object jsonValue(Class<?> type, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Boolean.class || type == boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            String s = value.toString();
            if (s.startsWith("/Date(") && s.endsWith(")/")) {
                s = s.substring(6, s.length() - 2);
            }
            return new Date(Long.parseLong(s.trim()));
        }
        if (type == byte[].class) {
            return Base64.getDecoder().decode(value.toString());
        }
        Number n = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
        if (type == Long.class || type == long.class) {
            return n.longValue();
        }
        if (type == Integer.class || type == int.class) {
            return n.intValue();
        }
        if (type == Short.class || type == short.class) {
            return n.shortValue();
        }
        if (type == Byte.class || type == byte.class) {
            return n.byteValue();
        }
        if (type == Double.class || type == double.class) {
            return n.doubleValue();
        }
        if (type == Float.class || type == float.class) {
            return n.floatValue();
        }
        return value;
    }

    // -------------------------------------------------------------------------------------------
    // Transactions
    // -------------------------------------------------------------------------------------------

    private List<Row> allRows() {
        List<Row> rows = new ArrayList<>();
        for (Table t : tables.values()) {
            rows.addAll(t.rows);
        }
        return rows;
    }

    /**
     * Brings directly assigned links and lists into the store, records which objects changed
     * since the last commit, and moves the version on.
     */
    synchronized void commit() {
        // Managed objects are plain instances, so field writes are never checked. A write outside
        // a transaction, or from another thread, is only picked up by the snapshot comparison at
        // the next commit. Realm throws IllegalStateException at once for a managed write outside
        // a write transaction and for access from a thread other than the object's own.
        Map<Object, Object> cache = new IdentityHashMap<>();
        for (Row row : allRows()) {
            if (row.valid) {
                adoptFields(row, cache);
            }
        }
        long next = version + 1;
        for (Row row : allRows()) {
            Object[] now = snapshot(row.obj, row.table.info);
            if (row.snap == null || !sameSnapshot(row.snap, now)) {
                row.modVersion = next;
            }
            row.snap = now;
        }
        for (Row row : txDeleted) {
            row.modVersion = next;
        }
        for (Table t : tables.values()) {
            // Reindexing takes whatever key each object now holds. A changed primary key, or two
            // objects with one key, passes without error, and the later row wins the index. Realm
            // throws when the primary key of a managed object is changed.
            t.reindex();
        }
        txCreated.clear();
        txDeleted.clear();
        version = next;
    }

    /** Puts every object back to its state at the last commit. */
    synchronized void rollback() {
        for (Row row : txCreated) {
            if (row.valid) {
                row.table.remove(row);
            }
            row.valid = false;
        }
        for (Row row : txDeleted) {
            if (row.snap != null && !row.valid) {
                row.valid = true;
                row.table.rows.add(row);
            }
        }
        for (Row row : allRows()) {
            restore(row);
        }
        for (Table t : tables.values()) {
            t.reindex();
        }
        txCreated.clear();
        txDeleted.clear();
        deleteCount++;
        version++;
    }

    private static final class ListSnap {
        final RealmList<?> list;
        final Object[] elements;

        ListSnap(RealmList<?> list, Object[] elements) {
            this.list = list;
            this.elements = elements;
        }
    }

    static Object[] snapshot(Object obj, ModelInfo info) {
        Object[] values = new Object[info.fields.size()];
        for (int i = 0; i < values.length; i++) {
            Field f = info.fields.get(i);
            Object value = ModelInfo.get(obj, f);
            if (value instanceof RealmList) {
                values[i] = new ListSnap((RealmList<?>) value, ((RealmList<?>) value).backing.toArray());
            } else if (value instanceof Collection) {
                values[i] = new ListSnap(null, ((Collection<?>) value).toArray());
            } else {
                values[i] = copyValue(value);
            }
        }
        return values;
    }

    static boolean sameValue(Object a, Object b) {
        if (a instanceof ListSnap && b instanceof ListSnap) {
            Object[] x = ((ListSnap) a).elements;
            Object[] y = ((ListSnap) b).elements;
            if (x.length != y.length) {
                return false;
            }
            for (int i = 0; i < x.length; i++) {
                if (ModelInfo.isModel(x[i]) ? x[i] != y[i] : !Objects.equals(x[i], y[i])) {
                    return false;
                }
            }
            return true;
        }
        if (ModelInfo.isModel(a) || ModelInfo.isModel(b)) {
            return a == b;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return Objects.equals(a, b);
    }

    private static boolean sameSnapshot(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!sameValue(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void restore(Row row) {
        if (row.snap == null) {
            return;
        }
        List<Field> fields = row.table.info.fields;
        for (int i = 0; i < fields.size(); i++) {
            Object value = row.snap[i];
            if (value instanceof ListSnap) {
                ListSnap ls = (ListSnap) value;
                if (ls.list != null) {
                    ls.list.backing.clear();
                    ((List<Object>) ls.list.backing).addAll(Arrays.asList(ls.elements));
                    ModelInfo.set(row.obj, fields.get(i), ls.list);
                }
            } else {
                ModelInfo.set(row.obj, fields.get(i), copyValue(value));
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Change tracking
    // -------------------------------------------------------------------------------------------

    /** True when the object, or an object it links to (a few links deep), changed after version. */
    static boolean changedSince(Object obj, long since) {
        return changedSince(obj, since, CHANGE_DEPTH, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static boolean changedSince(Object obj, long since, int depth, Set<Object> seen) {
        Row row = rowOf(obj);
        if (row == null || !seen.add(obj)) {
            return false;
        }
        if (row.modVersion > since) {
            return true;
        }
        if (depth <= 0) {
            return false;
        }
        for (Field f : row.table.info.fields) {
            if (ModelInfo.isLink(f)) {
                if (changedSince(ModelInfo.get(obj, f), since, depth - 1, seen)) {
                    return true;
                }
            } else if (ModelInfo.isList(f)) {
                Object value = ModelInfo.get(obj, f);
                if (value instanceof Collection) {
                    for (Object e : ((Collection<?>) value).toArray()) {
                        if (ModelInfo.isModel(e) && changedSince(e, since, depth - 1, seen)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** The names of the fields of obj that differ from before, or whose linked objects changed. */
    static List<String> changedFields(Object obj, ModelInfo info, Object[] before, long since) {
        List<String> names = new ArrayList<>();
        Object[] now = snapshot(obj, info);
        for (int i = 0; i < now.length; i++) {
            Field f = info.fields.get(i);
            boolean changed = !sameValue(before[i], now[i]);
            if (!changed && ModelInfo.isLink(f)) {
                changed = changedSince(ModelInfo.get(obj, f), since);
            } else if (!changed && now[i] instanceof ListSnap) {
                for (Object e : ((ListSnap) now[i]).elements) {
                    if (ModelInfo.isModel(e) && changedSince(e, since)) {
                        changed = true;
                        break;
                    }
                }
            }
            if (changed) {
                names.add(f.getName());
            }
        }
        return names;
    }

    // -------------------------------------------------------------------------------------------
    // Listeners
    // -------------------------------------------------------------------------------------------

    /**
     * A registered listener. After each commit it compares what it last reported with the
     * current state and calls the listener when something changed. It runs at once when
     * registered on the committing thread or on a thread without a Looper, otherwise it is posted
     * to the Looper of the thread that registered it.
     */
    abstract static class Registration {
        final Object listener;
        final Object looper;
        final Realm owner;
        volatile boolean removed;
        private boolean posted;

        Registration(Object listener, Realm owner) {
            this.listener = listener;
            this.owner = owner;
            this.looper = Loopers.current();
        }

        /** Works out the change under the registration's lock; returns the call to make, or null. */
        abstract Runnable check();

        abstract boolean isFor(Object target);

        final void run() {
            Runnable call;
            synchronized (this) {
                posted = false;
                if (removed || (owner != null && owner.isClosed())) {
                    return;
                }
                call = check();
            }
            if (call != null && !removed) {
                call.run();
            }
        }

        final void post() {
            synchronized (this) {
                if (posted) {
                    return;
                }
                posted = true;
            }
            if (!Loopers.post(looper, this::run)) {
                run();
            }
        }
    }

    void register(Registration registration) {
        synchronized (this) {
            registrations.add(registration);
        }
    }

    /** Removes the registrations of the target: all of them, or those of one listener. */
    void unregister(Object target, Object listener) {
        synchronized (this) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.isFor(target) && (listener == null || r.listener == listener)) {
                    r.removed = true;
                    it.remove();
                }
            }
        }
    }

    void unregisterOwner(Realm owner) {
        synchronized (this) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.owner == owner) {
                    r.removed = true;
                    it.remove();
                }
            }
        }
    }

    /**
     * Runs the listeners after a commit: those of the current thread (or of threads without a
     * Looper) right away, the others on their Looper. With onlyThread, only those of the current
     * thread run (Realm.refresh).
     */
    void dispatch() {
        dispatch(false);
    }

    void dispatch(boolean onlyThread) {
        List<Registration> regs;
        synchronized (this) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.owner != null && r.owner.isClosed()) {
                    r.removed = true;
                    it.remove();
                }
            }
            regs = new ArrayList<>(registrations);
        }
        Object current = Loopers.current();
        for (Registration r : regs) {
            if (r.looper != null && r.looper == current) {
                r.run();
            } else if (!onlyThread) {
                if (r.looper == null) {
                    // A registration made on a thread without a Looper runs here, on the
                    // committing thread. Realm refuses such a listener with IllegalStateException
                    // when it is added.
                    r.run();
                } else {
                    r.post();
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Weak identity map from managed objects to their rows
    // -------------------------------------------------------------------------------------------

    static final class WeakIdentityMap {
        private final Map<Key, Row> map = new HashMap<>();
        private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

        private static final class Key extends WeakReference<Object> {
            private final int hash;

            Key(Object referent, ReferenceQueue<Object> queue) {
                super(referent, queue);
                hash = System.identityHashCode(referent);
            }

            @Override
            public int hashCode() {
                return hash;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Key)) {
                    return false;
                }
                Object mine = get();
                return mine != null && mine == ((Key) other).get();
            }
        }

        synchronized Row get(Object obj) {
            expunge();
            return map.get(new Key(obj, null));
        }

        synchronized void put(Object obj, Row row) {
            expunge();
            map.put(new Key(obj, queue), row);
        }

        private void expunge() {
            Reference<?> ref;
            while ((ref = queue.poll()) != null) {
                map.remove(ref);
            }
        }
    }
}
