/*
 * Common base for planner host fragments: subclasses implement refreshing events, jumping to today
 * and giving a non-null day code for a new event, while the events helper, day-click listener and
 * UI callbacks arrive through setters and sit in public fields that subclasses read directly.
 */
package io.edo.ui.views.calendar.planner.fragments;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.edo.ui.views.calendar.planner.helpers.PlannerClickListener;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.helpers.PlannerUICallbacks;

abstract public class PlannerFragmentHolderBase extends Fragment {

    public PlannerEventsHelper plannerEventsHelper;
    public PlannerClickListener dayClickListener;
    public PlannerUICallbacks plannerUICallbacks;

    abstract public void refreshEvents();
    abstract public void goToToday();
    @NonNull
    abstract public String getNewEventDayCode();

    public void setEventsHelper(PlannerEventsHelper mEventsHelper) {
        this.plannerEventsHelper = mEventsHelper;
    }

    public void setDayClickListener(PlannerClickListener plannerClickListener) {
        this.dayClickListener = plannerClickListener;
    }

    public void setPlannerUICallbacks(PlannerUICallbacks plannerUICallbacks) {
        this.plannerUICallbacks = plannerUICallbacks;
    }
}
