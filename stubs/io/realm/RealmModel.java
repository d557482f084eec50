// Stand-in for Realm (io.realm): marker interface of model classes.
package io.realm;

public interface RealmModel {
}
