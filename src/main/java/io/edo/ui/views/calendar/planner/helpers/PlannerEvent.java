/*
 * Represents a planner event whose start and end are stored as seconds since the epoch, with
 * conversions to milliseconds and Calendar. The range checks multiply the stored seconds by 1000
 * and compare them with millisecond arguments. The day-based variants first snap the argument to
 * the start or end of its day in the default time zone. Identity rests on the id alone, so two
 * events with equal ids are equal whatever their times, title or color.
 */
package io.edo.ui.views.calendar.planner.helpers;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.edo.utils.MSDate;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Random;

public class PlannerEvent implements Serializable {
    private int color;
    private @Nullable String id;
    /**
     * Both start and end are in seconds. A value of zero makes startsBeforeMillis or
     * endsAfterMillis return false.
     */
    private long startTS;
    private long endTS;
    boolean isAllDay;
    private @NonNull String title;
    private boolean isFake = false;

    /**
     * A null endTS gives the event zero length, ending when it starts.
     */
    public PlannerEvent(@Nullable String id, long startTS, @Nullable Long endTS, boolean isAllDay, @NonNull String title, @ColorInt int color, boolean fake) {
        this.id = id;
        this.startTS = startTS;
        if (endTS != null) {
            this.endTS = endTS.longValue();
        } else {
            this.endTS = this.startTS;
        }
        this.isAllDay = isAllDay;
        this.title = title;
        this.color = color;
        this.isFake = fake;
    }

    /**
     * Uses a random long, as a string, for the id, so events built this way differ by id unless
     * the random values collide.
     */
    public PlannerEvent(long startTS, @Nullable Long endTS, boolean isAllDay, @NonNull String title, @ColorInt int color, boolean isFake) {
        this("" + (new Random()).nextLong(), startTS, endTS, isAllDay, title, color, isFake);
    }

    /**
     * The copy keeps the same id, so it equals the original.
     */
    public PlannerEvent copyEvent() {
        return new PlannerEvent(this.id, this.startTS, endTS, this.isAllDay, this.title, this.color, this.isFake);
    }

    /**
     * Compares whole seconds with the current time in seconds; an event ending in the current
     * second is not past.
     */
    public final boolean isPastEvent() {
        return this.endTS < System.currentTimeMillis() / (long)1000;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    @NonNull
    public final String getId() {
        return this.id;
    }

    public final void setId(@NonNull String id) {
        this.id = id;
    }

    public final long getStartDateInSeconds() {
        return this.startTS;
    }

    public final Calendar getStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.startTS * (long)1000);
        return calendar;
    }

    /**
     * Takes milliseconds and truncates them to whole seconds, so 1500 ms is stored as 1.
     */
    public final void setStartDateInMillis(long startTsInMillis) {
        this.startTS = startTsInMillis / (long)1000;
    }

    public final long getEndDateInSeconds() {
        return this.endTS;
    }

    public final Calendar getEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.endTS * (long)1000);
        return calendar;
    }

    public final void setEndDateInMillis(long endTsInMillis) {
        this.endTS = endTsInMillis / (long)1000;
    }

    /**
     * Snaps time to 00:00:00.000 of its day. An event starting at 23:00 the day before returns
     * true; one starting at that midnight does not.
     */
    public boolean startsBeforeDayInMillis(long time) {
        Calendar time_from =  Calendar.getInstance();
        time_from.setTimeInMillis(time);
        time_from.set(Calendar.HOUR_OF_DAY, 0);
        time_from.set(Calendar.MINUTE, 0);
        time_from.set(Calendar.SECOND, 0);
        time_from.set(Calendar.MILLISECOND, 0);
        return this.startsBeforeMillis(time_from.getTimeInMillis());
    }

    public boolean startsBeforeMillis(long time) {
        return this.startTS != 0L && this.startTS * (long)1000 < time;
    }

    /**
     * Snaps time to 23:59:59.000 of its day. An event ending exactly at 23:59:59 returns false;
     * one ending at the next midnight returns true.
     */
    public boolean endsAfterDayInMillis(long time) {
        Calendar timeTo = Calendar.getInstance();
        timeTo.setTimeInMillis(time);
        timeTo.set(Calendar.HOUR_OF_DAY, 23);
        timeTo.set(Calendar.MINUTE, 59);
        timeTo.set(Calendar.SECOND, 59);
        timeTo.set(Calendar.MILLISECOND, 0);
        return this.endsAfterMillis(timeTo.getTimeInMillis());
    }

    public boolean endsAfterMillis(long time) {
        return this.endTS != 0L && this.endTS * 1000 > time;
    }

    /**
     * An overlap test in milliseconds with strict bounds. An event from 10:00 to 11:00 does not
     * appear in a range from 11:00 to 12:00. Unlike the methods above, it gives zero timestamps no
     * special treatment.
     */
    public boolean appearsIn(long startTimeRange, long endTimeRange) {
        long startTime = this.getStartDateInSeconds() * 1000;
        long endTime = this.getEndDateInSeconds() * 1000;
        return startTime < endTimeRange && startTimeRange < endTime;
    }

    @NonNull
    public final String getTitle() {
        // Falls back to an empty string if title is null.
        return this.title == null ? "" : this.title;
    }

    public final void setTitle(@NonNull String title) {
        this.title = title;
    }

    public boolean isFake() {
        return this.isFake;
    }

    public void setFake(boolean isFake) {
        this.isFake = isFake;
    }

    public void setAllDay(boolean allDay) {
        this.isAllDay = allDay;
    }

    public boolean isAllDay() {
        return this.isAllDay;
    }

    public boolean isToday() {
        return MSDate.isToday(this.getStartDateInSeconds() * 1000);
    }

    /**
     * Requires the exact same class, so a PlannerMonthViewEvent never equals a plain PlannerEvent
     * with the same id.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            PlannerEvent event = (PlannerEvent)o;
            return this.id == null ? event.id == null : this.id.equals(event.id);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.id == null ? 0 : this.id.hashCode();
    }
}
