/*
 * Entity for a service record that holds a type, an email address, a status, creation and
 * modification times, and an array of scope strings. It converts to and from JSON through the
 * shared JsonParser instance, both singly and as an array. The calendar checks only scan the
 * scopes array for the calendar read and write scope constants.
 */
package io.edo.db;

import com.google.gson.JsonElement;

import io.edo.db.support.EEntity;
import io.edo.utils.JsonParser;
import io.edo.utils.ObjectId;
import io.realm.annotations.PrimaryKey;

public class EService implements EEntity {

    public static final String KIND_SERVICE = "edo#service";

    public static final String TYPE_EDO = "edo";
    public static final String TYPE_GOOGLE = "google";
    public static final String TYPE_ONEDRIVE = "onedrive";

    public static final String SCOPE_IDENTITY = "identity";
    public static final String SCOPE_CALENDAR_WRITE = "calendar.write";
    public static final String SCOPE_CALENDAR_READ = "calendar.read";

    /**
     * A new ObjectId string is assigned when the object is constructed, so every new instance has
     * an id before it is saved; setId can replace it.
     */
    @PrimaryKey
    private String _id = new ObjectId().toString();
    /**
     * Defaults to the service kind constant, which EServiceDAO also uses when it asks the server
     * for all services.
     */
    private String kind = KIND_SERVICE;
    private String type;
    private Long cDate;
    private Long mDate;
    private String email;
    private String status;
    private String[] scopes;

    @Override
    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    @Override
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getcDate() {
        return cDate;
    }

    public void setcDate(Long cDate) {
        this.cDate = cDate;
    }

    public Long getmDate() {
        return mDate;
    }

    public void setmDate(Long mDate) {
        this.mDate = mDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEmailAddress() {
        return email;
    }

    public void setEmailAddress(String email) {
        this.email = email;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    /**
     * True when any scope is calendar read or calendar write. A null or empty scopes array gives
     * false.
     */
    public boolean isCalendar() {
        if (scopes != null && scopes.length > 0) {
            for (String s : scopes) {
                if (SCOPE_CALENDAR_READ.equals(s) || SCOPE_CALENDAR_WRITE.equals(s)) return true;
            }
        }
        return false;
    }

    public boolean isWriteableCalendar() {
        if (scopes != null && scopes.length > 0) {
            for (String s : scopes) {
                if (SCOPE_CALENDAR_WRITE.equals(s)) return true;
            }
        }
        return false;
    }

    /**
     * The plain negation of isWriteableCalendar. It is therefore also true for a service with no
     * calendar scope at all, such as one whose only scope is identity.
     */
    public boolean isReadOnlyCalendar() {
        return !isWriteableCalendar();
    }

    @Override
    public String toJson() {
        return JsonParser.getInstance().serialize(this);
    }

    @Override
    public JsonElement toJSONObject() {
        return JsonParser.getInstance().serializeToJSONObject(this);
    }

    @Override
    public EEntity getEEntity() {
        return this;
    }

    public static EService fromJson(JsonElement element) {
        return JsonParser.getInstance().deserialize(element, EService.class);
    }

    /**
     * Reads a JSON array of service objects into an EService array.
     */
    public static EService[] listfromJson(JsonElement element) {
        return JsonParser.getInstance().deserializeList(element, EService[].class);
    }

    public static EService fromJson(String json) {
        return JsonParser.getInstance().deserialize(json, EService.class);
    }
}
