/*
 * Builds event resources and supplies the date fixes and orderings used for them. create stamps a
 * new event with creation and modification times and the device timezone. fixDates turns an
 * all-day event's local dates into start-of-day bounds with an exclusive end, and getEndDateForUI
 * steps back from that end for display. The compare methods order mixed lists of events and tasks,
 * or calendars by account and then name.
 */
package io.edo.db;

import java.util.Calendar;

import io.edo.utils.MSDate;
import io.edo.utils.Strings;

public class EEvents {

    public static final String DEFAULT_EVENT_COLOR_HEX = "#c9daf8";

    public static EResource create(String name, Long startDate, Long endDate, boolean allDay, String recurrence, String colorHex) {
        EResource entity = new EResource();
        entity.setKind("edo#event");
        entity.setName(name);
        entity.setStartDate(startDate);
        entity.setEndDate(endDate);
        entity.setAllDay(allDay);
        entity.setHexColor(colorHex);
        entity.setRecurrence(recurrence);
        // cDate and mDate come from two separate clock reads, so they can differ by a millisecond.
        entity.setcDate(System.currentTimeMillis());
        entity.setmDate(System.currentTimeMillis());
        entity.setTimezone(MSDate.getDeviceTimezoneId());
        return entity;
    }

    public static EResource fixDates(EResource entity) {
        // Runs only for all-day events with both local dates set; any other entity is returned
        // unchanged.
        if (entity.isAllDay() && entity.getLocalStartDate() != null && entity.getLocalEndDate() != null) {
            long localStartDate = entity.getLocalStartDate();
            long localEndDate = entity.getLocalEndDate();
            // The end moves one day forward before being cut to start of day, so an event on local
            // day D is stored as start of D to start of D+1, with the end excluded.
            long endDate = new MSDate(localEndDate).add(Calendar.DAY_OF_YEAR, 1).toMillis();
            entity.setStartDate(new MSDate(localStartDate).getStartOfDay().toMillis());
            entity.setEndDate(new MSDate(endDate).getStartOfDay().toMillis());
        }
        return entity;
    }

    public static Long getEndDateForUI(EResource entity) {
        if (entity.isAllDay() && entity.getLocalEndDate() != null) {
            // Undoes the exclusive end for display: an all-day end at midnight of D+1 shows as
            // 23:59 on D. Other events return the local end as is, which may be null.
            return new MSDate(entity.getLocalEndDate()).add(Calendar.MINUTE, -1).toMillis();
        }
        return entity.getLocalEndDate();
    }

    public static int compareWithTasks(EResource entity, EResource entity2) {
        boolean isTask1 = entity.isTask();
        boolean isTask2 = entity2.isTask();
        if (isTask1 && isTask2) {
            return ETasks.compareFull(entity, entity2);
        }
        // Boolean.compare(true, false) is 1, so non-task entries sort before tasks. Two tasks go
        // to ETasks.compareFull and two non-tasks go to compare.
        int compare = Boolean.compare(isTask1, isTask2);
        if (compare != 0) {
            return compare;
        }
        return compare(entity, entity2);
    }

    public static int compare(EResource entity, EResource entity2) {
        int compare = Boolean.compare(entity.isAllDay(), entity2.isAllDay());
        if (compare != 0) {
            // Negated so all-day entries come first. Ties are ordered by ascending local start
            // date, which both entries must have, because it is unboxed into a long.
            return -compare;
        }
        long date1 = entity.getLocalStartDate();
        long date2 = entity2.getLocalStartDate();
        return date1 < date2 ? -1 : (date1 == date2 ? 0 : 1);
    }

    public static int compareCalendars(EResource entity1, EResource entity2) {
        // Account name decides first, and the calendar name only breaks ties.
        int compare = Strings.compare(entity1.getAccountName(), entity2.getAccountName());
        if (compare != 0) {
            return compare;
        }
        return Strings.compare(entity1.getName(), entity2.getName());
    }

}
