/*
 * Fetches one week of planner events through a PlannerEventsHelper and hands each result to a
 * PlannerWeeklyCalendar. The week start is given in seconds and converted to a millisecond range
 * for the helper. When results arrive, the list is stored and then pushed to the callback.
 */
package io.edo.ui.views.calendar.planner.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible to process the receiving of data from the resquest of events to push to the {@link PlannerWeeklyCalendar}
 *
 */
public class PlannerWeeklyCalendarImpl {

    @NonNull
    private final PlannerWeeklyCalendar callback;
    @NonNull
    private final Context context;
    /**
     * Holds the latest result list; it is empty until the first fetch completes or `setEvents` is
     * called.
     */
    @NonNull
    private List<PlannerEvent> mEvents;

    PlannerEventsHelper eventsHelper;

    public PlannerWeeklyCalendarImpl(@NonNull Context context, @NonNull PlannerWeeklyCalendar callback, PlannerEventsHelper eventsHelper) {
        this.callback = callback;
        this.context = context;

        mEvents = new ArrayList<>();
        this.eventsHelper = eventsHelper;
    }


    public void setEvents(@NonNull List<PlannerEvent> events) {
        mEvents = events;
    }

    /**
     * Requests the events of one week starting at weekFirstDate (in seconds)
     */
    public final void updateWeeklyCalendar(final long weekFirstDate) {

        // Without a helper, no request is made and the callback is never invoked.
        if (eventsHelper == null) {
            return;
        }

        // Converts seconds to milliseconds and adds 604800 s, which is seven days. For example, a
        // start of 1000 s requests 1,000,000 to 605,800,000 ms.
        eventsHelper.getEvents(weekFirstDate * 1000, (weekFirstDate + 604800) * 1000, new PlannerEventsHelper.OnEventsResultsListener() {
            @Override
            public void onEvents(List<PlannerEvent> results) {
                // The list is stored before the callback runs, so state read during the callback
                // already holds these results.
                setEvents(results);
                getCallback().updateWeeklyCalendar(results);
            }
        });

    }

    @NonNull
    public final PlannerWeeklyCalendar getCallback() {
        return callback;
    }

    @NonNull
    public final Context getContext() {
        return context;
    }

}
