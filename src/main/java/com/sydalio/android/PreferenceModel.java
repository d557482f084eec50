package com.sydalio.android;

import org.w3c.dom.Element;

/**
 * Built from one Preference element of the meta file: its "group" attribute (the preference
 * screen) and its "name" attribute. A missing or empty attribute leaves the field null.
 */
final class PreferenceModel {

    private static final String GROUP_KEY = "group";
    private static final String NAME_KEY = "name";

    String group;

    String name;

    PreferenceModel(Element ePreference) {
        group = attribute(ePreference, GROUP_KEY);
        name = attribute(ePreference, NAME_KEY);
    }

    private static String attribute(Element element, String key) {
        String value = element.getAttribute(key);
        return value == null || value.length() == 0 ? null : value;
    }

    @Override
    public final String toString() {
        return "PreferenceModel: group = " + group + "; name = " + name + ";";
    }
}
