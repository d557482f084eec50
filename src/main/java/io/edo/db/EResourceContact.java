/*
 * Represents an event participant as a Realm object with its own primary key, holding name, email,
 * invitation response, thumbnail, comment, extra guest count and optional, organizer and
 * current-user flags. It implements EEntity by returning itself, reporting a fixed kind and
 * serializing through DBManager. The nullable Boolean and Integer fields are read through getters
 * that treat null as false or 0.
 */
package io.edo.db;

import com.google.gson.JsonElement;

import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.edo.edomobile.R;
import io.edo.utils.ObjectId;
import io.edo.utils.Strings;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class EResourceContact extends RealmObject implements EEntity{
    public final static String RESPONSE_STATUS_NEEDS_ACTION="needsAction", //user hasn't yet responded to invitation
                               RESPONSE_STATUS_TENTATIVE="tentative", //user responded tentatively
                               RESPONSE_STATUS_DECLINED="declined", //user declined to attend
                               RESPONSE_STATUS_ACCEPTED="accepted"; //user accepted invitation
    
    /**
     * The constructor fills this with a fresh ObjectId string; setId can replace it, and as the
     * primary key it has to stay unique among stored contacts.
     */
    @PrimaryKey
    private String _id;
    private String displayName;
    private String email;
    private String responseStatus; //needsAction, tentative, declined, accepted
    private String thumbnail;
    private String comment;
    private Integer additionalGuests; //number of extra guests
    
    private Boolean optional; //optional participant
    private Boolean organizer; //organizer of this event
    private Boolean currentUser; //represents the current user
    
    public EResourceContact(){
        _id = new ObjectId().toString();
    }
    
    @Override
    public String getId(){
        return _id;
    }
    
    public void setId(String _id){
        this._id = _id;
    }
    
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * Is this contact the organizer
     */
    public boolean isOrganizer(){
        return organizer!=null && organizer;
    }
    
    public void setOrganizer(Boolean organizer){
        this.organizer=organizer;
    }
    
    public boolean isCurrentUser(){
        // This class has no setter for currentUser; it is only read, with null meaning false.
        return currentUser!=null && currentUser;
    }

    public boolean isOptional() {
        return optional!=null && optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getAdditionalGuests() {
        // A null count reads as 0, so callers can add it to a total without a null check.
        return additionalGuests!=null ? additionalGuests : 0;
    }

    public void setAdditionalGuests(Integer additionalGuests) {
        this.additionalGuests = additionalGuests;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String toJson() {
        return DBManager.toJson(this);
    }

    @Override
    public JsonElement toJSONObject() {
        return DBManager.toJSONObject(this);
    }
    
    public String getResponseStatusUI(){
        // Maps the stored status to a localized label through Strings.get; needsAction, any
        // unrecognised value such as "maybe", and null all show the needs-action label.
        if(responseStatus!=null){
            // A switch on a String requires it to be non-null, which is why null is caught by the
            // outer check and reaches the final return.
            switch(responseStatus){
                case RESPONSE_STATUS_ACCEPTED :
                    return Strings.get(R.string.accepted);
                case RESPONSE_STATUS_DECLINED :
                    return Strings.get(R.string.declined);
                case RESPONSE_STATUS_TENTATIVE :
                    return Strings.get(R.string.tentative);
                case RESPONSE_STATUS_NEEDS_ACTION :
                default:
                    return Strings.get(R.string.needsAction);
            }
        }
        return Strings.get(R.string.needsAction);
    }

    @Override
    public EEntity getEEntity() {
        return this;
    }
    
    @Override
    public String getKind() {
        // The kind is fixed rather than stored, so every contact reports "edo#contact" whatever
        // its data.
        return "edo#contact";
    }
}
