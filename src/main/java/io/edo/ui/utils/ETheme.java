/*
 * Holds the app's theme colors, color state lists and drawable ids as mutable static fields. They
 * start as placeholder defaults until loadTheme swaps in the dark palette or the light palette.
 * Each setThemeColors overload posts its work to the view's message queue and reads the fields
 * only when that Runnable runs, so it picks up whatever loadTheme had set by then. loadTheme
 * therefore has to run before views are styled, and again whenever the user's plan or color theme
 * changes. isLight is judged from the loaded background color, while getThemeName and getThemeIcon
 * read the user's color theme string directly.
 */
package io.edo.ui.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import io.edo.db.support.CurrentUser;
import io.edo.edomobile.R;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.edo.utils.Strings;

public class ETheme {

    /**
     * Placeholder values that stay in use until loadTheme first runs.
     */
    public static int accentColor = Color.BLUE;
    public static int backgroundColor = Color.WHITE;
    public static int itemBackgroundColor = Color.LTGRAY;
    public static int itemBackgroundColorAccent = Color.GRAY;
    public static int barBackgroundColor = Color.LTGRAY;
    public static int barItemTintColor = Color.BLACK;
    public static int textInputBackgroundColor = Color.LTGRAY;
    public static int placeholderColor = Color.LTGRAY;
    public static int dividerColor = Color.LTGRAY;
    public static int widgetBackgroundColor = Color.LTGRAY;
    public static int listIconColor = Color.LTGRAY;

    public static int valueColor = Color.LTGRAY;
    public static int minimalContrastColor = Color.LTGRAY;
    public static int drawerBackgroundColor = Color.BLACK;

    public static int widgetItemTintColor = Color.WHITE;

    /**
     * Pressed/normal state lists; loadTheme rebuilds them from the loaded colors so they match the
     * palette.
     */
    public static ColorStateList backgroundColorStateList = Colors.get(Color.WHITE, Color.LTGRAY);
    public static ColorStateList barBackgroundColorStateList = Colors.get(Color.WHITE, Color.LTGRAY);
    public static ColorStateList textInputBackgroundColorStateList = Colors.get(Color.WHITE, Color.LTGRAY);

    /**
     * Drawable resource ids, not colors; loadTheme switches between the light and dark variants.
     */
    public static int textInputRoundBackgroundResource = R.drawable.et_background_round_light;
    public static int bgRoundBorderedBackgroundResource = R.drawable.background_round_bordered_light;

    /**
     * A tint scale running from accent through very light to extra dark, filled by loadTheme from
     * either the primary or the secondary tint set in Colors.
     */
    public static int tintColorAccent = Color.LTGRAY;
    public static int tintColorVeryLight = Color.LTGRAY;
    public static int tintColorLight = Color.LTGRAY;
    public static int tintColor = Color.BLACK;
    public static int tintColorDark = Color.BLACK;
    public static int tintColorVeryDark = Color.BLACK;
    public static int tintColorExtraDark = Color.BLACK;

    /**
     * The dark palette needs both a premium plan and the color theme "#000000"; any other
     * combination, including a non-premium user set to "#000000", gets the light palette.
     */
    public static void loadTheme() {

        if (CurrentUser.hasPremiumPlan() &&
                "#000000".equals(CurrentUser.getColorTheme())) {

            accentColor = Colors.get(R.color.colorPrimaryDark);
            backgroundColor = Colors.get(R.color.backgroundColorDark);
            itemBackgroundColor = Colors.get(R.color.itemBackgroundColorDark);
            itemBackgroundColorAccent = Colors.get(R.color.itemBackgroundColorDarkAccent);
            barBackgroundColor = Colors.get(R.color.barBackgroundColorDark);
            barItemTintColor = Colors.get(R.color.barItemTintColorDark);
            textInputBackgroundColor = Colors.get(R.color.textInputBackgroundColorDark);
            placeholderColor = Colors.get(R.color.placeholderColorDark);
            dividerColor = Colors.get(R.color.dividerColorDark);
            widgetBackgroundColor = Colors.get(R.color.widgetBackgroundColorDark);
            valueColor = Colors.get(R.color.valueColorDark);
            listIconColor = Colors.get(R.color.listIconColorDark);
            minimalContrastColor = Colors.get(R.color.minimalContrastColorDark);
            // Both branches use the same drawer color resource, so the drawer looks the same in
            // either theme.
            drawerBackgroundColor = Colors.get(R.color.drawerBackgroundColor);

            textInputRoundBackgroundResource = R.drawable.et_background_round_dark;
            bgRoundBorderedBackgroundResource = R.drawable.background_round_bordered_dark;

            tintColorAccent = Colors.tintColorSecondaryAccent;
            tintColorVeryLight = Colors.tintColorSecondaryVeryLight;
            tintColorLight = Colors.tintColorSecondaryLight;
            tintColor = Colors.tintColorSecondary;
            tintColorDark = Colors.tintColorSecondaryDark;
            tintColorVeryDark = Colors.tintColorSecondaryVeryDark;
            tintColorExtraDark = Colors.tintColorSecondaryExtraDark;

        } else {

            accentColor = Colors.get(R.color.colorPrimary);
            backgroundColor = Colors.get(R.color.backgroundColor);
            itemBackgroundColor = Colors.get(R.color.itemBackgroundColor);
            itemBackgroundColorAccent = Colors.get(R.color.itemBackgroundColorAccent);
            barBackgroundColor = Colors.get(R.color.barBackgroundColor);
            barItemTintColor = Colors.get(R.color.barItemTintColor);
            textInputBackgroundColor = Colors.get(R.color.textInputBackgroundColor);
            placeholderColor = Colors.get(R.color.placeholderColor);
            dividerColor = Colors.get(R.color.dividerColor);
            widgetBackgroundColor = Colors.get(R.color.widgetBackgroundColor);
            valueColor = Colors.get(R.color.valueColor);
            listIconColor = Colors.get(R.color.listIconColor);
            minimalContrastColor = Colors.get(R.color.minimalContrastColor);
            drawerBackgroundColor = Colors.get(R.color.drawerBackgroundColor);

            textInputRoundBackgroundResource = R.drawable.et_background_round_light;
            bgRoundBorderedBackgroundResource = R.drawable.background_round_bordered_light;

            tintColorAccent = Colors.tintColorPrimaryAccent;
            tintColorVeryLight = Colors.tintColorPrimaryVeryLight;
            tintColorLight = Colors.tintColorPrimaryLight;
            tintColor = Colors.tintColorPrimary;
            tintColorDark = Colors.tintColorPrimaryDark;
            tintColorVeryDark = Colors.tintColorPrimaryVeryDark;
            tintColorExtraDark = Colors.tintColorPrimaryExtraDark;
        }

        // Has to follow the branch above so that the state lists are built from the colors just
        // loaded.
        backgroundColorStateList = Colors.getColorStateListFrom(backgroundColor);
        barBackgroundColorStateList = Colors.getColorStateListFrom(barBackgroundColor);
        textInputBackgroundColorStateList = Colors.getColorStateListFrom(textInputBackgroundColor);
    }

    /*---- Element styles  ----*/

    public static void setThemeColors(final View view) {
        // Null views are ignored; posting defers the change until the view's queue runs it, using
        // the fields' values at that point.
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundColor(ETheme.backgroundColor);
                }
            });
        }
    }

    public static void setThemeColors(final ImageView imageView) {
        setThemeColors(imageView, false);
    }

    public static void setThemeColors(final ImageView imageView, final boolean isToolbarOrBottomBar) {
        if (imageView != null) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    // The bar flag only picks the background; the icon is always tinted with
                    // barItemTintColor.
                    imageView.setBackgroundColor(isToolbarOrBottomBar ? ETheme.barBackgroundColor : ETheme.backgroundColor);
                    Views.setTintColor((ImageView) imageView, ETheme.barItemTintColor);
                }
            });
        }
    }

    public static void setThemeColors(final ImageButton button) {
        setThemeColors(button, false);
    }

    public static void setThemeColors(final ImageButton button, final boolean isToolbarOrBottomBar) {

        if (button != null) {

            button.post(new Runnable() {
                @Override
                public void run() {
                    // The default background is reset before tinting, and elevation is zeroed only
                    // on Lollipop and later, where setElevation exists.
                    Views.setDefaultBackground(button, true);

                    Views.setTintColor(button, ETheme.barItemTintColor);

                    if (AndroidOS.hasLollipop())
                        button.setElevation(0);
                }
            });
        }
    }

    public static void setThemeColors(final Button button) {
        setThemeColors(button, false);
    }

    public static void setThemeColors(final Button button, final boolean isToolbarOrBottomBar) {

        if (button != null) {

            button.post(new Runnable() {
                @Override
                public void run() {

                    // The order matters: the default background is applied first and then replaced
                    // by the borderless drawable, so the later call wins.
                    Views.setDefaultBackground(button, true);
                    button.setBackgroundResource(R.drawable.button_background_borderless);

                    // The cast selects the TextView variant of Views.setTintColor for the button's
                    // text.
                    Views.setTintColor((TextView) button, ETheme.barItemTintColor);

                    if (AndroidOS.hasLollipop())
                        button.setElevation(0);
                }
            });
        }
    }

    public static void setThemeColors(final TextView textView) {
        setThemeColors(textView, false);
    }

    public static void setThemeColors(final TextView textView, final boolean isToolbarOrBottomBar) {

        if (textView != null) {

            textView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setBackgroundColor(isToolbarOrBottomBar ? ETheme.barBackgroundColor : ETheme.backgroundColor);
                    // Here the bar flag changes both the background and the tint: bar colors when
                    // true, page background and tintColor when false.
                    Views.setTintColor(textView, isToolbarOrBottomBar ? ETheme.barItemTintColor : ETheme.tintColor);
                }
            });

        }
    }

    public static void setThemeColors(final EditText editText) {
        setThemeColors(editText, false);
    }

    public static void setThemeColors(final EditText editText, final boolean editTitle) {

        if (editText != null) {

            editText.post(new Runnable() {
                @Override
                public void run() {

                    // A title field gets the rounded drawable for the current theme; other fields
                    // get a flat input background color.
                    if (editTitle) {
                        editText.setBackgroundResource(ETheme.textInputRoundBackgroundResource);
                    } else {
                        editText.setBackgroundColor(ETheme.textInputBackgroundColor);
                    }

                    Views.setTintColor(editText, ETheme.tintColor);
                    // Hints use placeholderColor so that they stand out less than typed text.
                    editText.setHintTextColor(ETheme.placeholderColor);
                }
            });
        }
    }

    public static void setThemeColors(final MaterialCalendarView materialCalendarView) {

        if (materialCalendarView != null) {

            materialCalendarView.post(new Runnable() {
                @Override
                public void run() {

                    materialCalendarView.setBackgroundColor(ETheme.widgetBackgroundColor);
                    // Selection uses the accent color on a light background and colorPrimaryLight
                    // otherwise.
                    materialCalendarView.setSelectionColor(isLight() ? ETheme.accentColor : Colors.get(R.color.colorPrimaryLight));
                    materialCalendarView.setArrowColor(ETheme.tintColor);

                    // A light background gets the Base_Dark text appearances and a dark background
                    // gets the Base_Light ones.
                    if (ETheme.isLight()) {
                        materialCalendarView.setHeaderTextAppearance(R.style.Base_Dark_Widget_MaterialCalendarView_TextAppearance_Header);
                        materialCalendarView.setWeekDayTextAppearance(R.style.Base_Dark_Widget_MaterialCalendarView_TextAppearance_WeekDay);
                        materialCalendarView.setDateTextAppearance(R.style.Base_Dark_Widget_MaterialCalendarView_TextAppearance_Date);
                    } else {
                        materialCalendarView.setHeaderTextAppearance(R.style.Base_Light_Widget_MaterialCalendarView_TextAppearance_Header);
                        materialCalendarView.setWeekDayTextAppearance(R.style.Base_Light_Widget_MaterialCalendarView_TextAppearance_WeekDay);
                        materialCalendarView.setDateTextAppearance(R.style.Base_Light_Widget_MaterialCalendarView_TextAppearance_Date);
                    }
                }
            });
        }

    }

    public static void setThemeColors(final CollapsingToolbarLayout collapsingToolbarLayout) {
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The scrim shown when the toolbar collapses uses the item background color;
                    // then the layout and all of its descendants get the bar background.
                    collapsingToolbarLayout.setContentScrimColor(ETheme.itemBackgroundColor);

                    Views.setBackgroundColorToViewAndAllSubviews(collapsingToolbarLayout, ETheme.barBackgroundColor);
                }
            });
        }
    }

    /*---- Utils  ----*/

    public static boolean isLight() {
        // Follows the loaded backgroundColor, so before loadTheme it reflects the white default.
        return Colors.isLight(backgroundColor);
    }

    public static String getThemeName() {

        // A switch on a String throws NullPointerException if getColorTheme returns null. Only
        // "#000000" is named dark, and unlike loadTheme this does not check the premium plan.
        switch (CurrentUser.getColorTheme()) {
            case "#000000":
                return Strings.get(R.string.dark);
            default:
                return Strings.get(R.string.light);
        }
    }

    public static Drawable getThemeIcon(Integer width, Integer height) {

        // Uses the same mapping as getThemeName: "#000000" gives the moon icon and anything else
        // the sun, at the given size.
        switch (CurrentUser.getColorTheme()) {
            case "#000000":
                return Icons.moon(width, height);
            default:
                return Icons.sun(width, height);
        }
    }
}
