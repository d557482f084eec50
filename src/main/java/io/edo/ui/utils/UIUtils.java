package io.edo.ui.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

/**
 * Window and size helpers.
 */
public class UIUtils {

    /**
     * Height used when the theme defines no action bar size, in dp.
     */
    private static final int DEFAULT_ACTION_BAR_HEIGHT_DP = 56;

    /**
     * Light mode means dark icons on light system bars. The status bar icons follow from
     * Marshmallow on, the navigation bar icons from Oreo on; earlier versions are left unchanged.
     * Other system UI flags of the window are kept.
     */
    public static void setBarsLightMode(Window window, boolean lightMode) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        View decorView = window.getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        if (lightMode) {
            visibility |= flags;
        } else {
            visibility &= ~flags;
        }
        decorView.setSystemUiVisibility(visibility);
    }

    /**
     * The action bar height of the context's theme in pixels, or 56 dp when the theme has none.
     */
    public static int getActioBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
                && typedValue.type == TypedValue.TYPE_DIMENSION) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return (int) convertDpToPixel(context, DEFAULT_ACTION_BAR_HEIGHT_DP);
    }

    /**
     * For example 10 dp is 30 px on a 480 dpi screen.
     */
    public static float convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * For example 30 px is 10 dp on a 480 dpi screen.
     */
    public static float convertPixelsToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}
