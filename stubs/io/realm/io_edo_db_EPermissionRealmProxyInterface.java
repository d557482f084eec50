// Stand-in for Realm (io.realm): accessor interface of the EPermission model, as the class declares it.
package io.realm;

import io.edo.db.EContact;

public interface io_edo_db_EPermissionRealmProxyInterface {

    EContact realmGet$contact();

    String realmGet$kind();

    String realmGet$role();

    String realmGet$type();

    void realmSet$contact(EContact contact);

    void realmSet$kind(String kind);

    void realmSet$role(String role);

    void realmSet$type(String type);
}
