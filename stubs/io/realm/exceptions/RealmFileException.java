// Stand-in for Realm (io.realm): error opening the store's file (never thrown by the in-memory store).
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {

    public RealmFileException(String message) {
        super(message);
    }
}
