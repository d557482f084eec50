// Stand-in for Realm (io.realm): base class of model classes, with the managed-object operations.
package io.realm;

import java.util.Collections;
import java.util.List;

/**
 * Holds no state of its own (so serializers see only the model's fields): whether an object is
 * managed is looked up in the store. The static forms serve models that implement RealmModel
 * instead of extending this class.
 */
public abstract class RealmObject implements RealmModel {

    /** False once the object was deleted (or its creating transaction cancelled). */
    public final boolean isValid() {
        return isValid(this);
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        RealmStore.Row row = RealmStore.rowOf(object);
        return row == null || row.valid;
    }

    public boolean isManaged() {
        return isManaged(this);
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return RealmStore.rowOf(object) != null;
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore.Row row = RealmStore.rowOf(object);
        if (row == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!row.valid) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        RealmStore store = row.store();
        store.checkInTransaction();
        store.delete(Collections.singletonList(object));
    }

    /** The Realm of this thread that the object can be used with; null for unmanaged objects. */
    public Realm getRealm() {
        RealmStore.Row row = RealmStore.rowOf(this);
        return row == null ? null : Realm.forStore(row.store());
    }

    // ---------------------------------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------------------------------

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        register(this, listener);
    }

    /**
     * A null listener is passed on exactly as removeAllChangeListeners passes it, here and in the
     * static form, whereas Realm throws IllegalArgumentException for a null listener.
     */
    public final void removeChangeListener(RealmObjectChangeListener listener) {
        unregister(this, listener);
    }

    public final void removeAllChangeListeners() {
        unregister(this, null);
    }

    public static <E extends RealmModel> void addChangeListener(E object, RealmObjectChangeListener<E> listener) {
        register(object, listener);
    }

    public static <E extends RealmModel> void removeChangeListener(E object, RealmObjectChangeListener listener) {
        unregister(object, listener);
    }

    public static <E extends RealmModel> void removeAllChangeListeners(E object) {
        unregister(object, null);
    }

    private static void register(Object object, Object listener) {
        if (object == null) {
            throw new IllegalArgumentException("Object should not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        RealmStore.Row row = RealmStore.rowOf(object);
        if (row == null) {
            throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        }
        RealmStore store = row.store();
        store.register(new ObjectRegistration(store, row, listener));
    }

    private static void unregister(Object object, Object listener) {
        if (object == null) {
            throw new IllegalArgumentException("Object should not be null");
        }
        RealmStore.Row row = RealmStore.rowOf(object);
        // An unmanaged object is silently ignored here, whereas Realm throws
        // IllegalArgumentException when listeners are removed from an unmanaged object.
        if (row != null) {
            row.store().unregister(object, listener);
        }
    }

    /** Reports the deletion once, or the fields changed since the last report. */
    private static final class ObjectRegistration extends RealmStore.Registration {
        private final RealmStore store;
        private final RealmStore.Row row;
        private Object[] lastSnapshot;
        private long lastVersion;
        private boolean deletionReported;

        ObjectRegistration(RealmStore store, RealmStore.Row row, Object listener) {
            super(listener, Realm.openOnThisThread(store));
            this.store = store;
            this.row = row;
            synchronized (store) {
                this.lastVersion = store.version;
                this.lastSnapshot = RealmStore.snapshot(row.obj, row.table.info);
            }
            this.deletionReported = !row.valid;
        }

        @Override
        Runnable check() {
            final ChangeSet changes;
            synchronized (store) {
                if (!row.valid) {
                    if (deletionReported) {
                        return null;
                    }
                    deletionReported = true;
                    changes = new ChangeSet(true, Collections.<String>emptyList());
                } else {
                    long version = store.version;
                    List<String> fields = RealmStore.changedFields(row.obj, row.table.info, lastSnapshot, lastVersion);
                    lastSnapshot = RealmStore.snapshot(row.obj, row.table.info);
                    lastVersion = version;
                    if (fields.isEmpty()) {
                        return null;
                    }
                    changes = new ChangeSet(false, fields);
                }
            }
            return new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    ((RealmObjectChangeListener<RealmModel>) listener).onChange((RealmModel) row.obj, changes);
                }
            };
        }

        @Override
        boolean isFor(Object target) {
            return target == row.obj;
        }
    }

    private static final class ChangeSet implements ObjectChangeSet {
        private final boolean deleted;
        private final List<String> fields;

        ChangeSet(boolean deleted, List<String> fields) {
            this.deleted = deleted;
            this.fields = fields;
        }

        @Override
        public boolean isDeleted() {
            return deleted;
        }

        @Override
        public String[] getChangedFields() {
            return fields.toArray(new String[0]);
        }

        @Override
        public boolean isFieldChanged(String fieldName) {
            return fields.contains(fieldName);
        }
    }
}
