// Stand-in for Realm (io.realm): a stored object read and written by field name during a migration.
package io.realm;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the fields of the stored model object by name. A name the model class does
 * not have (such as a temporary field added by the migration) is kept in this wrapper only.
 */
public class DynamicRealmObject {

    private final Object obj;
    private final ModelInfo info;
    private final Map<String, Object> extra = new HashMap<>();

    DynamicRealmObject(Object obj) {
        this.obj = obj;
        this.info = ModelInfo.of(obj.getClass());
    }

    public long getLong(String fieldName) {
        Field f = info.field(fieldName);
        Object value = f != null ? ModelInfo.get(obj, f) : extra.get(fieldName);
        if (value == null) {
            return 0;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not an integer field.");
        }
        return ((Number) value).longValue();
    }

    public void setLong(String fieldName, long value) {
        Field f = info.field(fieldName);
        if (f == null) {
            extra.put(fieldName, value);
            return;
        }
        Class<?> type = f.getType();
        Object converted;
        if (type == Long.class || type == long.class) {
            converted = value;
        } else if (type == Integer.class || type == int.class) {
            converted = (int) value;
        } else if (type == Short.class || type == short.class) {
            converted = (short) value;
        } else if (type == Byte.class || type == byte.class) {
            converted = (byte) value;
        } else {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not an integer field.");
        }
        ModelInfo.set(obj, f, converted);
    }
}
