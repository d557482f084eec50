package io.edo.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * List helpers. size and get accept a null list, so callers can read lists that may not exist yet.
 */
public class Lists {

    public static int size(Collection<?> list) {
        return list != null ? list.size() : 0;
    }

    /**
     * A new modifiable list of the items; a null array gives an empty list.
     */
    @SafeVarargs
    public static <T> List<T> newList(T... items) {
        return items != null ? new ArrayList<>(Arrays.asList(items)) : new ArrayList<T>();
    }

    /**
     * Null for a null list or an index outside it.
     */
    public static <T> T get(List<T> list, int index) {
        return (index >= 0 && index < size(list)) ? list.get(index) : null;
    }

    public static <T> void set(List<T> list, int index, T item) {
        list.set(index, item);
    }

    public static <T> void add(List<T> list, int index, T item) {
        list.add(index, item);
    }

    public static <T> void add(List<T> list, T item) {
        list.add(item);
    }

    public static <T> void remove(List<T> list, T item) {
        list.remove(item);
    }

    /**
     * A new list of the items the predicate accepts, in their order.
     */
    public static <T> List<T> filter(Collection<T> items, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * [a, b, c] becomes [c, a, b].
     */
    public static <T> void moveLastItemToFront(List<T> list) {
        list.add(0, list.remove(list.size() - 1));
    }
}
