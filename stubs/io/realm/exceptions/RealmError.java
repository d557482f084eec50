// Stand-in for Realm (io.realm): unrecoverable error of the store.
package io.realm.exceptions;

public class RealmError extends Error {

    public RealmError(String detailMessage) {
        super(detailMessage);
    }
}
