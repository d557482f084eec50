// Stand-in for Realm (io.realm): what changed in an object since the last notification.
package io.realm;

public interface ObjectChangeSet {

    boolean isDeleted();

    String[] getChangedFields();

    boolean isFieldChanged(String fieldName);
}
