/*
 * Callbacks for taps on a day, an hour slot or an event in the planner; each passes the tapped
 * view.
 */
package io.edo.ui.views.calendar.planner.helpers;

import android.view.View;

public interface PlannerClickListener {
    void onDayClick(View view, long timestamp);

    void onEventClick(View view, PlannerEvent event);

    void onHourClick(View view, long timestamp);
}
