package io.edo.ui.views.calendar.planner.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Builds the 42 days (six weeks) of a month grid around a target date and hands them, with the
 * month's name, to a PlannerMonthlyCalendar. The grid starts on the first day of the week that
 * holds the 1st of the month. Events come from the PlannerEventsHelper, which may answer on any
 * thread; the callback is then called on that thread.
 */
public class PlannerMonthlyImpl {

    private static final int DAYS_CNT = 42;

    @NonNull
    private final Context mContext;
    @NonNull
    private final PlannerMonthlyCalendar mCallback;
    private final PlannerEventsHelper mEventsHelper;

    private DateTime mTargetDate;
    private boolean mSundayFirst;
    @NonNull
    private List<PlannerEvent> mEvents = new ArrayList<>();

    public PlannerMonthlyImpl(@NonNull Context context, @NonNull PlannerMonthlyCalendar callback, PlannerEventsHelper eventsHelper) {
        mContext = context;
        mCallback = callback;
        mEventsHelper = eventsHelper;
        mSundayFirst = new PlannerConfig(context).isSundayFirst();
        mTargetDate = DateTime.now().withDayOfMonth(1).withTimeAtStartOfDay();
    }

    /**
     * Any day of the month to show.
     */
    public synchronized void setMTargetDate(@NonNull DateTime targetDate) {
        mTargetDate = targetDate;
    }

    /**
     * By default the user's preference decides.
     */
    public void setSundayFirst(boolean sundayFirst) {
        mSundayFirst = sundayFirst;
    }

    /**
     * Shows the month of targetDate: its events are asked for the whole grid, and the days are
     * handed over with them once they arrive. Without an events helper the days come at once,
     * without events.
     */
    public synchronized void updateMonthlyCalendar(@NonNull DateTime targetDate) {
        mTargetDate = targetDate;
        if (mEventsHelper == null) {
            getDays(false);
            return;
        }

        final DateTime requested = mTargetDate;
        DateTime firstDay = getFirstGridDay();
        long from = firstDay.getMillis();
        long to = firstDay.plusDays(DAYS_CNT).getMillis();
        mEventsHelper.getEvents(from, to, new PlannerEventsHelper.OnEventsResultsListener() {
            @Override
            public void onEvents(List<PlannerEvent> events) {
                synchronized (PlannerMonthlyImpl.this) {
                    // A later request for another month replaces this one.
                    if (!requested.equals(mTargetDate)) {
                        return;
                    }
                    mEvents = events != null ? new ArrayList<>(events) : new ArrayList<PlannerEvent>();
                    getDays(true);
                }
            }
        });
    }

    /**
     * Builds the days of the target month and hands them to the callback; with withEvents each
     * day holds the events last received that touch it, and the callback is told the view should
     * refresh.
     */
    public synchronized void getDays(boolean withEvents) {
        List<PlannerDayMonthly> days = new ArrayList<>(DAYS_CNT);
        DateTime firstDay = getFirstGridDay();
        int month = mTargetDate.getMonthOfYear();
        String todayCode = PlannerFormatter.INSTANCE.getTodayCode();

        for (int i = 0; i < DAYS_CNT; i++) {
            DateTime day = firstDay.plusDays(i);
            String code = PlannerFormatter.INSTANCE.getDayCodeFromDateTime(day);
            ArrayList<PlannerEvent> dayEvents = withEvents
                    ? getEventsOfDay(day.getMillis(), day.plusDays(1).getMillis())
                    : new ArrayList<PlannerEvent>();

            days.add(new PlannerDayMonthly(day.getDayOfMonth(), day.getMonthOfYear() == month, code.equals(todayCode),
                    code, day.getWeekOfWeekyear(), dayEvents, i));
        }

        mCallback.updateMonthlyCalendar(mContext, getMonthName(), days, withEvents, mTargetDate);
    }

    /**
     * The month name, with the year when it is not the current one: "March", "March 2031".
     */
    private String getMonthName() {
        String name = Strings.capitalizingFirstLetter(mTargetDate.toString(PlannerFormatter.MONTH_PATTERN));
        if (mTargetDate.getYear() != DateTime.now().getYear()) {
            name += " " + mTargetDate.getYear();
        }
        return name;
    }

    private DateTime getFirstGridDay() {
        DateTime firstOfMonth = mTargetDate.withDayOfMonth(1).withTimeAtStartOfDay();
        // Joda counts Monday as 1 and Sunday as 7.
        int offset = mSundayFirst ? firstOfMonth.getDayOfWeek() % 7 : firstOfMonth.getDayOfWeek() - 1;
        return firstOfMonth.minusDays(offset);
    }

    private ArrayList<PlannerEvent> getEventsOfDay(long dayStart, long dayEnd) {
        ArrayList<PlannerEvent> dayEvents = new ArrayList<>();
        for (PlannerEvent event : mEvents) {
            if (event != null && event.appearsIn(dayStart, dayEnd)) {
                dayEvents.add(event);
            }
        }
        return dayEvents;
    }
}
