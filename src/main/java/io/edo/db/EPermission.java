/*
 * Realm model for a sharing permission that ties a contact to a role and a type, with kind set to
 * edo#permission by default. The public getters and setters go through the realmGet$ and realmSet$
 * accessors of the proxy interface, which here just read and write the fields. Serialization to
 * JSON goes through DBManager.
 */
package io.edo.db;

import com.google.gson.JsonElement;

import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.realm.RealmObject;
import io.realm.io_edo_db_EPermissionRealmProxyInterface;

public class EPermission extends RealmObject implements EEntity, io_edo_db_EPermissionRealmProxyInterface {

    public static final String KIND_PERMISSION = "edo#permission";

    /**
     * Role and type values match the ones listed next to the role and type fields below.
     */
    public static final String ROLE_OWNER = "owner";
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_READ = "read";
    public static final String ROLE_WRITE = "write";
    public static final String ROLE_COMMENT = "comment";
    public static final String TYPE_USER = "user";
    public static final String TYPE_LINK = "link";

    private EContact contact;
    private String role; // owner, admin, read, write, comment
    private String type; // user, link
    /**
     * Set when the object is created, with no public setter; only realmSet$kind changes it.
     */
    private String kind = KIND_PERMISSION;

    public EPermission() {
    }

    public EPermission(EContact contact, String type, String role) {
        // Sets fields through the realmSet$ accessors, and kind keeps its default edo#permission.
        realmSet$contact(contact);
        realmSet$type(type);
        realmSet$role(role);
    }

    public EContact getContact() {
        return realmGet$contact();
    }

    public void setContact(EContact contact) {
        realmSet$contact(contact);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public String getRole() {
        return realmGet$role();
    }

    public void setRole(String role) {
        realmSet$role(role);
    }

    @Override
    public String getKind() {
        return realmGet$kind();
    }

    public static boolean has(final String kind) {
        if (kind == null) {
            return false;
        }
        // Only an exact match on edo#permission returns true, and null returns false before equals
        // is reached.
        return KIND_PERMISSION.equals(kind);
    }

    @Override
    public String toJson() {
        return DBManager.toJson(this);
    }

    @Override
    public JsonElement toJSONObject() {
        return DBManager.toJSONObject(this);
    }

    /**
     * The entity interface is served by the permission itself.
     */
    @Override
    public EEntity getEEntity() {
        return this;
    }

    @Override
    public String getId() {
        // Always null: a permission has no id of its own to look it up by.
        return null;
    }

    @Override
    public EContact realmGet$contact() {
        return contact;
    }

    @Override
    public String realmGet$kind() {
        return kind;
    }

    @Override
    public String realmGet$role() {
        return role;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$contact(EContact contact) {
        this.contact = contact;
    }

    @Override
    public void realmSet$kind(String kind) {
        this.kind = kind;
    }

    @Override
    public void realmSet$role(String role) {
        this.role = role;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }
}
