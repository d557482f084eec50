/*
 * Wraps a java.util.Calendar in the device's default time zone. It answers day-relative questions
 * (today, same day, weekday), derives start-of-day, week and month boundaries, and formats dates
 * with patterns taken from the user's preferences or from device settings. The millisecond
 * constructors build a fresh Calendar. add, withDay and withTime work on a copy and return a new
 * instance, while getCalendar hands out the live field. Week and day boundaries go through Joda
 * DateTime, and the nested Formats class maps device settings to pattern constants.
 */
package io.edo.utils;

import com.sydalio.android.Sydalio;

import io.edo.db.support.CurrentUser;
import io.edo.edomobile.App;
import io.edo.edomobile.R;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.ocpsoft.prettytime.PrettyTime;

public class MSDate {

    /**
     * Fixed millisecond spans held as longs, so a "day" here is always 24 hours, even across a
     * daylight-saving change.
     */
    public static final long MIN_IN_MILLIS = 60 * 1000;
    public static final long HOUR_IN_MILLIS = 60 * MIN_IN_MILLIS;
    public static final long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
    public static final long WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS;

    /**
     * Backing calendar read by every query and formatter; the Calendar constructor stores the
     * caller's object itself, so later changes made through that object show up here.
     */
    Calendar cal;

    public MSDate(long millis) {
        cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
    }

    public MSDate(Calendar calendar) {
        cal = calendar;
    }

    public MSDate() {
        this(System.currentTimeMillis());
    }

    /**
     * Subtracts the device zone's offset at that instant before wrapping; with an offset of +1
     * hour, 3,600,000 ms are taken off.
     */
    public static MSDate fromUTC(long millis) {
        millis = convertUTCDateToLocalDate(millis);
        return new MSDate(millis);
    }
    public static long convertUTCDateToLocalDate(long millis) {
        return millis - getDeviceTimezone().getOffset(millis);
    }
    /**
     * Keeps only the calendar date of millis in the device zone and returns local midnight of that
     * day. The target calendar starts as "now", so every field that matters is overwritten before
     * it is read.
     */
    public static MSDate fromDay(long millis) {
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTimeInMillis(millis);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, fromCal.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, fromCal.get(Calendar.MONTH));
        cal.set(Calendar.YEAR, fromCal.get(Calendar.YEAR));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return new MSDate(cal.getTimeInMillis());
    }

    public Calendar getCalendar() {
        return cal;
    }

    public long toMillis() {
        return cal.getTimeInMillis();
    }

    public int get(int field) {
        return cal.get(field);
    }

    /**
     * Compares year and day-of-year in the default zone, so the same date in different years does
     * not match.
     */
    public boolean isToday() {
        Calendar today = Calendar.getInstance();
        return today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)  &&
                today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }
    public static boolean isToday(long millis) {
        Calendar eventDay = Calendar.getInstance();
        eventDay.setTimeInMillis(millis);

        Calendar today = Calendar.getInstance();
        return today.get(Calendar.YEAR) == eventDay.get(Calendar.YEAR)  &&
                today.get(Calendar.DAY_OF_YEAR) == eventDay.get(Calendar.DAY_OF_YEAR);
    }

    public boolean isSameDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) == cal.get(Calendar.YEAR)  &&
                c.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Steps a calendar back one day before comparing; Calendar.add rolls into the previous year,
     * so on 1 January this matches 31 December.
     */
    public boolean isYesterday() {
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DAY_OF_YEAR, -1);
        return t.get(Calendar.YEAR) == cal.get(Calendar.YEAR)  &&
                t.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }

    public boolean isTomorrow() {
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DAY_OF_YEAR, 1);
        return t.get(Calendar.YEAR) == cal.get(Calendar.YEAR)  &&
                t.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR);
    }
    /**
     * Weekend means Saturday or Sunday, whatever the locale or the user's week-start setting.
     */
    public static boolean isWeekEnd(long date){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return isWeekEnd(c);
    }
    public static boolean isWeekEnd(Calendar c){
        int i = c.get(Calendar.DAY_OF_WEEK);
        return i == Calendar.SATURDAY || i == Calendar.SUNDAY;
    }

    public boolean isSameMonth(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) == cal.get(Calendar.YEAR)  &&
                c.get(Calendar.MONTH) == cal.get(Calendar.MONTH);
    }
    /**
     * True when both instants fall in the same year and month, read in the default zone.
     */
    public static boolean isSameMonth(long millis, long millis2) {
        Calendar eventDay = Calendar.getInstance();
        eventDay.setTimeInMillis(millis);

        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(millis2);
        return today.get(Calendar.YEAR) == eventDay.get(Calendar.YEAR)  &&
                today.get(Calendar.MONTH) == eventDay.get(Calendar.MONTH);
    }

    public boolean isThisYear() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
    }

    public boolean isMonday() {
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    public boolean isTuesday() {
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY;
    }

    public boolean isWednesday() {
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY;
    }

    public boolean isThursday() {
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY;
    }

    public boolean isFriday() {
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
    }

    public boolean isSaturday() {
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
    }

    public boolean isSunday() {
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * Follows the user's preference rather than the device locale, which isMondayFirstOnDevice
     * reads.
     */
    public boolean isFirstDayOfWeek() {
        if(CurrentUser.getPreferences().doesWeekStartsOnMonday()){
            return isMonday();
        }else{
            return isSunday();
        }
    }

    /**
     * Moves to the ISO Monday of this date's week at local midnight (of the following day's week
     * when the user starts weeks on Sunday), then back one day when the user starts weeks on
     * Sunday. A Wednesday gives the Monday before it, or the Sunday before
     * that. If the start is earlier than one week before now, as compared by
     * PlannerFormatter.seconds, one week is added.
     */
    public MSDate getFirstDayOfWeek(){
        boolean sundayFirst = CurrentUser.getPreferences().isSundayFirst();
        DateTime start = new DateTime();
        start = start.withMillis(cal.getTimeInMillis()).plusDays(sundayFirst?1:0)
                .withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay()
                .minusDays(sundayFirst?1:0);
        if(PlannerFormatter.seconds(new DateTime().minusDays(7)) > PlannerFormatter.seconds(start)) {
            start = start.plusDays(7);
        }
        return new MSDate(start.getMillis());
    }
    /**
     * Moves to day 1 in the default zone but keeps the time of day, so 15 March 14:30 becomes 1
     * March 14:30.
     */
    public MSDate getFirstDayOfMonth(){
        return new MSDate(new DateTime().withMillis(cal.getTimeInMillis()).withDayOfMonth(1).getMillis());
    }

    public MSDate getStartOfDay(){
        return new MSDate(new DateTime().withMillis(cal.getTimeInMillis()).withTimeAtStartOfDay().getMillis());
    }

    /**
     * Sets 23:59:59 with zero milliseconds, so instants inside the last second fall after this
     * bound.
     */
    public MSDate getEndOfDay(){
        return new MSDate(new DateTime().withMillis(cal.getTimeInMillis()).withTime(23,59,59,0).getMillis());
    }
    /**
     * SimpleDateFormat patterns, plus helpers that choose among them from the device's date and
     * 24-hour settings.
     */
    public static class Formats{

        public static final String MONTH_NAME = "MMMM";
        public static final String DAY_OF_WEEK_NAME = "EEEE";
        public static final String DAY_OF_MONTH = "dd";
        public static final String MONTH = "MM";
        public static final String MONTH_NAME_SHORT = "MMM";
        public static final String DAY_OF_WEEK_NAME_SHORT = "EEE";
        public static final String YEAR = "yyyy";
        public static final String TIME_24 = "HH:mm";
        public static final String TIME_12 = "hh:mm a";
        public static final String DAY_MONTH_YEAR = "dd MMM yyyy";
        public static final String MONTH_DAY_YEAR = "MMM dd yyyy";
        public static final String DAYCODE = "yyyyMMdd";

        public static boolean is24HourDeviceFormat(){
            return android.text.format.DateFormat.is24HourFormat(App.getInstance());
        }
        /**
         * Reads the device's date pattern, lowercases it and checks only the first letter.
         * "M/d/yy" starts with "m" and gives MONTH_DAY_YEAR, while "dd.MM.yyyy" or "yyyy-MM-dd"
         * give DAY_MONTH_YEAR. A formatter that is not a SimpleDateFormat is replaced by the
         * default date instance's pattern.
         */
        public static String getDeviceDateFormat(){
            DateFormat format = android.text.format.DateFormat.getDateFormat(App.getInstance());
            String value ;
            if(format instanceof SimpleDateFormat){
                value = ((SimpleDateFormat)format).toLocalizedPattern();
            }else{
                value = ((SimpleDateFormat)SimpleDateFormat.getDateInstance()).toLocalizedPattern();
            }
            value = value.toLowerCase();
            if(value.startsWith("m")){
                return MONTH_DAY_YEAR;
            }
            return DAY_MONTH_YEAR;
        }
        public static String getDeviceTimeFormat(){
            return is24HourDeviceFormat()?TIME_24:TIME_12;
        }
    }

    public static TimeZone getDeviceTimezone(){
        return TimeZone.getDefault();
    }

    public static String getDeviceTimezoneId(){
        return getDeviceTimezone().getID();
    }

    /**
     * Uses the locale's first day of the week, independent of the user preference read by
     * isFirstDayOfWeek.
     */
    public static boolean isMondayFirstOnDevice(){
        Calendar c = Calendar.getInstance(Locale.getDefault());
        return c.getFirstDayOfWeek() == Calendar.MONDAY;
    }

    /**
     * Adds to a copy, so this instance is unchanged; field and value follow Calendar.add, e.g. one
     * DAY_OF_MONTH added to 31 January gives 1 February.
     */
    public MSDate add(int field, int value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(cal.getTimeInMillis());
        c.add(field, value);
        return new MSDate(c);
    }

    /**
     * month is the zero-based Calendar value and the time of day is kept; the default calendar is
     * lenient, so 30 February rolls over into March.
     */
    public MSDate withDay(int year, int month, int date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(cal.getTimeInMillis());
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, date);
        return new MSDate(c);
    }

    /**
     * Replaces hour and minute on a copy and zeroes seconds and milliseconds, so results compare
     * equal to other minute-aligned times.
     */
    public MSDate withTime(int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(cal.getTimeInMillis());
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new MSDate(c);
    }

    /**
     * Formats in the default locale through getSimpleDateFormatter, so an invalid pattern falls
     * back to a plain date format instead of throwing.
     */
    public String toString(String format) {
        return getSimpleDateFormatter(format).format(cal.getTimeInMillis());
    }
    public String getTimeString(){
        return toString(CurrentUser.getPreferences().getTF());
    }
    @Override
    public String toString() {
        // Uses the user's date pattern and capitalizes the first letter, so leading month or day
        // names start upper-case.
        return Strings.capitalizingFirstLetter(toString(CurrentUser.getPreferences().getDF()));
    }
    /**
     * Appends a space and the user-formatted time only when withTime is true.
     */
    public String toString(boolean withTime){
        return toString() + (withTime?(" " + getTimeString()):"");
    }
    /**
     * Relative phrase measured from the current moment, produced by PrettyTime.
     */
    public String toSocialString() {
        PrettyTime p = new PrettyTime();
        return p.format(new Date(cal.getTimeInMillis()));
    }

    /**
     * Checks today, then tomorrow, then yesterday, returning the localized word. Any other day
     * gets the full user-formatted date.
     */
    public String toDaysFromNowString(){
        if (isToday()) {
            return Sydalio.getStringNoDefaultValue(App.getInstance(),R.string.today);
        } else if (isTomorrow()) {
            return Sydalio.getStringNoDefaultValue(App.getInstance(),R.string.tomorrow);
        } else if (isYesterday()) {
            return Sydalio.getStringNoDefaultValue(App.getInstance(),R.string.yesterday);
        } else {
            return toString();
        }
    }

    /**
     * Builds a new formatter on each call. If the pattern is invalid, the constructor throws, the
     * trace is printed, and a default-locale date-only formatter is returned.
     */
    public static DateFormat getSimpleDateFormatter(String format) {
        try {
            return new SimpleDateFormat(format, Locale.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
            return SimpleDateFormat.getDateInstance();
        }
    }

    public String getDayOfMonthWithZero() {
        return addZeroIfLowerThan10(cal.get(Calendar.DAY_OF_MONTH));
    }
    /**
     * Pads single digits to two characters: 7 gives "07", 12 gives "12".
     */
    public static String addZeroIfLowerThan10(int value){
        return value<10?("0"+value):(""+value);
    }
}
