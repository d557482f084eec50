// Stand-in for Realm (io.realm): results listener that also gets the changed positions.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
