// Stand-in for Realm (io.realm): list field of a model; a plain list until its object is stored.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * Unmanaged, this is an ordinary list. The list of a stored object is managed: it stays bound
 * to that object's field, needs a write transaction to change, and copies unmanaged objects added
 * to it into the store (updating a stored object with the same primary key).
 */
public class RealmList<E> extends AbstractList<E> implements RandomAccess {

    final List<E> backing = new ArrayList<>();
    private final RealmStore store;
    private final RealmStore.Row owner;
    private final Field field;

    public RealmList() {
        this.store = null;
        this.owner = null;
        this.field = null;
    }

    RealmList(RealmStore store, RealmStore.Row owner, Field field) {
        this.store = store;
        this.owner = owner;
        this.field = field;
    }

    public boolean isManaged() {
        return store != null;
    }

    /** False once the object owning a managed list was deleted. */
    public boolean isValid() {
        return store == null || owner.valid;
    }

    @Override
    public E get(int location) {
        return backing.get(location);
    }

    @Override
    public int size() {
        return backing.size();
    }

    @Override
    public void add(int location, E element) {
        if (store == null) {
            backing.add(location, element);
        } else {
            synchronized (store) {
                store.checkInTransaction();
                backing.add(location, managed(element));
            }
        }
        modCount++;
    }

    @Override
    public E set(int location, E element) {
        if (store == null) {
            return backing.set(location, element);
        }
        synchronized (store) {
            store.checkInTransaction();
            return backing.set(location, managed(element));
        }
    }

    @Override
    public E remove(int location) {
        E removed;
        if (store == null) {
            removed = backing.remove(location);
        } else {
            synchronized (store) {
                store.checkInTransaction();
                removed = backing.remove(location);
            }
        }
        modCount++;
        return removed;
    }

    @Override
    public void clear() {
        if (store == null) {
            backing.clear();
        } else {
            synchronized (store) {
                store.checkInTransaction();
                backing.clear();
            }
        }
        modCount++;
    }

    /** Moves the element at oldPos to newPos, shifting the elements between them. */
    public void move(int oldPos, int newPos) {
        if (oldPos < 0 || oldPos >= size() || newPos < 0 || newPos >= size()) {
            throw new IndexOutOfBoundsException("Indices must be within 0 and " + (size() - 1)
                    + ": " + oldPos + ", " + newPos);
        }
        if (store == null) {
            backing.add(newPos, backing.remove(oldPos));
        } else {
            synchronized (store) {
                store.checkInTransaction();
                backing.add(newPos, backing.remove(oldPos));
            }
        }
        modCount++;
    }

    /** A query over the elements of this list. */
    public RealmQuery<E> where() {
        return RealmQuery.forList(this);
    }

    @SuppressWarnings("unchecked")
    private E managed(E element) {
        return (E) store.elementForList(element, field);
    }

    RealmStore store() {
        return store;
    }

    /** The element class, when known from the field's declaration. */
    Class<?> elementType() {
        return field == null ? null : ModelInfo.elementType(field);
    }

    /**
     * The current elements for a query: for a managed list, those of the owner's field (which
     * may have been given a new list since), nothing once the owner is deleted.
     */
    List<Object> elementsForQuery() {
        if (store == null) {
            return new ArrayList<Object>(backing);
        }
        synchronized (store) {
            if (!owner.valid) {
                return Collections.emptyList();
            }
            Object value = ModelInfo.get(owner.obj, field);
            return value instanceof Collection ? new ArrayList<Object>((Collection<?>) value)
                    : Collections.emptyList();
        }
    }
}
