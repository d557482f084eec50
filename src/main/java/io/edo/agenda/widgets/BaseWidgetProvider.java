/*
 * Shared base for the app's home-screen widget providers. Subclasses name their provider class
 * through getCls and build one widget instance in onCreate. onUpdate runs onCreate for every
 * instance id, and callOnUpdate starts the same pass on demand for all instances of getCls.
 * getReceiverIntent and updateListView address broadcasts and list refreshes to that same class.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.edo.utils.Widgets;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

    public abstract Class<?> getCls();
    public abstract int getXMLResourceId();
    public abstract void onCreate(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    public static void updateWidget(Context context, Class<?> cls, int xmlResourceId) {
        Widgets.updateWidget(context, cls, xmlResourceId);
    }

    public void callOnUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Collects the ids of every placed instance of this provider, so all of them are rebuilt.
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, getCls())));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // onCreate runs for each id in array order before the framework's own onUpdate.
        for (int appWidgetId = 0; appWidgetId < appWidgetIds.length; appWidgetId++) {
            onCreate(context, appWidgetManager, appWidgetIds[appWidgetId]);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds an explicit broadcast back to this provider, carrying the action and the instance id.
     */
    public Intent getReceiverIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getCls());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        return intent;
    }

    public void updateListView(Context context, int listViewId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, getCls());
        // Marks the list as changed in every instance at once, so each instance's adapter reloads
        // its rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(component), listViewId);
    }
}
