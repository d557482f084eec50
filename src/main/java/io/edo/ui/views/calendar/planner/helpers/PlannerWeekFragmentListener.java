/*
 * Gives week pages a way to read and set the vertical scroll and to update the hour labels' top
 * margin.
 */
package io.edo.ui.views.calendar.planner.helpers;

public interface PlannerWeekFragmentListener {

    void scrollTo(int yPos);

    int getCurrScrollY();

    void updateHoursTopMargin(int height);
}
