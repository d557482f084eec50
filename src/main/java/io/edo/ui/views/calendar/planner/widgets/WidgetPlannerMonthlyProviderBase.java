package io.edo.ui.views.calendar.planner.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import io.edo.edomobile.R;
import io.edo.ui.views.calendar.planner.helpers.PlannerDayMonthly;
import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;
import io.edo.ui.views.calendar.planner.helpers.PlannerMonthlyCalendar;
import io.edo.ui.views.calendar.planner.helpers.PlannerMonthlyImpl;
import io.edo.utils.Colors;
import io.edo.utils.RemoteViewsUtils;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Base of the monthly calendar widgets: every placed widget shows the current month as a grid of
 * six weeks, each day with its number and the titles of its events, built from the
 * widget_planner_monthly layout. Its cells and labels are found by name: day_0 to day_41 (from the
 * top left), label_0 to label_6 (weekday names) and week_num_0 to week_num_5 inside week_num (week
 * numbers). A tap on a day opens that day, on the month name opens the app, on the sync button
 * sends the sync intent and on the add button asks for a new event.
 */
public abstract class WidgetPlannerMonthlyProviderBase extends AppWidgetProvider {

    /**
     * Sent to the widget's own class by the add button.
     */
    public static final String ACTION_NEW_EVENT = "io.edo.ui.views.calendar.planner.widgets.WidgetPlannerMonthlyProviderBase.ACTION_NEW_EVENT";

    private static final int DAYS_CNT = 42;
    private static final int WEEKS_CNT = 6;
    /**
     * Events shown in a day cell; more would not fit a home-screen cell.
     */
    private static final int MAX_EVENTS_PER_DAY = 3;
    private static final float DAY_NUMBER_TEXT_SIZE = 13f;
    private static final float EVENT_TEXT_SIZE = 9f;

    public abstract PlannerEventsHelper getPlannerEventsHelper();

    /**
     * The widget's provider class, which receives its broadcasts.
     */
    public abstract Class<?> getWidgetClass();

    /**
     * Opened by a tap on the month name; stringCode is the day code of the month's first day.
     */
    public abstract Intent getOpenAppIntent(Context context, RemoteViews remoteViews, int appWidgetId, String stringCode);

    /**
     * Opened by a tap on a day; stringCode is that day's code.
     */
    public abstract Intent getOpenDayIntent(Context context, RemoteViews remoteViews, int appWidgetId, String stringCode);

    /**
     * Broadcast by a tap on the sync button.
     */
    public abstract Intent getSyncIntent(Context context, RemoteViews remoteViews, int appWidgetId);

    public abstract void startAddNewEventActivity(Context context);

    @ColorInt
    public abstract int getWidgetBgColor();

    public abstract boolean isSundayFirst();

    public abstract boolean dimPastEvents();

    @ColorInt
    public abstract int getTextColor();

    public abstract boolean showWeekNumbers();

    public ComponentName getComponentName(Context context) {
        return new ComponentName(context, getWidgetClass());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent != null && ACTION_NEW_EVENT.equals(intent.getAction())) {
            startAddNewEventActivity(context);
        }
    }

    /**
     * The ids of an update broadcast are not used: every placed widget of this class is redrawn.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        notifyDataSetChanged(context);
    }

    /**
     * Redraws every placed widget with the current month: first its days without events, then
     * again once the events helper has answered.
     */
    public void notifyDataSetChanged(Context context) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(appContext));
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        PlannerMonthlyImpl monthlyCalendar = new PlannerMonthlyImpl(appContext, new PlannerMonthlyCalendar() {
            @Override
            public void updateMonthlyCalendar(@NonNull Context context, @NonNull String month, @NonNull List<PlannerDayMonthly> days,
                                              boolean checkForEvents, @NonNull DateTime jodaTime) {
                for (int appWidgetId : appWidgetIds) {
                    RemoteViews remoteViews = buildRemoteViews(appContext, appWidgetId, month, days, jodaTime);
                    // Caught per widget so one failed update does not stop the others.
                    try {
                        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, getPlannerEventsHelper());
        monthlyCalendar.setSundayFirst(isSundayFirst());

        DateTime firstOfMonth = DateTime.now().withDayOfMonth(1).withTimeAtStartOfDay();
        monthlyCalendar.setMTargetDate(firstOfMonth);
        monthlyCalendar.getDays(false);
        monthlyCalendar.updateMonthlyCalendar(firstOfMonth);
    }

    private RemoteViews buildRemoteViews(Context context, int appWidgetId, String month, List<PlannerDayMonthly> days, DateTime monthDate) {
        String packageName = context.getPackageName();
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.widget_planner_monthly);
        int textColor = getTextColor();

        RemoteViewsUtils.setBackgroundColor(remoteViews, R.id.widget_container, getWidgetBgColor());

        // Month name, opening the app
        String monthCode = PlannerFormatter.INSTANCE.getDayCodeFromDateTime(monthDate.withDayOfMonth(1));
        remoteViews.setTextViewText(R.id.top_value, month);
        remoteViews.setTextColor(R.id.top_value, textColor);
        Intent openAppIntent = getOpenAppIntent(context, remoteViews, appWidgetId, monthCode);
        if (openAppIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.top_value, getActivityIntent(context, appWidgetId * (DAYS_CNT + 1), openAppIntent));
        }

        // Sync and add buttons
        Intent syncIntent = getSyncIntent(context, remoteViews, appWidgetId);
        if (syncIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.iv_sync, PendingIntent.getBroadcast(context, appWidgetId, syncIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | getImmutableFlag()));
        }
        Intent newEventIntent = new Intent(context, getWidgetClass());
        newEventIntent.setAction(ACTION_NEW_EVENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_plus, PendingIntent.getBroadcast(context, appWidgetId, newEventIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | getImmutableFlag()));

        // Weekday names, in the order of the grid
        for (int i = 0; i < 7 && i < days.size(); i++) {
            int labelId = findId(context, "label_" + i);
            if (labelId != 0) {
                DateTime day = PlannerFormatter.INSTANCE.getDateTimeFromCode(days.get(i).getCode());
                remoteViews.setTextViewText(labelId, PlannerFormatter.INSTANCE.getDayOfWeekNameShort(day.getDayOfWeek()));
                remoteViews.setTextColor(labelId, textColor);
            }
        }

        // Week numbers
        remoteViews.setViewVisibility(R.id.week_num, showWeekNumbers() ? View.VISIBLE : View.GONE);
        if (showWeekNumbers()) {
            for (int week = 0; week < WEEKS_CNT && week * 7 < days.size(); week++) {
                int weekId = findId(context, "week_num_" + week);
                if (weekId != 0) {
                    remoteViews.setTextViewText(weekId, String.valueOf(days.get(week * 7).getWeekOfYear()));
                    remoteViews.setTextColor(weekId, textColor);
                }
            }
        }

        // Days
        for (int i = 0; i < DAYS_CNT && i < days.size(); i++) {
            int dayId = findId(context, "day_" + i);
            if (dayId == 0) {
                continue;
            }
            PlannerDayMonthly day = days.get(i);
            remoteViews.removeAllViews(dayId);
            remoteViews.addView(dayId, getDayNumberView(packageName, day, textColor));

            List<PlannerEvent> events = day.getDayEvents();
            for (int e = 0; e < events.size() && e < MAX_EVENTS_PER_DAY; e++) {
                remoteViews.addView(dayId, getEventView(packageName, events.get(e), day.isThisMonth()));
            }

            Intent openDayIntent = getOpenDayIntent(context, remoteViews, appWidgetId, day.getCode());
            if (openDayIntent != null) {
                remoteViews.setOnClickPendingIntent(dayId, getActivityIntent(context, appWidgetId * (DAYS_CNT + 1) + i + 1, openDayIntent));
            }
        }

        return remoteViews;
    }

    private RemoteViews getDayNumberView(String packageName, PlannerDayMonthly day, @ColorInt int textColor) {
        RemoteViews numberView = new RemoteViews(packageName, R.layout.widget_day_monthly_number_view);
        numberView.setTextViewText(R.id.day_monthly_number_id, String.valueOf(day.getValue()));
        RemoteViewsUtils.setTextSize(numberView, R.id.day_monthly_number_id, DAY_NUMBER_TEXT_SIZE);

        int color = day.isToday() ? Colors.get(R.color.edo_red_2) : textColor;
        numberView.setTextColor(R.id.day_monthly_number_id, day.isThisMonth() ? color : Colors.adjustAlpha(color, 0.5f));
        return numberView;
    }

    private RemoteViews getEventView(String packageName, PlannerEvent event, boolean isThisMonth) {
        RemoteViews eventView = new RemoteViews(packageName, R.layout.widget_day_monthly_number_view);
        eventView.setTextViewText(R.id.day_monthly_number_id, event.getTitle());
        RemoteViewsUtils.setTextSize(eventView, R.id.day_monthly_number_id, EVENT_TEXT_SIZE);

        float alpha = isThisMonth ? 1f : 0.5f;
        if (dimPastEvents() && event.isPastEvent()) {
            alpha *= 0.5f;
        }
        int backgroundColor = Colors.adjustAlpha(event.getColor(), alpha);
        RemoteViewsUtils.setBackgroundColor(eventView, R.id.day_monthly_number_id, backgroundColor);
        eventView.setTextColor(R.id.day_monthly_number_id,
                Colors.adjustAlpha(Colors.getVisibleColor(event.getColor(), Colors.tintColorPrimary, Colors.tintColorSecondary), alpha));
        return eventView;
    }

    /**
     * Request codes differ per widget and cell, so each cell keeps its own intent.
     */
    private PendingIntent getActivityIntent(Context context, int requestCode, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | getImmutableFlag());
    }

    private static int findId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static int getImmutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
