/*
 * Converts between epoch seconds, Joda DateTime values and day codes, and builds month, weekday
 * and hour labels for the planner. Timestamps arrive in seconds and become DateTimes in the
 * device's default zone, and day codes follow DAYCODE_PATTERN. Hour format and week start come
 * from a PlannerConfig built on each call from the given Context. A shared INSTANCE is exposed,
 * and the class holds no fields of its own.
 */
package io.edo.ui.views.calendar.planner.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import io.edo.utils.Lists;
import io.edo.utils.Strings;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PlannerFormatter {

    public static final String DAYCODE_PATTERN = "YYYYMMdd";
    public static final String MONTH_PATTERN = "MMMM";
    public static final String DAY_OF_WEEK_NAME = "EEE";
    public  static final String YEAR_PATTERN = "YYYY";


    private static final String PATTERN_HOURS_24 = "HH";
    private static final String PATTERN_HOURS_12 = "h a";

    public static final PlannerFormatter INSTANCE = new PlannerFormatter();


    /**
     * Gives the current time truncated to whole seconds, the unit this class's timestamp methods
     * take.
     */
    public static final long getNowSeconds() {
        return (System.currentTimeMillis() / (long)1000);
    }

    @NonNull
    public final String getTodayCode() {
        return this.getDayCodeFromTS(getNowSeconds());
    }

    public static final long seconds(@NonNull DateTime time) {
        return time.getMillis() / 1000L;
    }

    /**
     * Returns the first six characters of an eight-character code; any other length gives an empty
     * string.
     */
    public String getMonthCodeFromDayCode(@NonNull String dayCode) {
        return dayCode.length() == 8 ? dayCode.substring(0, 6)  : "";
    }

    public final String getHours(@NonNull Context context,@NonNull DateTime dateTime) {
            return dateTime.toString(this.getHourPattern(context));
    }

    /**
     * Parses in the default zone, giving midnight at the start of that day. Malformed input makes
     * Joda throw IllegalArgumentException.
     */
    public final DateTime getDateTimeFromCode(@NonNull String  str) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern(DAYCODE_PATTERN).withZone(DateTimeZone.getDefault());
        return dtf.parseDateTime(str);
    }

    public final String getDayCodeFromDateTime(@NonNull DateTime dt) {
        return dt.toString(DAYCODE_PATTERN);
    }

    @NonNull
    public final DateTime getDateTimeFromTS(long ts) {
        DateTime dateTime = new DateTime(ts * (long)1000, DateTimeZone.getDefault());
        return dateTime;
    }

    /**
     * Year 2000 and day 1 are fixed anchors; only the month affects the name. Joda throws if month
     * is outside 1 to 12.
     */
    public final String getMonthName(int month) {
        DateTime date = new DateTime().withDate(2000, month, 1).withTime(0, 0, 0, 0);
        return date.toString(MONTH_PATTERN);
    }

    /**
     * dayOfWeek follows Joda numbering, 1 for Monday through 7 for Sunday; the fixed date only
     * anchors a week.
     */
    public final String getDayOfWeekNameShort(int dayOfWeek) {
        DateTime date = new DateTime().withDate(2000, 1, 1).withDayOfWeek(dayOfWeek).withTime(0, 0, 0, 0);
        return Strings.capitalizingFirstLetter(date.toString(DAY_OF_WEEK_NAME));
    }

    @NonNull
    public final String getHourPattern(@NonNull Context context) {
        return (new PlannerConfig(context)).use24HourFormat() ? PATTERN_HOURS_24 : PATTERN_HOURS_12;
    }


    @NonNull
    public final String getDayCodeFromTS(long ts) {
        String code = this.getDateTimeFromTS(ts).toString(DAYCODE_PATTERN);
        // Returns "0" instead of an empty code.
        return code.length() > 0 ? code : "0";
    }

    /**
     * Builds the short names from Monday to Sunday. When the user prefers Sunday first, it calls
     * Lists.moveLastItemToFront on the list.
     */
    public ArrayList<String> getWeekDayLetters(Context context) {
        ArrayList<String> days = new ArrayList<String>();
        days.add(this.getDayOfWeekNameShort(1));
        days.add(this.getDayOfWeekNameShort(2));
        days.add(this.getDayOfWeekNameShort(3));
        days.add(this.getDayOfWeekNameShort(4));
        days.add(this.getDayOfWeekNameShort(5));
        days.add(this.getDayOfWeekNameShort(6));
        days.add(this.getDayOfWeekNameShort(7));

        PlannerConfig config = new PlannerConfig(context);
        if (config.isSundayFirst()) {
            Lists.moveLastItemToFront(days);
        }
        return days;
    }
}
