// Stand-in for Realm (io.realm): accessor interface of the EContact model, as the class declares it.
package io.realm;

import io.edo.db.EPlanInfo;
import io.edo.db.EPreference;
import io.edo.db.EStorage;

/**
 * Pairs a realmGet$ getter with a realmSet$ setter for each contact field; as a bare interface it
 * stores and checks nothing, leaving all behavior to the implementing class.
 */
public interface io_edo_db_EContactRealmProxyInterface {

    String realmGet$_id();

    Long realmGet$cDate();

    String realmGet$emailAddress();

    Boolean realmGet$emailVerified();

    Boolean realmGet$isCurrentUser();

    Boolean realmGet$isEdoUser();

    Boolean realmGet$isStarred();

    Boolean realmGet$isTempUser();

    String realmGet$kind();

    String realmGet$lastName();

    Long realmGet$mDate();

    String realmGet$name();

    String realmGet$plan();

    Long realmGet$planExp();

    EPlanInfo realmGet$planInfo();

    EPreference realmGet$preferences();

    String realmGet$status();

    EStorage realmGet$storage();

    String realmGet$thumbnail();

    void realmSet$_id(String id);

    void realmSet$cDate(Long cDate);

    void realmSet$emailAddress(String emailAddress);

    void realmSet$emailVerified(Boolean emailVerified);

    void realmSet$isCurrentUser(Boolean isCurrentUser);

    void realmSet$isEdoUser(Boolean isEdoUser);

    void realmSet$isStarred(Boolean isStarred);

    void realmSet$isTempUser(Boolean isTempUser);

    void realmSet$kind(String kind);

    void realmSet$lastName(String lastName);

    void realmSet$mDate(Long mDate);

    void realmSet$name(String name);

    void realmSet$plan(String plan);

    void realmSet$planExp(Long planExp);

    void realmSet$planInfo(EPlanInfo planInfo);

    void realmSet$preferences(EPreference preferences);

    void realmSet$status(String status);

    void realmSet$storage(EStorage storage);

    void realmSet$thumbnail(String thumbnail);
}
