// Stand-in for Realm (io.realm): interface of generated proxy classes; no class implements it here.
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {

    void realm$injectObjectContext();
}
