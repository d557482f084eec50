/*
 * Realm model for a person record, either a contact or a user, told apart by its kind string. The
 * realmGet$/realmSet$ methods read and write the fields directly, and the public getters and
 * setters go only through them. Getters turn null Booleans into false, fall back to the email's
 * local part for a missing name, and test plans by case-insensitive substring. Serialization goes
 * to DBManager, and parsing from JSON to JsonParser. getDrawable makes a round letter avatar from
 * the full name.
 */
package io.edo.db;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.gson.JsonElement;

import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.edo.edomobile.App;
import io.edo.edomobile.R;
import io.edo.utils.JsonParser;
import io.edo.utils.ObjectId;
import io.edo.utils.Strings;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.io_edo_db_EContactRealmProxyInterface;

/**
 * Implementing the proxy interface here routes every field access through the realmGet$/realmSet$
 * methods below.
 */
public class EContact extends RealmObject implements EEntity, io_edo_db_EContactRealmProxyInterface {

    /**
     * Values of the kind field; has() accepts only these two.
     */
    public static final String KIND_CONTACT = "edo#contact";
    public static final String KIND_USER = "edo#user";

    /**
     * Field names as strings for Realm queries; they must match the field declarations below.
     */
    public static final String FIELD_ISTEMPUSER = "isTempUser";
    public static final String FIELD_ISCURRENTUSER = "isCurrentUser";

    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_INACTIVE = "inactive";
    public static final String STATUS_BLOCKED = "blocked";
    public static final String STATUS_HIDDEN = "hidden";

    private static final String PLAN_PREMIUM = "premium";
    private static final String PLAN_PAPER = "paper";
    private static final String PLAN_PREMIUM_PAPER = "premium+paper";
    private static final String PLAN_FREE = "free";

    /**
     * Primary key. The constructor fills it with a new ObjectId string, so each new instance
     * starts with its own id until setId replaces it.
     */
    @PrimaryKey
    private String _id;
    private String kind;
    private String name;
    private String lastName;
    private String thumbnail;
    private String emailAddress;
    /**
     * Boxed Booleans may be null. The is... getters treat null as false, and the matching setters
     * can store null again.
     */
    private Boolean isEdoUser;
    private Boolean isCurrentUser;
    private Boolean isTempUser;
    private Boolean isStarred;
    private String status;
    private Long cDate;
    private Long mDate;
    private Boolean emailVerified;
    /**
     * Nested Realm objects, returned as stored, with no default value.
     */
    private EPreference preferences;
    private EStorage storage;
    private String plan;
    private Long planExp;
    private EPlanInfo planInfo;

    public EContact() {
        // The Realm context is injected before any setter runs, for instances that are Realm
        // proxies. A plain instance skips it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setId(new ObjectId().toString());
        // New objects default to KIND_CONTACT; a user record must set KIND_USER itself.
        setKind(KIND_CONTACT);
    }

    public EContact(String firstName, String lastName, String emailAddress) {
        this();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setName(firstName);
        setLastName(lastName);
        setEmailAddress(emailAddress);
    }

    // --------------- GETTERS & SETTERS ---------------
    public void setId(String id) {
        realmSet$_id(id);
    }

    @Override
    public String getId() {
        return realmGet$_id();
    }

    public boolean isCurrentUser() {
        return realmGet$isCurrentUser() != null && realmGet$isCurrentUser();
    }

    public void setCurrentUser(boolean isCurrentUser) {
        realmSet$isCurrentUser(isCurrentUser);
    }

    public boolean isTempUser() {
        return realmGet$isTempUser() != null && realmGet$isTempUser();
    }

    public void setIsTempUser(boolean isTempUser) {
        realmSet$isTempUser(isTempUser);
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getName() {
        if (realmGet$name() == null && Strings.isValidEmailAddress(realmGet$emailAddress()))
            return realmGet$emailAddress().split("@")[0];
        return realmGet$name();
    }

    public void setLastName(String lastName) {
        realmSet$lastName(lastName);
    }

    public String getLastName() {
        return realmGet$lastName();
    }

    /**
     * Built from getName, so the email fallback applies. "First" and "Last" give "First Last", one
     * present part is returned alone, and both empty give "".
     */
    public String getFullName() {
        if (Strings.isNotEmpty(getName()) && Strings.isNotEmpty(getLastName()))
            return getName() + " " + getLastName();
        else if (Strings.isNotEmpty(getName()) && Strings.isEmpty(getLastName()))
            return getName();
        else if (Strings.isEmpty(getName()) && Strings.isNotEmpty(getLastName()))
            return getLastName();
        else
            return "";
    }

    public void setThumbnail(String thumbnail) {
        realmSet$thumbnail(thumbnail);
    }

    public String getThumbnail() {
        return realmGet$thumbnail();
    }

    public Drawable getDrawable() {
        return getDrawable(getFullName());
    }

    /**
     * name must be non-null and non-empty, because its first character is the avatar text. The
     * color comes from the name through ColorGenerator.MATERIAL, and the square size comes from
     * the navigation icon dimension.
     */
    public static Drawable getDrawable(String name) {
        ColorGenerator generator = ColorGenerator.MATERIAL;

        int size = (int) App.getInstance().getResources().getDimension(R.dimen.design_navigation_icon_size);

        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .width(size)
                .height(size)
                .endConfig()
                .buildRound(String.valueOf(name.toCharArray()[0]), generator.getColor(name));

        return drawable;
    }

    @Override
    public String getKind() {
        return realmGet$kind();
    }

    public void setKind(String kind) {
        realmSet$kind(kind);
    }

    public static boolean has(String kind) {
        if (kind == null)
            return false;

        // Only these two exact kind strings count; a null kind gives false.
        if (KIND_CONTACT.equals(kind) || KIND_USER.equals(kind))
            return true;

        return false;
    }

    public Long getcDate() {
        return realmGet$cDate();
    }

    public void setcDate(Long cDate) {
        realmSet$cDate(cDate);
    }

    public Long getmDate() {
        return realmGet$mDate();
    }

    public void setmDate(Long mDate) {
        realmSet$mDate(mDate);
    }

    public String getStatus() {
        return realmGet$status();
    }

    public void setStatus(String status) {
        realmSet$status(status);
    }

    public boolean isStarred() {
        return realmGet$isStarred() != null && realmGet$isStarred();
    }

    public void setStarred(Boolean starred) {
        realmSet$isStarred(starred);
    }

    public String getEmailAddress() {
        return realmGet$emailAddress();
    }

    public void setEmailAddress(String emailAddress) {
        realmSet$emailAddress(emailAddress);
    }

    public boolean isEdoUser() {
        return realmGet$isEdoUser() != null && realmGet$isEdoUser();
    }

    public void setIsEdoUser(Boolean isEdoUser) {
        realmSet$isEdoUser(isEdoUser);
    }

    public void setPreferences(EPreference preferences) {
        realmSet$preferences(preferences);
    }

    public EPreference getPreferences() {
        return realmGet$preferences();
    }

    public void setStorage(EStorage storage) {
        realmSet$storage(storage);
    }

    public EStorage getStorage() {
        return realmGet$storage();
    }

    public void setEmailVerified(Boolean emailVerified) {
        realmSet$emailVerified(emailVerified);
    }

    public boolean isEmailVerified() {
        return realmGet$emailVerified() != null && realmGet$emailVerified();
    }

    // --------------- SHARED METHODS ---------------
    public boolean hasPremiumPlan() {
        // The plan is lowercased and searched for "premium" as a substring. A plan stored as
        // "premium+paper" therefore passes both hasPremiumPlan and hasPaperPlan.
        return realmGet$plan() != null
                && realmGet$plan().toLowerCase().contains(PLAN_PREMIUM.toLowerCase());
    }

    public boolean hasPaperPlan() {
        return realmGet$plan() != null
                && realmGet$plan().toLowerCase().contains(PLAN_PAPER.toLowerCase());
    }

    public String getPlan() {
        return realmGet$plan();
    }

    public Long getPlanExp() {
        return realmGet$planExp();
    }

    public EPlanInfo getPlanInfo() {
        return realmGet$planInfo();
    }

    @Override
    public String toJson() {
        // Serialization goes through DBManager for both the string and JsonElement forms. fromJson
        // reverses it through the shared JsonParser.
        return DBManager.toJson(this);
    }

    @Override
    public JsonElement toJSONObject() {
        return DBManager.toJSONObject(this);
    }

    public static EContact fromJson(JsonElement json) {
        return JsonParser.getInstance().deserialize(json, EContact.class);
    }

    public static EContact fromJson(String json) {
        return JsonParser.getInstance().deserialize(json, EContact.class);
    }

    // -------------------------- EEntity --------------------------
    @Override
    public EEntity getEEntity() {
        // A contact is its own entity, so the EEntity view is this same object.
        return this;
    }

    // -------------------------- Realm accessors --------------------------
    @Override
    public String realmGet$_id() {
        return _id;
    }

    @Override
    public Long realmGet$cDate() {
        return cDate;
    }

    @Override
    public String realmGet$emailAddress() {
        return emailAddress;
    }

    @Override
    public Boolean realmGet$emailVerified() {
        return emailVerified;
    }

    @Override
    public Boolean realmGet$isCurrentUser() {
        return isCurrentUser;
    }

    @Override
    public Boolean realmGet$isEdoUser() {
        return isEdoUser;
    }

    @Override
    public Boolean realmGet$isStarred() {
        return isStarred;
    }

    @Override
    public Boolean realmGet$isTempUser() {
        return isTempUser;
    }

    @Override
    public String realmGet$kind() {
        return kind;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public Long realmGet$mDate() {
        return mDate;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$plan() {
        return plan;
    }

    @Override
    public Long realmGet$planExp() {
        return planExp;
    }

    @Override
    public EPlanInfo realmGet$planInfo() {
        return planInfo;
    }

    @Override
    public EPreference realmGet$preferences() {
        return preferences;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public EStorage realmGet$storage() {
        return storage;
    }

    @Override
    public String realmGet$thumbnail() {
        return thumbnail;
    }

    @Override
    public void realmSet$_id(String id) {
        this._id = id;
    }

    @Override
    public void realmSet$cDate(Long cDate) {
        this.cDate = cDate;
    }

    @Override
    public void realmSet$emailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public void realmSet$emailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    @Override
    public void realmSet$isCurrentUser(Boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;
    }

    @Override
    public void realmSet$isEdoUser(Boolean isEdoUser) {
        this.isEdoUser = isEdoUser;
    }

    @Override
    public void realmSet$isStarred(Boolean isStarred) {
        this.isStarred = isStarred;
    }

    @Override
    public void realmSet$isTempUser(Boolean isTempUser) {
        this.isTempUser = isTempUser;
    }

    @Override
    public void realmSet$kind(String kind) {
        this.kind = kind;
    }

    @Override
    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void realmSet$mDate(Long mDate) {
        this.mDate = mDate;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$plan(String plan) {
        this.plan = plan;
    }

    @Override
    public void realmSet$planExp(Long planExp) {
        this.planExp = planExp;
    }

    @Override
    public void realmSet$planInfo(EPlanInfo planInfo) {
        this.planInfo = planInfo;
    }

    @Override
    public void realmSet$preferences(EPreference preferences) {
        this.preferences = preferences;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$storage(EStorage storage) {
        this.storage = storage;
    }

    @Override
    public void realmSet$thumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
