/*
 * Sets background colour and text size on a RemoteViews child by naming the view's setter, invoked
 * with the value when the views are applied.
 */
package io.edo.utils;

import android.widget.RemoteViews;

public class RemoteViewsUtils {
    public static void setBackgroundColor(RemoteViews rv, int id, int color){
        rv.setInt(id, "setBackgroundColor", color);
    }
    public static void setTextSize(RemoteViews rv, int id, float textSize){
        rv.setFloat(id, "setTextSize", textSize);
    }
}
