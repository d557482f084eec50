/*
 * Records where a resource sits as a Realm object: the id and kind of its container and of its
 * parent, plus a location string within the parent. Values come from an EContainer and an
 * EResource through setContainer and setParent, can be duplicated with copy, and are serialized
 * through DBManager. The FIELD_ constants name the stored id fields so EPostDAO can filter on
 * "positions.cId" and "positions.pId".
 */
package io.edo.db;

import io.edo.db.support.DBManager;
import io.realm.RealmObject;

public class EPosition extends RealmObject {
    public static final String FIELD_CONTAINER_ID="cId";
    public static final String FIELD_PARENT_ID="pId";
    
    String cId; //containerId
    String cKind; //containerKind
    
    String pId; //parentId
    String pKind;
    String pLoc; //parent location
    
    public EPosition(){
    }
    
    /**
     * Builds a new instance field by field, so it carries the same ids, kinds and location but is
     * a different object from this one.
     */
    public EPosition copy(){
        EPosition ePosition = new EPosition();
        ePosition.setContainerId(getContainerId());
        ePosition.setContainerKind(getContainerKind());
        ePosition.setParentId(getParentId());
        ePosition.setParentLocation(getParentLocation());
        ePosition.setParentKind(getParentKind());

        return ePosition;
    }
    
    public EPosition(EContainer container, EResource parent, String parentLocation){
        setContainer(container);
        setParent(parent, parentLocation);
    }
    
    public void setContainer(EContainer container){
        // A null container leaves any existing container fields unchanged rather than clearing
        // them.
        if(container==null)
            return;
        
        setContainerId(container.getId());
        setContainerKind(container.getKind());
    }
    
    public void setContainerId(String id) {
        this.cId=id;
    }

    public String getContainerId() {
        return cId;
    }

    public void setContainerKind(String kind) {
        this.cKind=kind;
    }

    public String getContainerKind() {
        return cKind;
    }
    
    public void setParent(EResource parent, String parentLocation){
        // A null parent leaves parent id, kind and location unchanged; the location is stored only
        // when a parent is given.
        if(parent==null)
            return;
        
        setParentId(parent.getId());
        setParentKind(parent.getKind());
        setParentLocation(parentLocation);
    }

    public void setParentId(String id) {
        this.pId=id;
    }

    public String getParentId() {
        return pId;
    }

    public void setParentKind(String kind) {
        this.pKind=kind;
    }

    public String getParentKind() {
        return pKind;
    }
    
    public String getParentLocation() {
        return pLoc;
    }
    
    public void setParentLocation(String pLoc) {
        this.pLoc=pLoc;
    }

    public String toJson(){
        return DBManager.toJson(this);
    }
}
