package com.sydalio.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Entry point of the library. Strings are answered from the settings cache for the current
 * language where it holds the key (the resource entry name, e.g. "app_name"; item i of a string
 * array is the key "name[i]"), and otherwise from the app's own resources in the current language.
 * The current language is the one given to setLanguage, kept in the library's preferences, or the
 * device's when none was given.
 */
public final class Sydalio {

    /** Plural categories, as returned by PluralRules. */
    public enum PluralRule {
        Zero, One, Two, Few, Many, Other
    }

    /**
     * Manifest meta-data naming the URL of the update service. Without it the library works from
     * the settings archive alone and update reports no change.
     */
    private static final String UPDATE_URL_META_DATA = "SydalioUpdateUrl";

    private static final int UPDATE_TIMEOUT_MILLIS = 15000;

    private static volatile Context appContext;
    private static volatile SydalioMeta meta;
    private static volatile SettingsCache cache;

    // resources of the app in the chosen language, made on demand
    private static Resources localizedResources;
    private static Locale localizedLocale;

    private Sydalio() {
    }

    /**
     * Sets up the language state from the library's preferences, reads the meta assets and loads the
     * settings archive into the cache. Call it once from Application.onCreate with the Application;
     * a failure is logged and leaves the app's resources answering.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            Logger.error("Error 100 - Sydalio.init needs a context.");
            return;
        }
        appContext = context;
        try {
            SharedPreferences prefs = context.getSharedPreferences(LocaleState.PREFS_NAME, Context.MODE_PRIVATE);
            LocaleState.prefs = prefs;
            LocaleState.chosenLanguage = normalize(prefs.getString(LocaleState.KEY_LANGUAGE, null));

            SydalioMeta newMeta = new SydalioMeta();
            newMeta.loadMeta(context);
            meta = newMeta;

            // a load that throws leaves no cache, so the app's resources answer
            cache = null;
            cache = new SettingsCache(context);
        } catch (RuntimeException e) {
            Logger.error("Error 101 - Sydalio could not be initialised. %s", e.getLocalizedMessage(), e);
        }
        refreshLanguage();
    }

    /**
     * Asks the update service, on a background thread, for strings newer than the cached ones, and
     * then calls onLocalizeFinished on the main thread if the context or its application is a
     * SydalioCallback. With no service configured or no settings archive loaded it reports false
     * without asking.
     */
    public static void update(Context context) {
        final SydalioCallback callback = callbackOf(context);
        final SettingsCache settings = cache;
        final String url = updateUrl(context);

        boolean offline = url == null || settings == null || settings.settingsPath == null;
        ALInternal.getInstance().offline = offline;
        if (offline) {
            Logger.debug("No update service configured; strings stay as loaded.");
            report(callback, false);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean updated = false;
                try {
                    updated = fetchUpdate(url, settings);
                    if (updated)
                        refreshLanguage();
                } catch (Throwable t) {
                    Logger.warn("Update failed. %s", t.getLocalizedMessage(), t);
                }
                report(callback, updated);
            }
        }, "Sydalio-update");
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads the device's language again; the app calls it when its configuration changes. */
    public static void updateLocaleSettings() {
        refreshLanguage();
    }

    /**
     * Chooses the language strings are answered in, e.g. "it" or "pt-BR"; null (or "") follows the
     * device. The choice is kept in the library's preferences; activities created afterwards get it
     * through wrap.
     */
    public static void setLanguage(String language) {
        language = normalize(language);
        LocaleState.chosenLanguage = language;
        SharedPreferences prefs = LocaleState.prefs;
        if (prefs != null) {
            if (language == null)
                prefs.edit().remove(LocaleState.KEY_LANGUAGE).apply();
            else
                prefs.edit().putString(LocaleState.KEY_LANGUAGE, language).apply();
        }
        refreshLanguage();
    }

    /**
     * A context whose resources are in the chosen language, for an activity's attachBaseContext.
     * With no language chosen the context is returned as it is.
     */
    public static Context wrap(Context base) {
        String chosen = LocaleState.chosenLanguage;
        if (base == null || chosen == null)
            return base;
        try {
            Locale locale = toLocale(chosen);
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(locale);
            final Resources resources = base.createConfigurationContext(configuration).getResources();
            return new ContextWrapper(base) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            };
        } catch (RuntimeException e) {
            Logger.error("Error 102 - Could not wrap context. %s", e.getLocalizedMessage(), e);
            return base;
        }
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null)
            view.setText(text);
    }

    public static void setText(TextView view, int resId) {
        if (view == null)
            return;
        String cached = cachedString(view.getResources(), resId);
        if (cached != null)
            view.setText(cached);
        else
            view.setText(localized(view.getResources()).getText(resId));
    }

    public static void setHint(TextView view, CharSequence hint) {
        if (view != null)
            view.setHint(hint);
    }

    public static void setHint(TextView view, int resId) {
        if (view == null)
            return;
        String cached = cachedString(view.getResources(), resId);
        if (cached != null)
            view.setHint(cached);
        else
            view.setHint(localized(view.getResources()).getText(resId));
    }

    /**
     * The string for resId, formatted with args like Resources.getString(id, args). With no args
     * the string is returned unformatted. An unknown id throws Resources.NotFoundException, as
     * Resources does.
     */
    public static String getStringNoDefaultValue(Context context, int resId, Object... args) {
        return getStringNoDefaultValue(context.getResources(), resId, args);
    }

    public static String getStringNoDefaultValue(Resources resources, int resId, Object... args) {
        Resources res = localized(resources);
        String cached = cachedString(resources, resId);
        if (cached != null) {
            if (args == null || args.length == 0)
                return cached;
            try {
                return String.format(primaryLocale(res.getConfiguration()), cached, args);
            } catch (IllegalFormatException e) {
                Logger.warn("Cached string '%s' does not fit its arguments. %s", cached, e.getLocalizedMessage());
            }
        }
        if (args == null || args.length == 0)
            return res.getString(resId);
        return res.getString(resId, args);
    }

    /** The string array resId, each item replaced by the cached "name[i]" where there is one. */
    public static String[] getStringArray(Resources resources, int resId) {
        String[] items = localized(resources).getStringArray(resId);
        String key = entryName(resources, resId);
        if (key != null) {
            for (int i = 0; i < items.length; i++) {
                String cached = cachedValue(key + "[" + i + "]");
                if (cached != null)
                    items[i] = cached;
            }
        }
        return items;
    }

    /**
     * Sets the titles of a menu inflated from menuResId from the cache, for the items that the meta
     * file's Menu elements list (matched by item id name, and by the menu's name where given).
     */
    static void localizeBottomNavigationMenu(int menuResId, Menu menu) {
        Context context = appContext;
        SydalioMeta menus = meta;
        if (menu == null || context == null || menus == null)
            return;
        Resources resources = context.getResources();
        String layoutName = menuResId != 0 ? entryName(resources, menuResId) : null;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == Menu.NONE)
                continue;
            String idName = entryName(resources, item.getItemId());
            if (idName == null)
                continue;
            MenuModel model = menus.findMenu(layoutName, idName);
            if (model == null)
                continue;
            String title = model.title != null ? cachedValue(model.title) : null;
            if (title != null)
                item.setTitle(title);
            String titleCondensed = model.titleCondensed != null ? cachedValue(model.titleCondensed) : null;
            if (titleCondensed != null)
                item.setTitleCondensed(titleCondensed);
        }
    }

    /** The cached string for a resource id in the current language, or null. */
    private static String cachedString(Resources resources, int resId) {
        if (cache == null)
            return null;
        String key = entryName(resources, resId);
        return key != null ? cachedValue(key) : null;
    }

    /**
     * The cached value of key in the current language, or null if the cache doesn't hold the
     * language or a non-empty value for the key. In draft mode a non-empty draft wins.
     */
    private static String cachedValue(String key) {
        SettingsCache settings = cache;
        String language = LocaleState.language;
        if (settings == null || language == null || !settings.hasLanguage(language))
            return null;
        try {
            String value;
            if (settings.draftModeEnabled) {
                SettingsCache.Entry entry = settings.getEntry(key, language);
                if (entry == null)
                    return null;
                value = entry.draft != null && entry.draft.length() > 0 ? entry.draft : entry.value;
            } else {
                value = settings.getValue(key, language);
            }
            return value == null || value.length() == 0 ? null : value;
        } catch (RuntimeException e) {
            Logger.error("Error 104 - Could not read '%s' from the cache. %s", key, e.getLocalizedMessage(), e);
            return null;
        }
    }

    private static String entryName(Resources resources, int resId) {
        if (resId == 0)
            return null;
        try {
            return resources.getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The app's resources in the chosen language: resources itself if no language is chosen or it
     * is already in that language, else resources made from the application for that language.
     */
    private static Resources localized(Resources resources) {
        String chosen = LocaleState.chosenLanguage;
        Context context = appContext;
        if (chosen == null || context == null)
            return resources;
        Locale locale = toLocale(chosen);
        if (locale.equals(primaryLocale(resources.getConfiguration())))
            return resources;
        synchronized (Sydalio.class) {
            if (localizedResources == null || !locale.equals(localizedLocale)) {
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.setLocale(locale);
                localizedResources = context.createConfigurationContext(configuration).getResources();
                localizedLocale = locale;
            }
            return localizedResources;
        }
    }

    /**
     * Sets LocaleState.language to the first of the chosen (or device) language's codes that the
     * cache holds, trying the code as given, then language-script, language-region and language.
     * If the cache holds none, the plain language code.
     */
    private static void refreshLanguage() {
        String chosen = LocaleState.chosenLanguage;
        Locale locale = chosen != null ? toLocale(chosen) : deviceLocale();
        String language = locale.toLanguageTag().split("-")[0];

        ArrayList<String> codes = new ArrayList<String>();
        if (chosen != null)
            codes.add(chosen);
        if (locale.getScript().length() > 0)
            codes.add(language + "-" + locale.getScript());
        if (locale.getCountry().length() > 0)
            codes.add(language + "-" + locale.getCountry());
        codes.add(language);

        String resolved = language;
        SettingsCache settings = cache;
        if (settings != null) {
            for (String code : codes) {
                if (settings.hasLanguage(code)) {
                    resolved = code;
                    break;
                }
            }
        }
        LocaleState.language = resolved;
        Logger.debug("Sydalio language: %s", resolved);
    }

    private static String normalize(String language) {
        if (language == null)
            return null;
        language = language.trim();
        return language.length() == 0 ? null : language;
    }

    private static Locale toLocale(String language) {
        return Locale.forLanguageTag(language.replace('_', '-'));
    }

    private static Locale deviceLocale() {
        Locale locale = primaryLocale(Resources.getSystem().getConfiguration());
        return locale != null ? locale : Locale.getDefault();
    }

    @SuppressWarnings("deprecation")
    private static Locale primaryLocale(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
        return configuration.locale;
    }

    private static SydalioCallback callbackOf(Context context) {
        if (context instanceof SydalioCallback)
            return (SydalioCallback) context;
        Context application = context != null ? context.getApplicationContext() : null;
        return application instanceof SydalioCallback ? (SydalioCallback) application : null;
    }

    private static String updateUrl(Context context) {
        if (context == null)
            return null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ai.metaData != null ? normalize(ai.metaData.getString(UPDATE_URL_META_DATA)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the update service's response (the JSON that SettingsCache.parseResponse reads) from
     * url; true if it carried a newer version.
     */
    private static boolean fetchUpdate(String url, SettingsCache settings) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(UPDATE_TIMEOUT_MILLIS);
            connection.setReadTimeout(UPDATE_TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.warn("Update service answered %s", code);
                return false;
            }
            InputStream in = connection.getInputStream();
            int before = settings.version;
            boolean parsed = settings.parseResponse(new StreamingJson.Reader(in));
            return parsed && settings.version > before;
        } finally {
            connection.disconnect();
        }
    }

    private static void report(final SydalioCallback callback, final boolean updated) {
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLocalizeFinished(updated);
            }
        });
    }
}
