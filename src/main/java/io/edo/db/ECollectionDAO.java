/*
 * Gives access to EResource records of kind "edo#collection". Renaming and color changes are
 * handed to a new EResourceDAO that has the same local flag and the given parent location set
 * first.
 */
package io.edo.db;

import io.edo.api.edo.support.BaseServerDAO;
import io.realm.Realm;
import io.realm.RealmQuery;

public class ECollectionDAO extends BaseDAO<EResource> {

    @Override
    public Class<EResource> getModelClass() {
        return EResource.class;
    }

    public ECollectionDAO() {
        this(false);
    }

    public ECollectionDAO(boolean local) {
        super(local);
    }

    @Override
    public synchronized RealmQuery<EResource> query(Realm realm) {
        // Narrows every query from this DAO to collection records.
        return super.query(realm).equalTo("kind", "edo#collection");
    }

    public synchronized void updateName(Realm realm, String id, String parent, String name, BaseServerDAO.WebTransaction transaction) {
        // A new EResourceDAO is built on each call, so the parent location applies only to this
        // one operation.
        new EResourceDAO(local).setParentLocation(parent).updateName(realm, id, name, transaction);
    }

    public synchronized void clearColor(Realm realm, String id, String parent, BaseServerDAO.WebTransaction transaction) {
        new EResourceDAO(local).setParentLocation(parent).clearColor(realm, id, transaction);
    }

    public synchronized void updateColor(Realm realm, String id, String parent, String hexColor, BaseServerDAO.WebTransaction transaction) {
        new EResourceDAO(local).setParentLocation(parent).updateColor(realm, id, hexColor, transaction);
    }
}
