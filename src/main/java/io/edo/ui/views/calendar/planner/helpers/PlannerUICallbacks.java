/*
 * Tells the host about changes to the visible month or week and to the go-to-today control's
 * visibility.
 */
package io.edo.ui.views.calendar.planner.helpers;

public interface PlannerUICallbacks {

    void currentMonthChanged(long monthTS);

    void toggleGoToTodayVisibility(boolean show);

    void currentWeekChanged(int currentWeek);
}
