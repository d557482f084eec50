/*
 * Supplies ready-made icon Drawables and one colored circle Bitmap for the UI. Every Drawable goes
 * through one of two getIcon overloads: one for Iconics IIcon glyphs and one for Iconify Icon
 * glyphs. Both fill in ETheme.listIconColor for a null color and 35 dp for a null or zero size.
 * Each named icon comes as a no-argument method, which passes nulls (fixed values for language),
 * and a two-argument method that forwards color and size. The nested Toolbar set supplies its own
 * theme color and size defaults before calling getIcon.
 */
package io.edo.ui.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.EntypoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.TypiconsIcons;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import io.edo.edomobile.App;
import io.edo.utils.Colors;
import io.edo.utils.Dimensions;
import io.edo.utils.Images;

public class Icons {

    //<editor-fold desc="StaticFunctions">
    public static Bitmap colorOptionIcon(Integer color) {
        // Draws a filled circle whose size is the action bar height in pixels minus 35 dp
        // converted to pixels, cut to an int. For example, a 168 px bar where 35 dp converts to
        // 105 px gives 63 px. The ring is 5 dp wide in a darker shade of the fill. A null color
        // picks ETheme.itemBackgroundColor on a light theme and ETheme.valueColor otherwise.
        int size = (int)(UIUtils.getActioBarHeight(App.getInstance()) - Dimensions.convertDpToPixelSize(35));
        if (color == null) {
            color = ETheme.isLight() ? ETheme.itemBackgroundColor : ETheme.valueColor;
        }
        int strokeWidth = (int)Dimensions.convertDpToPixelSize(5);
        // The darker shade is taken from the resolved color, so the ring also follows the null
        // fallback.
        int strokeColor = Colors.darker(color, 15);
        return Images.getCircularColoredBitmap(size, color, strokeWidth, strokeColor, -1, -1);
    }
    //</editor-fold>

    //<editor-fold desc="StaticMethods">
    private static final int getIconColor(Integer color) {
        // A null color falls back to the theme's list icon color. Any other value, including 0, is
        // used as given, and 0 as an Android color int is fully transparent.
        if (color != null) {
            return color;
        }
        else {
            return ETheme.listIconColor;
        }
    }

    /**
     * Zero is treated like null, so both 0 and null give 35 dp. Any other value, negatives
     * included, is passed through unchanged.
     */
    private static final int getIconSizeDP(Integer size) {
        if (size != null && size != 0) {
            return size;
        }
        else {
            return 35;
        }
    }

    /**
     * Iconics variant for IIcon glyphs such as GoogleMaterial; the drawable is made with
     * App.getInstance() as context, then colored and sized in dp.
     */
    public static final Drawable getIcon(IIcon icon, Integer color, Integer size) {
        return new IconicsDrawable(App.getInstance())
                .icon(icon)
                .color(getIconColor(color))
                .sizeDp(getIconSizeDP(size));
    }

    /**
     * Iconify variant for Icon glyphs such as FontAwesomeIcons, TypiconsIcons and EntypoIcons,
     * with the same color and size defaults as the Iconics one.
     */
    public static final Drawable getIcon(Icon icon, Integer color, Integer size) {
        return new IconDrawable(App.getInstance(), icon)
                .color(getIconColor(color))
                .sizeDp(getIconSizeDP(size));
    }


    //</editor-fold>

    public static class Toolbar {

        /**
         * Default size in dp for every Toolbar icon here except back, which defaults to 20.
         */
        public static final int TOOLBAR_SIZE = 23;

        public static final Drawable done() { return Toolbar.done(null, null); }
        /**
         * Toolbar methods replace only a null size, so an explicit 0 still reaches getIconSizeDP
         * and becomes 35 dp. For example, done(null, 0) gives an accent-colored check at 35 dp,
         * while done() gives it at 23 dp. done is the only Toolbar icon that defaults to
         * ETheme.accentColor; the others use barItemTintColor.
         */
        public static final Drawable done(Integer color, Integer size) {
            return getIcon(GoogleMaterial.Icon.gmd_done,
                           color != null ? color : ETheme.accentColor,
                           size != null ? size : Toolbar.TOOLBAR_SIZE);
        }

        public static final Drawable back() { return Toolbar.back(null, null); }
        /**
         * back defaults to 20 dp rather than TOOLBAR_SIZE.
         */
        public static final Drawable back(Integer color, Integer size) {
            return getIcon(GoogleMaterial.Icon.gmd_arrow_back,
                           color != null ? color : ETheme.barItemTintColor,
                           size != null ? size : 20);
        }

        public static final Drawable folderFilled() { return Toolbar.folderFilled(null, null); }
        public static final Drawable folderFilled(Integer color, Integer size) {
            return getIcon(GoogleMaterial.Icon.gmd_folder,
                           color != null ? color : ETheme.barItemTintColor,
                           size != null ? size : Toolbar.TOOLBAR_SIZE);
        }

        public static final Drawable folderEmpty() { return Toolbar.folderEmpty(null, null); }
        public static final Drawable folderEmpty(Integer color, Integer size) {
            return getIcon(GoogleMaterial.Icon.gmd_folder_open,
                           color != null ? color : ETheme.barItemTintColor,
                           size != null ? size : Toolbar.TOOLBAR_SIZE);
        }

        public static final Drawable starFilled() { return Toolbar.starFilled(null, null); }
        public static final Drawable starFilled(Integer color, Integer size) {
            return getIcon(GoogleMaterial.Icon.gmd_star,
                           color != null ? color : ETheme.barItemTintColor,
                           size != null ? size : Toolbar.TOOLBAR_SIZE);
        }

        public static final Drawable starEmpty() { return Toolbar.starEmpty(null, null); }
        public static final Drawable starEmpty(Integer color, Integer size) {
            return getIcon(GoogleMaterial.Icon.gmd_star_border,
                           color != null ? color : ETheme.barItemTintColor,
                           size != null ? size : Toolbar.TOOLBAR_SIZE);
        }
    }


    /**
     * In the pairs from here on, the no-argument form passes null for both values, so the icon
     * gets ETheme.listIconColor and 35 dp from getIcon.
     */
    public static final Drawable plus() { return Icons.plus(null, null); }
    public static final Drawable plus(Integer color, Integer size) { return getIcon(GoogleMaterial.Icon.gmd_add, color, size); }

    public static final Drawable done() { return Icons.done(null, null); }
    public static final Drawable done(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_check, color, size); }

    public static final Drawable todo() { return Icons.todo(null, null); }
    public static final Drawable todo(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_square_o, color, size); }

    public static final Drawable todoEmpty() { return Icons.todoEmpty(null, null); }
    public static final Drawable todoEmpty(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_square_o, color, size); }

    public static final Drawable doneCircle() { return Icons.doneCircle(null, null); }
    public static final Drawable doneCircle(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_dot_circle_o, color, size); }

    public static final Drawable todoCircle() { return Icons.todoCircle(null, null); }
    public static final Drawable todoCircle(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_circle_thin, color, size); }

    public static final Drawable circleFilled() { return Icons.circleFilled(null, null); }
    public static final Drawable circleFilled(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_circle, color, size); }

    public static final Drawable taskList() { return Icons.taskList(null, null); }
    public static final Drawable taskList(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_list, color, size); }

    public static final Drawable note() { return Icons.note(null, null); }
    public static final Drawable note(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_pencil, color, size); }

    public static final Drawable attach() { return Icons.attach(null, null); }
    /**
     * The size is doubled before the default is applied: 20 becomes 40 dp, null stays null and so
     * gives 35 dp, and 0 stays 0 and also gives 35 dp.
     */
    public static final Drawable attach(Integer color, Integer size) {return getIcon(TypiconsIcons.typcn_attachment, color, size != null ? Integer.valueOf(size * 2) : size);}

    public static final Drawable doc() { return Icons.doc(null, null); }
    public static final Drawable doc(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_file_word_o, color, size); }

    public static final Drawable pdf() { return Icons.pdf(null, null); }
    public static final Drawable pdf(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_file_pdf_o, color, size); }

    public static final Drawable link() { return Icons.link(null, null); }
    public static final Drawable link(Integer color, Integer size) {
        return getIcon(EntypoIcons.entypo_link, color, size);
    }

    public static final Drawable unlink() { return Icons.unlink(null, null); }
    public static final Drawable unlink(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_unlink, color, size); }

    public static final Drawable quote() { return Icons.quote(null, null); }
    public static final Drawable quote(Integer color, Integer size) { return getIcon(EntypoIcons.entypo_quote, color, size); }

    public static final Drawable folderFilled() { return Icons.folderFilled(null, null); }
    public static final Drawable folderFilled(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_folder, color, size); }

    public static final Drawable menu() { return Icons.menu(null, null); }
    public static final Drawable menu(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_list, color, size); }

    /**
     * Unlike its neighbours, the no-argument form fixes ETheme.barItemTintColor and 20 dp instead
     * of passing nulls.
     */
    public static final Drawable language() { return Icons.language(ETheme.barItemTintColor, 20); }
    public static final Drawable language(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_language, color, size); }

    public static final Drawable sun() { return Icons.sun(null, null); }
    public static final Drawable sun(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_sun_o, color, size); }

    public static final Drawable moon() { return moon(null, null); }
    public static final Drawable moon(Integer color, Integer size) {
        return getIcon(FontAwesomeIcons.fa_moon_o, color, size);
    }

    public static final Drawable home() { return home(null, null); }
    public static final Drawable home(Integer color, Integer size) {
        return getIcon(EntypoIcons.entypo_home, color, size);
    }

    public static final Drawable planner() { return planner(null, null); }
    public static final Drawable planner(Integer color, Integer size) {
        return getIcon(EntypoIcons.entypo_calendar, color, size);
    }

    public static final Drawable pencil() { return pencil(null, null); }
    public static final Drawable pencil(Integer color, Integer size) { return getIcon(EntypoIcons.entypo_pencil, color, size); }

    public static final Drawable openWith() { return openWith(null, null); }
    public static final Drawable openWith(Integer color, Integer size) {return getIcon(FontAwesomeIcons.fa_share_square_o, color, size);}

    public static final Drawable edit() { return edit(null, null); }
    public static final Drawable edit(Integer color, Integer size) { return getIcon(GoogleMaterial.Icon.gmd_create, color, size); }

    public static final Drawable add() { return add(null, null); }
    public static final Drawable add(Integer color, Integer size) { return getIcon(GoogleMaterial.Icon.gmd_add, color, size); }

    public static final Drawable close() { return close(null, null); }
    public static final Drawable close(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_close, color, size); }

    public static final Drawable filter() { return filter(null, null); }
    public static final Drawable filter(Integer color, Integer size) { return getIcon(GoogleMaterial.Icon.gmd_filter_list, color, size); }

    public static final Drawable clock() { return clock(null, null); }
    public static final Drawable clock(Integer color, Integer size) { return getIcon(GoogleMaterial.Icon.gmd_access_time, color, size); }

    public static final Drawable calendarEmpty() { return calendarEmpty(null, null); }
    public static final Drawable calendarEmpty(Integer color, Integer size) { return getIcon(FontAwesomeIcons.fa_calendar_o, color, size); }

    public static final Drawable colorPicker() { return colorPicker(null, null); }
    public static final Drawable colorPicker(Integer color, Integer size) { return getIcon(GoogleMaterial.Icon.gmd_palette, color, size); }

}
