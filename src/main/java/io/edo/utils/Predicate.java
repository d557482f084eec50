/*
 * Single-method boolean test on a value of type T, usable as a filter callback.
 */
package io.edo.utils;

public interface Predicate<T> {
    boolean test(T t);
}
