// Stand-in for Realm (io.realm): reflection metadata of a model class for the in-memory store.
package io.realm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * The stored fields of a model class: every declared field of the class and its superclasses
 * (below RealmObject), except static, transient and @Ignore ones.
 */
final class ModelInfo {

    private static final Map<Class<?>, ModelInfo> CACHE = new ConcurrentHashMap<>();

    final Class<?> type;
    final List<Field> fields;
    final Field primaryKey;
    private final Map<String, Field> byName;
    private final Constructor<?> constructor;

    private ModelInfo(Class<?> type) {
        this.type = type;
        Deque<Class<?>> chain = new ArrayDeque<>();
        for (Class<?> c = type; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
            chain.addFirst(c);
        }
        List<Field> list = new ArrayList<>();
        Map<String, Field> names = new LinkedHashMap<>();
        Field pk = null;
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || f.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
                names.put(f.getName(), f);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    // When several fields carry @PrimaryKey, the last one found becomes the key
                    // here, walking from the topmost superclass down to the class itself; Realm's
                    // annotation processor instead rejects a model class that has more than one
                    // primary key.
                    pk = f;
                }
            }
        }
        this.fields = Collections.unmodifiableList(list);
        this.byName = names;
        this.primaryKey = pk;
        Constructor<?> ctor = null;
        try {
            ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // reported when an instance is needed
        }
        this.constructor = ctor;
    }

    static boolean isModelClass(Class<?> c) {
        return c != null && RealmModel.class.isAssignableFrom(c) && !c.isInterface()
                && !Modifier.isAbstract(c.getModifiers()) && c != RealmObject.class;
    }

    static boolean isModel(Object o) {
        return o instanceof RealmModel;
    }

    static ModelInfo of(Class<?> c) {
        ModelInfo info = CACHE.get(c);
        if (info == null) {
            if (!isModelClass(c)) {
                throw new IllegalArgumentException((c == null ? "null" : c.getName())
                        + " is not part of the schema for this Realm.");
            }
            info = new ModelInfo(c);
            CACHE.put(c, info);
        }
        return info;
    }

    Field field(String name) {
        return byName.get(name);
    }

    static boolean isList(Field f) {
        return RealmList.class.isAssignableFrom(f.getType());
    }

    static boolean isLink(Field f) {
        return RealmModel.class.isAssignableFrom(f.getType());
    }

    /** The element class of a RealmList field, or null when the field is declared raw. */
    static Class<?> elementType(Field f) {
        Type t = f.getGenericType();
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (args.length == 1 && args[0] instanceof Class) {
                return (Class<?>) args[0];
            }
        }
        return null;
    }

    Object newInstance() {
        if (constructor == null) {
            throw new IllegalArgumentException("Class " + type.getName()
                    + " must have a public constructor with no arguments.");
        }
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + type.getName(), e);
        }
    }

    static Object get(Object obj, Field f) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object obj, Field f, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
