/*
 * Receiver for a month grid: the implementer gets the day cells for the month named by dayCode and
 * jodaTime, plus a flag about checking events.
 */
package io.edo.ui.views.calendar.planner.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import org.joda.time.DateTime;

public interface PlannerMonthlyCalendar {
    void updateMonthlyCalendar(
            @NonNull Context context,
            @NonNull String dayCode,
            @NonNull List<PlannerDayMonthly> days,
            boolean checkForEvents,
            @NonNull DateTime jodaTime
    );
}
