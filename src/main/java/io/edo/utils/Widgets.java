package io.edo.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class Widgets {

    public static void updateWidget(Context context, Class<?> widgetClass, int appWidgetId)
    {
        context.sendBroadcast(getUpdateIntent(context, widgetClass, appWidgetId));
    }

    /**
     * Explicit to widgetClass, so only that provider receives it, for every widget of it that is
     * placed (callers name the widget kind by its info XML id, which is no widget id).
     */
    public static Intent getUpdateIntent(Context context, Class<?> widgetClass, int appWidgetId) {
        Intent updateIntent = new Intent(context, widgetClass);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass)));

        return updateIntent;
    }

}
