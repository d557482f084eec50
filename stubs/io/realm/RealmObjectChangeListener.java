// Stand-in for Realm (io.realm): object listener that also gets the changed fields.
package io.realm;

public interface RealmObjectChangeListener<T extends RealmModel> {

    void onChange(T t, ObjectChangeSet changeSet);
}
