// Stand-in for Iconify's Entypo icons (not served by any registry here): the icons the app names, each a glyph of the bundled font.
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

/**
 * The font bundled as the module's asset is a copy of DejaVu Sans, so each icon is a DejaVu glyph
 * that looks like what it names.
 */
public enum EntypoIcons implements Icon {
    entypo_link('\u26af'),
    entypo_quote('\u275d'),
    entypo_home('\u2302'),
    entypo_calendar('\u25a4'),
    entypo_pencil('\u270e');

    private final char character;

    EntypoIcons(char character) {
        this.character = character;
    }

    @Override
    public String key() {
        return name().replace('_', '-');
    }

    @Override
    public char character() {
        return character;
    }
}
