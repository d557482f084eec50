// Stand-in for Realm (io.realm): editable description of one class during a migration.
package io.realm;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The stored objects always have the fields of their model class, so adding, removing or
 * renaming fields only changes this description (an edit of a field that is not there does
 * nothing); transform runs over the stored objects of the class.
 */
public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmStore store;
    private final String className;
    private final Set<String> fields = new LinkedHashSet<>();
    private String primaryKey;

    RealmObjectSchema(RealmStore store, String className, Collection<String> fieldNames) {
        this.store = store;
        this.className = className;
        this.fields.addAll(fieldNames);
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        addName(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        addName(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        addName(fieldName);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        if (fieldName.equals(primaryKey)) {
            primaryKey = null;
        }
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        if (fields.remove(currentFieldName)) {
            addName(newFieldName);
        }
        if (currentFieldName.equals(primaryKey)) {
            primaryKey = newFieldName;
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        addName(fieldName);
        primaryKey = fieldName;
        return this;
    }

    /** Runs the function on every stored object of the class. */
    public RealmObjectSchema transform(Function function) {
        for (Object obj : store.objects(className)) {
            function.apply(new DynamicRealmObject(obj));
        }
        return this;
    }

    private void addName(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        fields.add(fieldName);
    }
}
