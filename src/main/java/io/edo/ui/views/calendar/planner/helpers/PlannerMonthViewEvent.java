/*
 * Extends PlannerEvent with month-grid layout data: a start day index, a count of days and a
 * separately kept originalStartDayIndex. Each has its own setter, so changing one leaves the
 * others as they are.
 */
package io.edo.ui.views.calendar.planner.helpers;

import androidx.annotation.NonNull;

public class PlannerMonthViewEvent extends PlannerEvent {
    private int startDayIndex;
    private int daysCnt;
    private int originalStartDayIndex;

    public void setStartDayIndex(int startDayIndex) {
        this.startDayIndex = startDayIndex;
    }

    public int getStartDayIndex() {
        return this.startDayIndex;
    }

    public void setDaysCnt(int daysCnt) {
        this.daysCnt = daysCnt;
    }

    public int getDaysCnt() {
        return this.daysCnt;
    }

    public void setOriginalStartDayIndex(int originalStartDayIndex) {
        this.originalStartDayIndex = originalStartDayIndex;
    }

    public int getOriginalStartDayIndex() {
        return this.originalStartDayIndex;
    }

    public PlannerMonthViewEvent(final String id,
                                 @NonNull String title,
                                 long startTimestamp,
                                 long endTimestamp,
                                 int color,
                                 int startDayIndex,
                                 int daysCnt,
                                 int originalStartDayIndex,
                                 boolean isAllDay,
                                 boolean isFake
                                 ) {
        // The long end timestamp is boxed to a non-null Long, so the superclass never falls back
        // to using the start as the end.
        super(
                id,
                startTimestamp,
                endTimestamp,
                isAllDay,
                title,
                color,
                isFake
        );
        this.startDayIndex = startDayIndex;
        this.daysCnt = daysCnt;
        this.originalStartDayIndex = originalStartDayIndex;
    }

    /**
     * Rebuilds the event from the inherited getters and the three index fields. The copy keeps the
     * id and so equals the original, while later index changes on the copy leave the original
     * untouched.
     */
    public PlannerMonthViewEvent copyMonthViewEvent() {
        PlannerMonthViewEvent event = new PlannerMonthViewEvent(
                this.getId(),
                this.getTitle(),
                this.getStartDateInSeconds(),
                this.getEndDateInSeconds(),
                this.getColor(),
                this.startDayIndex,
                this.daysCnt,
                this.originalStartDayIndex,
                this.isAllDay(),
                this.isFake()
        );
        return event;
    }
}
