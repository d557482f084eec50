/*
 * Gives access to stored EContact records. contactsQuery leaves out the record marked as the
 * current user.
 */
package io.edo.db;

import io.realm.Realm;
import io.realm.RealmQuery;

public class EContactDAO extends BaseDAO<EContact> {

    public EContactDAO() {
        super();
    }

    public EContactDAO(boolean local) {
        super(local);
    }

    @Override
    public Class<EContact> getModelClass() {
        return EContact.class;
    }

    // ----------------------------- Basic Methods -----------------------------
    public synchronized RealmQuery<EContact> contactsQuery(Realm realm) {
        // Uses the base query and matches only records whose isCurrentUser flag equals false,
        // leaving out the signed-in user.
        return super.query(realm).equalTo(EContact.FIELD_ISCURRENTUSER, false);
    }
}
