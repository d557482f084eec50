/*
 * Keeps a process-wide cached copy of the signed-in user's contact record and exposes its fields
 * through static getters. Each getter first calls loadValues, which reads the user from Realm
 * inside a DBManager.sync transaction when nothing usable is cached. When no user is found, the
 * getter returns null or false. remove and reload only drop the cache, so the next getter call
 * loads it again. Theme color and suggested email are kept in Preferences rather than in the
 * database, so dropping the cache leaves them untouched.
 */
package io.edo.db.support;

import io.edo.api.edo.EAuthManager;
import io.edo.db.EContact;
import io.edo.db.EPlanInfo;
import io.edo.db.EPreference;
import io.edo.db.EStorage;
import io.edo.db.EUserDAO;
import io.edo.utils.Preferences;
import io.realm.Realm;

public class CurrentUser {

    public static final String THEME_COLOR_DEFAULT = "#ffffff";
    public static final String THEME_COLOR_BLACK = "#000000";

    private static final String KEY_SUGGESTED_EMAIL = "suggestedEmail";
    private static final String KEY_THEME_COLOR = "USER_THEME_COLOR";
    /**
     * A copy made with copyFromRealm, so it can still be read after the transaction ends. It stays
     * null until the first successful load, and again after remove.
     */
    private static EContact userContact;

    /**
     * Reloads when nothing is cached or the cached contact has no id, so a contact copied before
     * it got an id is fetched again on the next access. Returns whether a contact is available
     * after that attempt.
     */
    private static boolean loadValues() {
        if (userContact == null || userContact.getId() == null)
            loadFromDB();
        return userContact != null;
    }

    public static void remove() {
        userContact = null;
    }

    /**
     * Behaves exactly like remove: the actual reload happens lazily, on the next getter call,
     * through loadValues.
     */
    public static void reload() {
        remove();
    }

    /**
     * When no current user is found, the cached value is left as it was, so an earlier copy
     * survives a failed lookup.
     */
    public static void loadFromDB() {
        DBManager.sync(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                EContact contact = new EUserDAO().findCurrentUser(realm);
                if (contact != null)
                    userContact = realm.copyFromRealm(contact);
            }
        });
    }

    public static String getId() {
        if (!loadValues()) return null;
        else return userContact.getId();
    }

    public static String getName() {
        if (!loadValues()) return null;
        else return userContact.getName();
    }

    public static String getLastName() {
        if (!loadValues()) return null;
        else return userContact.getLastName();
    }

    public static String getFullName() {
        if (!loadValues()) return null;
        else return userContact.getFullName();
    }

    public static String getThumbnail() {
        if (!loadValues()) return null;
        else return userContact.getThumbnail();
    }

    public static String getKind() {
        if (!loadValues()) return null;
        else return userContact.getKind();
    }

    public static Long getcDate() {
        if (!loadValues()) return null;
        else return userContact.getcDate();
    }

    public static Long getmDate() {
        if (!loadValues()) return null;
        else return userContact.getmDate();
    }

    public static String getStatus() {
        if (!loadValues()) return null;
        else return userContact.getStatus();
    }

    public static boolean isStarred() {
        if (!loadValues()) return false;
        else return userContact.isStarred();
    }

    public static String getEmailAddress() {
        if (!loadValues()) return null;
        else return userContact.getEmailAddress();
    }

    public static boolean isEmailVerified() {
        if (!loadValues()) return false;
        else return userContact.isEmailVerified();
    }

    /**
     * Bypasses the cache and returns the object as found in the given Realm, so it is tied to that
     * Realm instance rather than to the cached copy.
     */
    public static EContact getUserContact(Realm realm) {
        return new EUserDAO().findCurrentUser(realm);
    }

    /**
     * Needs both a stored contact id and an access token from EAuthManager, so a cached user
     * without a token counts as not authenticated.
     */
    public static boolean isAuthenticated() {
        if (!loadValues()) return false;
        else return userContact.getId() != null && EAuthManager.getAccessToken() != null;
    }

    public static boolean isTempUser() {
        if (!loadValues()) return false;
        else return userContact.isTempUser();
    }

    /**
     * Never returns null: without a loaded user or stored preferences, it returns the result of
     * EPreference.initialize().
     */
    public static EPreference getPreferences() {
        if (loadValues() && userContact != null && userContact.getPreferences() != null)
            return userContact.getPreferences();
        return EPreference.initialize();
    }

    public static EStorage getStorage() {
        if (!loadValues()) return null;
        else return userContact.getStorage();
    }

    public static boolean hasPaperPlan() {
        if (!loadValues()) return false;
        else return userContact.hasPaperPlan();
    }

    public static boolean hasPremiumPlan() {
        if (!loadValues()) return false;
        else return userContact.hasPremiumPlan();
    }

    public static EPlanInfo getPlanInfo() {
        if (!loadValues()) return null;
        else return userContact.getPlanInfo();
    }

    /**
     * Goes through getPlanInfo so the cache is loaded first; having no user or no plan info counts
     * as not on trial.
     */
    public static boolean isTrial() {
        EPlanInfo planInfo = CurrentUser.getPlanInfo();
        return planInfo != null && planInfo.isTrial();
    }

    /**
     * Same null handling as isTrial.
     */
    public static boolean isExpiring() {
        EPlanInfo planInfo = CurrentUser.getPlanInfo();
        return planInfo != null && planInfo.isExpiring();
    }

    public static Long getPlanExp() {
        if (!loadValues()) return null;
        else return userContact.getPlanExp();
    }

    /**
     * Read from local Preferences rather than the user record; returns white (#ffffff) when
     * nothing has been saved yet.
     */
    public static String getColorTheme(){
        return new Preferences().getString(KEY_THEME_COLOR, THEME_COLOR_DEFAULT);
    }

    public static void setColorTheme(String themeColor){
        new Preferences().put(KEY_THEME_COLOR, themeColor);
    }

    public static String getSuggestedEmail() {
        return Preferences.getExtraPreferences().getString(KEY_SUGGESTED_EMAIL, null);
    }

    /**
     * A null email is ignored, so a previously saved suggestion is kept rather than cleared.
     */
    public static void saveSuggestedEmail(String email) {
        if (email == null) return;
        Preferences.getExtraPreferences().put(KEY_SUGGESTED_EMAIL, email);
    }


}
