// Stand-in for Realm (io.realm): editable class list of a store during a migration.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory store takes its schema from the model classes, so edits here only change this
 * description; transform still runs over the stored objects of the class.
 */
public class RealmSchema {

    private final RealmStore store;
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** The schema of the class, described from the stored model class when there is one. */
    public RealmObjectSchema get(String className) {
        RealmObjectSchema schema = classes.get(className);
        if (schema == null) {
            schema = new RealmObjectSchema(store, className, store.fieldNames(className));
            classes.put(className, schema);
        }
        return schema;
    }

    /** A new class without fields; it replaces any description of that name. */
    public RealmObjectSchema create(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("Null or empty class names are not allowed");
        }
        RealmObjectSchema schema = new RealmObjectSchema(store, className, new ArrayList<String>());
        classes.put(className, schema);
        return schema;
    }

    public void remove(String className) {
        classes.remove(className);
    }
}
