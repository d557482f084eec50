/*
 * Drives the journal home-screen widget: it builds the widget layout and reacts to the broadcasts
 * that its buttons and list rows send. onCreate assembles the intents and calls createWidget,
 * which wires a list backed by ListViewRemoteService and the click targets into RemoteViews. Each
 * broadcast is handed to a per-instance debouncer that runs processOnReceive. processOnReceive
 * opens pages or resources, toggles a task's status, scrolls the list or asks the server for
 * events near today, and a static debouncer shared by all instances wraps the server calls. Most
 * branches end by running the supplied callback, which reloads the list in every instance.
 */
package io.edo.agenda.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.content_editors.InputBoxActivity;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EContentDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Toasts;
import io.edo.utils.Debouncer;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.realm.Realm;

import java.net.HttpURLConnection;

public class JournalWidgetProvider extends BaseWidgetProvider {
    public final static String EXTRA_TASK_STATUS = "io.edo.agenda.widget.JournalWidgetProvider.EXTRA_TASK_STATUS";
    public final static String EXTRA_TASK_ID = "io.edo.agenda.widget.JournalWidgetProvider.EXTRA_TASK_ID";
    public final static String EXTRA_SWITCH_TASK = "io.edo.agenda.widget.JournalWidgetProvider.EXTRA_SWITCH_TASK";
    public final static String EXTRA_GO_TO_PAGE = "io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_PAGE";
    public final static String EXTRA_GO_TO_RESOURCE_ID = "io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_RESOURCE_ID";

    public int getBackgroundColor() {
        // Used as the background of both the widget container and its list.
        return ETheme.backgroundColor;
    }

    public static void updateWidget(Context context) {
        updateWidget(context, JournalWidgetProvider.class, R.xml.journal_widget_info);
    }

    @Override
    public int getXMLResourceId() {
        return R.xml.journal_widget_info;
    }

    @Override
    public Class<?> getCls() {
        return JournalWidgetProvider.class;
    }

    public final static String SCROLL_TO_TODAY_ACTION = "io.edo.agenda.widget.JournalWidgetProvider.SCROLL_TO_TODAY_ACTION";
    public final static String REFRESH_ACTION = "io.edo.agenda.widget.JournalWidgetProvider.REFRESH_ACTION";
    public final static String LIST_ITEM_ACTION = "io.edo.agenda.widget.JournalWidgetProvider.LIST_ITEM_ACTION";
    public final static String EXTRA_REFRESH_EVENTS = "io.edo.agenda.widget.JournalWidgetProvider.EXTRA_TASK_STATUS";

    /**
     * Static, so server fetches started from any instance or broadcast share this one debouncer.
     */
    static Debouncer syncEventsDebouncer = new Debouncer(1000);
    /**
     * Per instance; it wraps the whole handling of a broadcast.
     */
    Debouncer updateWidgetDebouncer = new Debouncer(1000);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // processOnReceive goes through the debouncer, while super.onReceive below runs at once,
        // so the framework's onUpdate dispatch does not wait for it.
        updateWidgetDebouncer.asyncCall(new Runnable() {
            @Override
            public void run() {
                processOnReceive(context, intent, syncEventsDebouncer, new Runnable() {
                    @Override
                    public void run() {
                        updateListView(context, R.id.items);
                    }
                });
            }
        });
        super.onReceive(context, intent);
    }

    /**
     * Synchronized at class level so that broadcasts are handled one at a time. updateListView is
     * the caller's refresh; it runs after a status toggle, after a fetch whose response is not
     * 303, or for any broadcast that matches no other case.
     */
    public synchronized static void processOnReceive(final Context context, final Intent intent, final Debouncer debouncer, final Runnable updateListView) {
        // All list rows share the template intent built in createWidget; which case runs depends
        // on the extras the clicked row adds, checked in this order.
        if (LIST_ITEM_ACTION.equals(intent.getAction()) && intent.getExtras() != null) {
            if (intent.getExtras().containsKey(EXTRA_GO_TO_PAGE)) {
                // Opens the main screen at the row's day, falling back to today's page date when
                // the row gives none.
                Long startDate = intent.getLongExtra("SELECTED_DAY_MILLIS", EResource.convertToPageDate(System.currentTimeMillis()));
                context.startActivity(MainActivity.getIntent(context, startDate));
            } else if (intent.getExtras().containsKey(EXTRA_GO_TO_RESOURCE_ID)) {
                final String resId = intent.getStringExtra(EXTRA_GO_TO_RESOURCE_ID);
                if (resId != null) {
                    DBManager.sync(new DBManager.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            EResource resource = new EResourceDAO().find(realm, resId);
                            ContentMenu.open(context, resource, null);
                        }
                    });
                }
            } else if (intent.getExtras().containsKey(EXTRA_SWITCH_TASK)) {
                // Checked before the EXTRA_TASK_STATUS case, so a row that carries both extras
                // toggles rather than fetches.
                final String taskId = intent.getStringExtra(EXTRA_TASK_ID);
                final String taskStatus = intent.getStringExtra(EXTRA_TASK_STATUS);
                if (taskId != null) {
                    DBManager.sync(new DBManager.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            new EContentDAO().updateStatus(realm, taskId, "done".equals(taskStatus) ? "todo" : "done", null);
                            updateListView.run();
                        }
                    });
                }
            } else if (intent.getExtras().containsKey(EXTRA_TASK_STATUS)) {
                ThreadQueue.main().sync(new Runnable() {
                    @Override
                    public void run() {
                        Toasts.show(Strings.get(R.string.loadingEvents), Toasts.Duration.LONG);
                    }
                });
                // The fetch is queued through the debouncer passed in, which is the static one
                // from onReceive.
                debouncer.call(new Runnable() {
                    @Override
                    public void run() {
                        DBManager.async(new DBManager.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                if (realm != null) {
                                    // Asks for events near today's page date; the list refreshes
                                    // on any response code except 303.
                                    new EEventDAO().getNearPageDate(realm, EResource.convertToPageDate(System.currentTimeMillis()), true, new BaseServerDAO.WebTransaction() {
                                        @Override
                                        public void onComplete(EResponse response) {
                                            if (response.code != HttpURLConnection.HTTP_SEE_OTHER)
                                            {
                                                updateListView.run();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        } else if (SCROLL_TO_TODAY_ACTION.equals(intent.getAction())) {
            // Scrolls every instance back to its first row, after a delay of 50.
            scrollToToday(context, 50);
        } else if (REFRESH_ACTION.equals(intent.getAction())) {
            // The refresh intent built in onCreate carries EXTRA_TASK_STATUS, so a tap on it shows
            // the toast and fetches; a REFRESH_ACTION without that extra only reloads the list.
            if (intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_TASK_STATUS)) {
                ThreadQueue.main().sync(new Runnable() {
                    @Override
                    public void run() {
                        Toasts.show(Strings.get(R.string.loadingEvents), Toasts.Duration.LONG);
                    }
                });
                debouncer.call(new Runnable() {
                    @Override
                    public void run() {
                        DBManager.async(new DBManager.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                if (realm != null) {
                                    new EEventDAO().getNearPageDate(realm, EResource.convertToPageDate(System.currentTimeMillis()), true, new BaseServerDAO.WebTransaction() {
                                        @Override
                                        public void onComplete(EResponse response) {
                                            if (response.code != HttpURLConnection.HTTP_SEE_OTHER)
                                            {
                                                updateListView.run();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            } else {
                updateListView.run();
            }

        } else {
            // Any other action, including the framework's widget update broadcasts, only reloads
            // the list.
            updateListView.run();
        }
    }

    /**
     * Sets list position 0 and applies it with partiallyUpdateAppWidget, so only that change is
     * merged into each instance's existing views, after delay on the main queue.
     */
    public static void scrollToToday(final Context context, long delay) {
        ThreadQueue.main().asyncAfter(new Runnable() {
            @Override
            public void run() {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_journal);
                rv.setScrollPosition(R.id.items, 0);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, JournalWidgetProvider.class));
                for (int widgetId : appWidgetIds) {
                    appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
                }
            }
        }, delay);
    }

    @Override
    public void onCreate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // EXTRA_TASK_STATUS is added so that the REFRESH_ACTION branch fetches from the server
        // instead of only reloading.
        Intent refreshIntent = getReceiverIntent(context, appWidgetId, REFRESH_ACTION).putExtra(EXTRA_TASK_STATUS, true);
        Intent scrollTop = getReceiverIntent(context, appWidgetId, SCROLL_TO_TODAY_ACTION);
        Intent newEventIntent = InputBoxActivity.getIntentForWidget(context);
        // Arguments go by position: scrollTop fills the fixedWidget parameter and ends up on the
        // right button, while refreshIntent fills scrollTop and ends up on both sync icons. A
        // listType of 0 selects the full layout.
        createWidget(context, "edo#page", JournalWidgetProvider.class, appWidgetManager, appWidgetId, getBackgroundColor(), 0, scrollTop, refreshIntent, newEventIntent);
    }

    /**
     * Builds the complete RemoteViews for one instance and pushes it with updateAppWidget,
     * replacing its earlier views. kind and listType also reach the list service as the extras
     * kind and theme.
     */
    public static void createWidget(Context context, String kind, Class<?> widgetProvider, AppWidgetManager appWidgetManager, int appWidgetId, int backgroundColor, int listType, Intent fixedWidget, Intent scrollTop, Intent newEntryIntent) {
        Intent serviceIntent = new Intent(context, ListViewRemoteService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.putExtra("kind", kind);
        serviceIntent.putExtra("theme", listType);
        // Intents are compared without their extras, so the intent's own URI form is set as its
        // data to make the service intent differ by widget id and kind; without it, instances
        // could share one list factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_journal);
        rv.setRemoteAdapter(appWidgetId, R.id.items, serviceIntent);
        rv.setInt(R.id.widget_container, "setBackgroundColor", backgroundColor);
        rv.setInt(R.id.items, "setBackgroundColor", backgroundColor);
        // A listType of 1 is the minimal style: toolbar and footer are hidden, and only page
        // widgets show the small footer. Any other value shows the themed footer and, for page
        // widgets, the toolbar.
        if(1==listType) {
        rv.setViewVisibility(R.id.ll_toolbar, View.GONE);
        rv.setViewVisibility(R.id.ll_footer, View.GONE);
        rv.setViewVisibility(R.id.ll_minimal_footer, "edo#page".equals(kind)?View.VISIBLE:View.GONE);
        } else {
            rv.setViewVisibility(R.id.ll_toolbar, "edo#page".equals(kind)?View.VISIBLE:View.GONE);
            rv.setInt(R.id.ll_toolbar, "setBackgroundColor", ETheme.backgroundColor);
            rv.setInt(R.id.ll_footer, "setBackgroundColor", ETheme.backgroundColor);
            rv.setInt(R.id.tv_chat, "setBackgroundResource", ETheme.textInputRoundBackgroundResource);
            rv.setTextColor(R.id.tv_chat, ETheme.placeholderColor);
            rv.setViewVisibility(R.id.ll_footer, View.VISIBLE);
            rv.setViewVisibility(R.id.ll_minimal_footer, View.GONE);
        }

        final Intent onClick = MainActivity.getIntent(context, null);
        // The template carries only LIST_ITEM_ACTION; the fill-in extras of each row decide what
        // processOnReceive does.
        final Intent intent = new Intent(context, widgetProvider);
        intent.setAction(LIST_ITEM_ACTION);
        // The request codes 100, 10, 1, 2 and 3 keep these pending intents apart;
        // FLAG_UPDATE_CURRENT makes a later call with the same code and intent replace the extras.
        final PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.items, clickPendingIntent);

        rv.setOnClickPendingIntent(R.id.ll_title, PendingIntent.getActivity(context, 10, onClick, PendingIntent.FLAG_UPDATE_CURRENT));
        // The day number is fixed when the widget is built and changes only on the next rebuild.
        rv.setTextViewText(R.id.tv_day, new MSDate().getDayOfMonthWithZero());
        rv.setOnClickPendingIntent(R.id.fl_rightButton, PendingIntent.getBroadcast(context, 1, fixedWidget, PendingIntent.FLAG_UPDATE_CURRENT));

        PendingIntent pendingScrollTop = PendingIntent.getBroadcast(context, 2, scrollTop, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.iv_sync, pendingScrollTop);
        rv.setOnClickPendingIntent(R.id.iv_sync_2, pendingScrollTop);
        // Both the text box and the add button open newEntryIntent as an activity.
        PendingIntent pendingFilterMenu = PendingIntent.getActivity(context, 3, newEntryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.tv_chat, pendingFilterMenu);
        rv.setOnClickPendingIntent(R.id.bt_add, pendingFilterMenu);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

}
