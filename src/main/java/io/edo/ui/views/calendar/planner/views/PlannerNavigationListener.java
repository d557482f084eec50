package io.edo.ui.views.calendar.planner.views;

/**
 * Moves a paged planner one page back or forward, such as to the previous or next month.
 */
public interface PlannerNavigationListener {

    void goLeft();

    void goRight();
}
