package io.edo.ui.views.calendar.planner.helpers;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Interface responsible to communicate communications to a calendar class
 */
public interface PlannerWeeklyCalendar {
    /**
     * Receives the events fetched for one requested week.
     */
    void updateWeeklyCalendar(@NonNull final List<PlannerEvent> eventList);
}
