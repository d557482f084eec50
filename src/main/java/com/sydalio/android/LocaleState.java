package com.sydalio.android;

import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The library's language state, set up by Sydalio.init and changed by Sydalio.setLanguage and
 * Sydalio.updateLocaleSettings.
 */
final class LocaleState {

    /** Name of the library's SharedPreferences file. */
    static final String PREFS_NAME = "Sydalio";

    /** Preference key of the language chosen with Sydalio.setLanguage; absent means the device's. */
    static final String KEY_LANGUAGE = "language";

    /** The library's preferences; null until Sydalio.init. */
    static volatile SharedPreferences prefs;

    /** Language chosen by the app (e.g. "it", "pt-BR"), or null to follow the device. */
    static volatile String chosenLanguage;

    /**
     * Language code the strings are answered in: the code of a language the settings archive holds
     * where one matches, else the chosen or device language code. Never null.
     */
    static volatile String language = Locale.getDefault().getLanguage();

    private LocaleState() {
    }
}
