/*
 * Thin wrapper over one private SharedPreferences file whose name depends on the app's package and
 * an optional suffix; every write commits synchronously.
 */
package io.edo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import io.edo.edomobile.App;

import java.util.Set;

public class Preferences {
    private static final String PREF_NAME_PREFIX = "PREF";
    SharedPreferences prefs;
    public Preferences() {
        this("");
    }
    /**
     * In package io.edo.agenda the file is "PREF" plus name; elsewhere it is the package name plus
     * "_PREF" plus name. So getRecoveryPreferences opens "PREFrecovery" there.
     */
    public Preferences(String name){
        String prefName;
        if(!"io.edo.agenda".equals(App.getInstance().getPackageName())){
            prefName = App.getInstance().getPackageName()+"_PREF";
        }else{
            prefName = PREF_NAME_PREFIX;
        }

        prefs = App.getInstance().getSharedPreferences(prefName+name, Context.MODE_PRIVATE);
    }
    public static Preferences getRecoveryPreferences(){
        return new Preferences("recovery");
    }
    public static Preferences getExtraPreferences(){
        return new Preferences("extra");
    }
    public void clearAll(){
        prefs.edit().clear().commit();
    }
    public void remove(String key){
        prefs.edit().remove(key).commit();
    }
    /**
     * Removes the key and then writes it, each in its own synchronous commit, so a reader between
     * the two sees the key absent; the other put overloads do the same.
     */
    public void put(String key, String value){
        remove(key);
        prefs.edit().putString(key, value).commit();
    }
    /**
     * Returns null when the key is absent.
     */
    public String getString(String key){
        return getString(key, null);
    }
    public String getString(String key,String defaultValue){
        return prefs.getString(key, defaultValue);
    }

    public void put(String key, boolean value){
        remove(key);
        prefs.edit().putBoolean(key,value).commit();
    }
    public boolean getBoolean(String key, boolean defaultValue){
        return prefs.getBoolean(key, defaultValue);
    }

    public void put(String key, int value){
        remove(key);
        prefs.edit().putInt(key,value).commit();
    }
    public int getInt(String key, int defaultValue){
        return prefs.getInt(key, defaultValue);
    }

    public void put(String key, Set<String> value){
        remove(key);
        prefs.edit().putStringSet(key,value).commit();
    }
    public Set<String> getValues(String key, Set<String> defaultValue){
        return prefs.getStringSet(key, defaultValue);
    }
}
