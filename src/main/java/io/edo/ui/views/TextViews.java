/*
 * Static helpers for styling TextViews: five Open Sans typefaces loaded lazily from the app's
 * assets and cached in static fields, plus helpers for strike-through and for coloring or bolding
 * a substring. Each getter loads its font on its first call, using the assets of the context it is
 * given. Later calls return the cached object, whatever context they pass.
 */
package io.edo.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.sydalio.android.Sydalio;

import io.edo.utils.Strings;

public class TextViews {
    /**
     * Each stays null until its getter first succeeds and is never reset afterwards.
     */
    private static Typeface defaultRegular, defaultBold, defaultItalic, defaultLight, defaultLightItalic;

    public static Typeface getDefaultBoldTypeface(Context context) {
        if(defaultBold == null) {
            // createFromAsset throws if the asset cannot be loaded. The field then stays null, so
            // the next call tries again.
            defaultBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
        }
        return defaultBold;
    }
    /**
     * Uses the view's own context for the first load.
     */
    public static void setDefaultBoldTypeface(TextView view) {
        view.setTypeface(TextViews.getDefaultBoldTypeface(view.getContext()));
    }

    public static Typeface getDefaultTypeface(Context context) {
        if(defaultRegular == null) {
            defaultRegular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
        }
        return defaultRegular;
    }
    public static void setDefaultTypeface(TextView view) {
        view.setTypeface(TextViews.getDefaultTypeface(view.getContext()));
    }

    public static Typeface getDefaultItalicTypeface(Context context) {
        if(defaultItalic == null) {
            defaultItalic = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Italic.ttf");
        }
        return defaultItalic;
    }
    public static void setDefaultItalicTypeface(TextView view) {
        view.setTypeface(TextViews.getDefaultItalicTypeface(view.getContext()));
    }

    public static Typeface getDefaultLightTypeface(Context context) {
        if(defaultLight == null) {
            defaultLight = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
        }
        return defaultLight;
    }
    public static void setDefaultLightTypeface(TextView view) {
        view.setTypeface(TextViews.getDefaultLightTypeface(view.getContext()));
    }

    public static Typeface getDefaultLightItalicTypeface(Context context) {
        if(defaultLightItalic == null) {
            defaultLightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-LightItalic.ttf");
        }
        return defaultLightItalic;
    }
    public static void setDefaultLightItalicTypeface(TextView view) {
        view.setTypeface(TextViews.getDefaultLightItalicTypeface(view.getContext()));
    }

    /**
     * Only the strike-through bit is set or cleared; every other paint flag, such as underline,
     * keeps its value.
     */
    public static void setStrikethrough(TextView v, boolean strikethrough) {
        if (strikethrough) {
            v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            v.setPaintFlags(v.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    public static void setColoredSubString(TextView textView, String text, String substring, @ColorInt int color) {
        // The colored spans are built by Strings.colorSubString; this only hands the result to
        // Sydalio for display.
        Sydalio.setText(textView, Strings.colorSubString(text, substring, color));
    }

    /**
     * For example, text "a+b+a" with substring "a" becomes "<b>a</b>+b+<b>a</b>" before parsing.
     */
    public static void setBoldSubString(TextView textView, String text, String substring) {
        // Every occurrence is wrapped in bold tags. The whole text
        // is parsed as HTML, so any markup characters in it are interpreted.
        Sydalio.setText(textView, Html.fromHtml(text.replace(substring, "<b>" + substring + "</b>")));
    }
}
