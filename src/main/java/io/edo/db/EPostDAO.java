/*
 * Queries EResource rows restricted to kind "edo#post", optionally narrowed by the container and
 * parent ids of a position.
 */
package io.edo.db;

import io.realm.Realm;
import io.realm.RealmQuery;

public class EPostDAO extends BaseDAO<EResource> {
    public EPostDAO(){
        super();
    }
    
    public EPostDAO(boolean async){
        super(async);
    }

    @Override
    public Class<EResource> getModelClass() {
        return EResource.class;
    }
    
    @Override
    public synchronized RealmQuery<EResource> query(Realm realm){
        RealmQuery<EResource> query = super.query(realm);
        query = query.equalTo("kind", "edo#post");
        return query;
    }
    
    /**
     * Each non-null id adds an equality condition on the positions list, so a position with both
     * ids null matches every post; position itself must be non-null.
     */
    public synchronized RealmQuery<EResource> query(Realm realm, EPosition position){
        RealmQuery<EResource> query = super.query(realm).equalTo("kind", "edo#post");
        if(position.getContainerId()!=null)
            query = query.equalTo("positions."+EPosition.FIELD_CONTAINER_ID, position.getContainerId());
        if(position.getParentId()!=null)
            query = query.equalTo("positions."+EPosition.FIELD_PARENT_ID, position.getParentId());
        
        return query;
    }
}
