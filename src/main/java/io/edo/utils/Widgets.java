package io.edo.utils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class Widgets {

    public static void updateWidget(Context context, Class<?> widgetClass, int appWidgetId)
    {
        context.sendBroadcast(getUpdateIntent(context, widgetClass, appWidgetId));
    }

    /**
     * Explicit to widgetClass, so only that provider receives it. EXTRA_APPWIDGET_IDS takes an int
     * array, hence the one-element wrapper.
     */
    public static Intent getUpdateIntent(Context context, Class<?> widgetClass, int appWidgetId) {
        Intent updateIntent = new Intent(context, widgetClass);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });

        return updateIntent;
    }

}
