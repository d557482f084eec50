// Stand-in for Iconify's Typicons icons (not served by any registry here): the icons the app names, each a glyph of the bundled font.
package com.joanzapata.iconify.fonts;

import com.joanzapata.iconify.Icon;

/**
 * The font bundled as the module's asset is a copy of DejaVu Sans, so each icon is a DejaVu glyph
 * that looks like what it names.
 */
public enum TypiconsIcons implements Icon {
    typcn_attachment('\u260d'),
    typcn_th_small('\u25a6'),
    typcn_th_large('\u229e'),
    typcn_th_menu('\u2630');

    private final char character;

    TypiconsIcons(char character) {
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
