/*
 * Keeps an app-wide tint palette in static ints and offers helpers for colors. The fields start
 * with black, white or gray fallbacks, and load() replaces them from color resources. Resource
 * lookups go through App.getInstance(), so load() and the get methods need the application object
 * to exist. The other methods convert between int colors, hex strings and HSL, scale RGB channels,
 * and choose light or dark colors by weighted luma.
 */
package io.edo.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import io.edo.edomobile.App;
import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;

public class Colors {

    /**
     * These fallback values stay in effect until load() runs, or for good if it never runs.
     */
    public static int tintColorPrimary = Color.BLACK;
    public static int tintColorPrimaryAccent = Color.LTGRAY;
    public static int tintColorPrimaryLight = Color.LTGRAY;
    public static int tintColorPrimaryVeryLight = Color.LTGRAY;
    public static int tintColorPrimaryDark = Color.BLACK;
    public static int tintColorPrimaryVeryDark = Color.BLACK;
    public static int tintColorPrimaryExtraDark = Color.BLACK;

    public static int tintColorSecondary =  Color.WHITE;
    public static int tintColorSecondaryAccent =  Color.WHITE;
    public static int tintColorSecondaryLight = Color.WHITE;
    public static int tintColorSecondaryVeryLight = Color.WHITE;
    public static int tintColorSecondaryDark = Color.LTGRAY;
    public static int tintColorSecondaryVeryDark = Color.LTGRAY;
    public static int tintColorSecondaryExtraDark = Color.LTGRAY;


    /***************************** Methods *******************************/

    public static void load() {
        // The primary accent is read from the resource named tintColorAccent. Each line throws if
        // its resource cannot be resolved, so a failure leaves the palette partly updated.
        tintColorPrimaryAccent      = (Colors.get(R.color.tintColorAccent));
        tintColorPrimaryVeryLight   = (Colors.get(R.color.tintColorPrimaryVeryLight));
        tintColorPrimaryLight       = (Colors.get(R.color.tintColorPrimaryLight));
        tintColorPrimary            = (Colors.get(R.color.tintColorPrimary));
        tintColorPrimaryDark        = (Colors.get(R.color.tintColorPrimaryDark));
        tintColorPrimaryVeryDark    = (Colors.get(R.color.tintColorPrimaryVeryDark));
        tintColorPrimaryExtraDark   = (Colors.get(R.color.tintColorPrimaryExtraDark));

        tintColorSecondaryAccent    = (Colors.get(R.color.tintColorSecondaryAccent));
        tintColorSecondaryVeryLight = (Colors.get(R.color.tintColorSecondaryVeryLight));
        tintColorSecondaryLight     = (Colors.get(R.color.tintColorSecondaryLight));
        tintColorSecondary          = (Colors.get(R.color.tintColorSecondary));
        tintColorSecondaryDark      = (Colors.get(R.color.tintColorSecondaryDark));
        tintColorSecondaryVeryDark  = (Colors.get(R.color.tintColorSecondaryVeryDark));
        tintColorSecondaryExtraDark = (Colors.get(R.color.tintColorSecondaryExtraDark));

    }

    @ColorInt
    public static int get(String colorName){
        // getIdentifier returns 0 for an unknown name, and get(0) then throws
        // Resources.NotFoundException instead of returning a default.
        int aar = App.getInstance().getResources().getIdentifier(colorName, "color", App.getInstance().getPackageName());
        return get(aar);
    }

    @ColorInt
    public static int get(int resource){
        return ContextCompat.getColor(App.getInstance(), resource);
    }

    public static ColorStateList getColorStateList(int res) {
        return ContextCompat.getColorStateList(App.getInstance(), res);
    }

    @ColorInt
    public static int fromHex(String hexColor) {
        try {
            // parseColor accepts forms such as #RRGGBB, #AARRGGBB and some color names. Any
            // failure returns 0, which is the same value as fully transparent black.
            return Color.parseColor(hexColor);
        } catch(Exception ex){
            return 0;
        }
    }

    public static String toHex(@ColorInt int color) {
        return toHex(color, true);
    }

    public static String toHex(@ColorInt int color, boolean alpha) {
        // Integer.toHexString drops leading zeros, so the string has 8 digits only when alpha is
        // at least 0x10. With the flag set, 0xFF336699 gives "ff336699", then "#336699".
        // 0x00112233 gives "112233", which is left as is.
        String colorHex = Integer.toHexString(color);
        if (alpha && colorHex.length() == 8)
            colorHex = colorHex.substring(2);

        return "#" + colorHex;
    }

    public static int adjustAlpha(int color, float factor) {
        // factor is a fraction, with 1 giving 255 and 0.5 giving 127 after truncation.
        int alpha = (int)(255 * factor);
        return ColorUtils.setAlphaComponent(color, alpha);
    }

    @ColorInt
    public static int darker(@ColorInt int color) {
        return darker(color, 10f);
    }

    @ColorInt
    public static int lighter(@ColorInt int color) {
        return lighter(color, 20f);
    }

    @ColorInt
    public static int lighter(int color, float percent) {

        // percent is on a 0 to 100 scale. For example, 20 becomes 0.2, so a channel of 100 becomes
        // 120, capped at 255. A zero channel stays zero, so black never lightens. Alpha is copied
        // unchanged.
        float _percent = percent / 100;

        // get the color components
        int r1 = Color.red(color);
        int g1 = Color.green(color);
        int b1 = Color.blue(color);

        // modify each of them
        r1 = lighterColor(r1, _percent);
        g1 = lighterColor(g1, _percent);
        b1 = lighterColor(b1, _percent);

        return Color.argb(Color.alpha(color), r1, g1, b1);

    }

    @ColorInt
    public static int darker(int color, float percent) {

        // For example, 10 becomes 0.1, so a channel of 200 becomes 180. A percent above 100 drives
        // every channel to the 0 floor.
        float _percent = percent / 100;

        // get the color components
        int r1 = Color.red(color);
        int g1 = Color.green(color);
        int b1 = Color.blue(color);

        // modify each of them
        r1 = darkerColor(r1, _percent);
        g1 = darkerColor(g1, _percent);
        b1 = darkerColor(b1, _percent);

        return Color.argb(Color.alpha(color), r1, g1, b1);

    }

    @ColorInt
    private static int darkerColor(int i, float percent) {
        return (int) Math.max(i - (i * percent), 0);
    }

    @ColorInt
    private static int lighterColor(int i, float percent) {
        return (int) Math.min(i + (i * percent), 0xFF);
    }

    public static boolean isLight(@ColorInt int color) {
        // Uses weighted luma with weights 0.299, 0.587 and 0.114. Pure green gives about 149.7 and
        // counts as light; pure red gives about 76.2 and counts as dark.
        return (Color.red(color) * 299f + Color.green(color) * 587f + Color.blue(color) * 114f) / 1000f >= 128f;
    }

    @NonNull
    @Size(value = 3)
    public static float[] toHSL(@ColorInt int color) {
        // Allocates a new array on each call, so callers may modify the result.
        return toHSL(color, new float[3]);
    }

    /**
     * Convert RGB color to HSL
     *
     * @param rgb_color source RGB color
     * @param out_hsl   target HSL color values
     * @return Modified HSL float array
     */
    @NonNull
    @Size(value = 3)
    private static float[] toHSL(@ColorInt int rgb_color, @NonNull @Size(value = 3) float[] out_hsl) {
        // All three components are normalized to 0 to 1. Hue also ends up in 0 to 1 instead of
        // degrees because of the final division by 6.
        final float r = (float) Color.red(rgb_color) / 255;
        final float g = (float) Color.green(rgb_color) / 255;
        final float b = (float) Color.blue(rgb_color) / 255;

        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float sum = max + min;

        float h;
        float s;
        float l = sum / 2;

        if (max == min) {
            //noinspection SuspiciousNameCombination
            h = s = 0;

        } else {
            final float diff = max - min;
            // Example: r=1, g=0.5, b=0 gives max 1, min 0 and l 0.5. Since l is not above 0.5, s =
            // 1/1 = 1. Then h = 0.5/1 + 0, and after /6 it is about 0.083, which is 30 degrees.
            s = (l > 0.5f) ? diff / (2 - max - min) : diff / sum;

            if (max == r) {
                // Adding 6 when g < b moves a negative red-sector hue into the 5 to 6 range before
                // the division.
                h = (g - b) / diff + (g < b ? 6 : 0);

            } else if (max == g) {
                h = (b - r) / diff + 2;

            } else {
                h = (r - g) / diff + 4;

            }
            h /= 6;
        }

        out_hsl[0] = h;
        out_hsl[1] = s;
        out_hsl[2] = l;
        return out_hsl;
    }

    /**
     * Convert HSL (Hue-Saturation-Lightness) color to RGB (Red-Green-Blue) color
     *
     * @param hsl_float_array HSL color float array
     * @return The RGB equivalent color
     */
    @ColorInt
    public static int fromHSL(@NonNull @Size(value = 3) final float[] hsl_float_array) {
        // Expects the same ranges toHSL produces: hue, saturation and lightness each in 0 to 1.
        final float h = hsl_float_array[0];
        final float s = hsl_float_array[1];
        final float l = hsl_float_array[2];

        float r;
        float g;
        float b;

        if (s == 0) {
            //noinspection SuspiciousNameCombination
            r = g = b = l;

        } else {
            // q and p are the upper and lower channel bounds for this lightness and saturation,
            // and hue2rgb interpolates between them.
            final float q = (l < 0.5f) ? l * (1 + s) : (l + s - l * s);
            final float p = 2 * l - q;

            // Red and blue are sampled one third of the hue circle on either side of green.
            // hue2rgb wraps t back into 0 to 1.
            r = hue2rgb(p, q, h + 0.333333333f);   // 0.333333333 = 1/3
            g = hue2rgb(p, q, h);
            b = hue2rgb(p, q, h - 0.333333333f);   // 0.333333333 = 1/3
        }

        // Channels are truncated, not rounded, so 0.5 becomes 127. A round trip through toHSL can
        // lose one step per channel. The result is always opaque.
        return Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    private static float hue2rgb(float p, float q, float t) {
        // t is wrapped only once in each direction, so callers must keep it within -1 to 2.
        if (t < 0f) {
            t += 1f;
        }
        if (t > 1f) {
            t -= 1f;
        }
        // Piecewise ramp: rising below 1/6, flat at q up to 1/2, falling until 2/3, and then flat
        // at p.
        if (t < 0.166666667f) {   // 0.166666667 = 1/6
            return p + (q - p) * 6 * t;
        }
        if (t < 0.5f) {
            return q;
        }
        if (t < 0.666666667f) {   // 0.666666667 = 2/3
            return p + (q - p) * (0.666666667f - t) * 6;
        }
        return p;
    }

    @ColorInt
    public static int applyDistOfColor1FromColorBase1ToColorBase2(@ColorInt int color1, @ColorInt int color_base_1, @ColorInt int color_base_2) {

        // Identical bases return color1 unchanged without any HSL work.
        if(color_base_1 == color_base_2) return color1;

        // HSL lightness is scaled to 0 to 100 for each of the three colors.
        float luminance1base1 = toHSL(color_base_1)[2] * 100;
        float[] hslBase2 = toHSL(color_base_2);
        float luminance1base2 = hslBase2[2] * 100;
        float luminance1color1 = toHSL(color1)[2] * 100;

        boolean isBackgroundLight = isLight(color_base_2);

        float diffDistBase1 = Math.abs(luminance1base2-luminance1base1);
        float diffDistColor1 = Math.abs(luminance1color1-luminance1base1);
        // For a nonzero diffDistBase1, the second branch reduces to the same value as the first:
        // 10 - diffDistColor1/10.
        float computeColorChange = diffDistBase1 == 0 ? 10 - (diffDistColor1 / 10)
                : 10 - ((diffDistColor1 * (diffDistBase1/10))/diffDistBase1);

        // Example: base1 L=50, base2 L=20, color1 L=70. The differences are 30 and 20, the change
        // is 10 - 2 = 8, and newLum is 28. If isLight treats base2 as dark, the result is 20 + 28
        // = 48. If it treats base2 as light, the result is 20 - 28/5.
        float newLum = Math.abs(diffDistColor1 + computeColorChange);
        if(isBackgroundLight)
            newLum = luminance1base2 - (newLum / 5);
        else
            newLum = luminance1base2 + newLum;

        newLum = newLum/100;

        // Only the upper bound is clamped before the array goes to fromHSL.
        hslBase2[2] = newLum > 1 ? 1 : newLum;

        // The result keeps base2's hue and saturation and has only its lightness replaced.
        return Colors.fromHSL(hslBase2);
    }

    @ColorInt
    public static int getVisibleColor(@ColorInt int color, @ColorInt int lightColor, @ColorInt int darkColor) {
        // A color of 0 means no color was given, so the theme background decides instead.
        // Transparent black can therefore never be tested as itself.
        boolean isLight = color != 0 ? isLight(color) : isLight(ETheme.backgroundColor);
        return isLight ? lightColor : darkColor;
    }

    public static int getContrastColor(int bg) {
        int d;
        // Counting the perceptive luminance - human eye hates blue...
        float a = (Color.red(bg) * 299f + Color.green(bg) * 587f + Color.blue(bg) * 114f) / 1000f;

        // The threshold of 156 is stricter than the 128 in isLight. Luma from 128 to 155 counts as
        // light there but gets white here.
        if (a >= 156.0)
            d = Color.BLACK; // bright colors - black font
        else
            d = Color.WHITE; // dark colors - white font

        return d;
    }

    public static ColorStateList getColorStateListFrom(@ColorInt final int color) {
        // A color of 0 falls back to the theme background, matching getVisibleColor.
        return ColorStateList.valueOf(color == 0 ? ETheme.backgroundColor : color);
    }

    public static ColorStateList get(@ColorInt final int color, @ColorInt final int selectedColor){

        // ColorStateList uses the first state set that matches, in array order. Pressed therefore
        // wins over focused, and the empty set, which matches anything, must come last.
        final int[][] states = new int[][] {

            new int[] {android.R.attr.state_pressed}, // pressed

            new int[] {android.R.attr.state_focused}, // focused
            new int[] {android.R.attr.state_activated},
            new int[] {} // default

        };

        // Entries line up by index with states: selectedColor for pressed and activated, color for
        // focused and the default.
        final int[] colors = new int[] {

            selectedColor,

            color,
            selectedColor,
            color

        };

        return new ColorStateList(states, colors);

    }

}
