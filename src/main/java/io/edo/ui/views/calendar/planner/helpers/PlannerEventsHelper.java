/*
 * Delivers the events between startTS and endTS to a listener instead of returning them.
 * DaysLoadedListener receives events grouped under a Long key per day.
 */
package io.edo.ui.views.calendar.planner.helpers;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;

public interface PlannerEventsHelper {

    void getEvents(
            long startTS,
            long endTS,
            @NonNull PlannerEventsHelper.OnEventsResultsListener internalEvents
    );

    interface DaysLoadedListener {
        void onEvents(HashMap<Long, List<PlannerEvent>> eventsByDay);
    }

    public interface OnEventsResultsListener {
       void onEvents(List<PlannerEvent> plannerEventList);
    }
}
