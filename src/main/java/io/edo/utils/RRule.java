/*
 * Holds one iCalendar recurrence rule as a biweekly Recurrence and converts it between three
 * forms: an RRULE string (parse, toString), the app's picker values (frequency code, interval, day
 * flags, count, end time) and a localized sentence. The day flags, getSelectedDaysOfWeek and both
 * name-id arrays share one order, index 0 Monday through 6 Sunday. A null mRecurrence means no
 * rule; getters then return null or all-false days.
 */
package io.edo.utils;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.util.ByDay;
import biweekly.util.DayOfWeek;
import biweekly.util.Frequency;
import biweekly.util.Recurrence;

import io.edo.edomobile.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RRule {
    /**
     * Codes shared by the constructor and getFrequency; the constructor builds any code outside
     * them as weekly.
     */
    public static final int FREQUENCY_DAILY = 0;
    public static final int FREQUENCY_WEEKLY = 1;
    public static final int FREQUENCY_MONTHLY = 2;
    public static final int FREQUENCY_YEARLY =3;

    /**
     * Resource ids ordered Monday to Sunday, matching the day-flag indexes.
     */
    public static final int[] daysNamesShortIds = {R.string.mon,R.string.tue,R.string.wed,R.string.thu,R.string.fri,R.string.sat,R.string.sun};
    public static final int[] daysNamesIds = {R.string.monday,R.string.tuesday,R.string.wednesday,R.string.thursday,R.string.friday,R.string.saturday,R.string.sunday};

    private Recurrence mRecurrence;
    public RRule(){
    }

    /**
     * Biweekly parses whole calendars, so the rule is embedded in a fixed one-event calendar and
     * read back from its first event. Returns null when the rule, its value or its frequency is
     * missing.
     */
    public static RRule parse(String rrule){
        // wrap the rule in a minimal calendar so biweekly can parse it
        String content = "BEGIN:VCALENDAR\n" +
                "VERSION:2.0\n" +
                "PRODID:-//Alex Sample//biweekly 0.6.1//EN\n" +
                "BEGIN:VEVENT\n" +
                "UID:090d903f-495f-4387-8f9a-c79a0dc9cacb\n" +
                "DTSTAMP:20180123T164719Z\n" +
                "SUMMARY;LANGUAGE=en-us:\n" +
                "DTSTART:20180123T164719Z\n" +
                "DURATION:PT1H\n" +
                "RRULE:"+rrule+"\n" +
                "END:VEVENT\n" +
                "END:VCALENDAR\n";

        ICalendar iCalendar = Biweekly.parse(content).first();
        VEvent event = iCalendar.getEvents().get(0);
        if(event.getRecurrenceRule() != null && event.getRecurrenceRule().getValue() != null && event.getRecurrenceRule().getValue().getFrequency() != null){
            RRule rep = new RRule();
            rep.mRecurrence = event.getRecurrenceRule().getValue();
            return rep;
        }
        return null;
    }
    /**
     * An interval of zero or less leaves mRecurrence null, so days, count and until are ignored. A
     * count above zero wins over until: passing count 5 together with an until time yields only
     * COUNT=5.
     */
    public RRule(int freq, int interval, boolean[] daysOfWeek, Integer count, Long until){
        Frequency frequency;
        switch (freq){
            case FREQUENCY_DAILY:
                frequency = Frequency.DAILY;
                break;
            case FREQUENCY_MONTHLY:
                frequency = Frequency.MONTHLY;
                break;
            case FREQUENCY_YEARLY:
                frequency = Frequency.YEARLY;
                break;
            default:
                frequency = Frequency.WEEKLY;
                break;
        }
        Recurrence.Builder builder = new Recurrence.Builder(frequency);
        if(interval>0) {
            builder = builder.interval(interval);
            // Codes 1 to 3, and any other positive code, attach a BYDAY list, which is empty when
            // daysOfWeek is null or shorter than seven.
            if (freq > 0) {
                List<DayOfWeek> daysList = new ArrayList<>();
                if (daysOfWeek != null && daysOfWeek.length >= 7) {
                    if (daysOfWeek[0]) daysList.add(DayOfWeek.MONDAY);
                    if (daysOfWeek[1]) daysList.add(DayOfWeek.TUESDAY);
                    if (daysOfWeek[2]) daysList.add(DayOfWeek.WEDNESDAY);
                    if (daysOfWeek[3]) daysList.add(DayOfWeek.THURSDAY);
                    if (daysOfWeek[4]) daysList.add(DayOfWeek.FRIDAY);
                    if (daysOfWeek[5]) daysList.add(DayOfWeek.SATURDAY);
                    if (daysOfWeek[6]) daysList.add(DayOfWeek.SUNDAY);
                }
                builder.byDay(daysList);
            }
            if (count != null && count > 0) {
                builder = builder.count(count);
            } else if (until != null) {
                builder = builder.until(new Date(until));
            }
            mRecurrence = builder.build();
        }
    }

    public void setRecurrence(Recurrence recurrence) {
        mRecurrence = recurrence;
    }
    /**
     * Any biweekly frequency other than daily, monthly or yearly, e.g. hourly, is reported as
     * weekly.
     */
    public Integer getFrequency(){
        if(mRecurrence != null && mRecurrence.getFrequency() != null){
            if(mRecurrence.getFrequency() == Frequency.DAILY) return FREQUENCY_DAILY;
            if(mRecurrence.getFrequency() == Frequency.MONTHLY) return FREQUENCY_MONTHLY;
            if(mRecurrence.getFrequency() == Frequency.YEARLY) return FREQUENCY_YEARLY;
            return FREQUENCY_WEEKLY;
        }
        return null;
    }
    public Integer getInterval(){
        if(mRecurrence != null && mRecurrence.getInterval() != null){
            return mRecurrence.getInterval();
        }
        return null;
    }

    /**
     * Always seven entries; ordinal prefixes on BYDAY values are ignored and only the weekday sets
     * a flag.
     */
    public boolean[] getSelectedDaysOfWeek(){
        boolean[] days = new boolean[]{false,false,false,false,false,false,false};
        if(mRecurrence != null && mRecurrence.getByDay() != null && mRecurrence.getByDay().size()>0){
            for(ByDay value:mRecurrence.getByDay()){
                if(value.getDay().equals(DayOfWeek.MONDAY)) {
                    days[0] = true;
                }else if(value.getDay().equals(DayOfWeek.TUESDAY)) {
                    days[1] = true;
                }else if(value.getDay().equals(DayOfWeek.WEDNESDAY)) {
                    days[2] = true;
                }else if(value.getDay().equals(DayOfWeek.THURSDAY)) {
                    days[3] = true;
                }else if(value.getDay().equals(DayOfWeek.FRIDAY)) {
                    days[4] = true;
                }else if(value.getDay().equals(DayOfWeek.SATURDAY)) {
                    days[5] = true;
                }else if(value.getDay().equals(DayOfWeek.SUNDAY)) {
                    days[6] = true;
                }
            }
        }
        return days;
    }
    public Integer getCount(){
        if(mRecurrence != null && mRecurrence.getCount() != null){
            return mRecurrence.getCount();
        }
        return null;
    }
    public Long getUntil(){
        if(mRecurrence != null && mRecurrence.getUntil() != null){
            // Epoch milliseconds of the UNTIL date as biweekly holds it.
            return mRecurrence.getUntil().getTime();
        }
        return null;
    }
    public Recurrence getRecurrence(){
        return mRecurrence;
    }

    /**
     * Collects the name of each selected slot, Monday first, resolved through Strings.get.
     */
    private List<String> getSelectedWeekDaysNames(boolean shortName){
        ArrayList<String> result = new ArrayList<>();
        for(int i=0;i<(shortName?daysNamesShortIds:daysNamesIds).length;i++){
            if(getSelectedDaysOfWeek()[i]){
                result.add(Strings.get((shortName?daysNamesShortIds:daysNamesIds)[i]));
            }
        }
        return result;
    }
    /**
     * Returns null instead of empty text when no day is selected, so the caller omits the segment.
     */
    private String getWeekDaysText(boolean shortName){
        List<String> selectedDays = getSelectedWeekDaysNames(shortName);
        return selectedDays.size()>0?Strings.join(selectedDays):null;
    }
    /**
     * Serializes a throwaway calendar whose event starts now and cuts out the text after "RRULE:"
     * up to the line end. CRLF is normalized first so splitting on "\n" finds that end, and null
     * comes back when no RRULE line is written.
     */
    @Override
    public String toString() {
        ICalendar iCalendar = new ICalendar();

        VEvent event = new VEvent();
        event.setSummary("").setLanguage("en-us");
        event.setDateStart(new Date());
        event.setRecurrenceRule(mRecurrence);
        iCalendar.addEvent(event);

        String content = Biweekly.write(iCalendar).go().replace("\r\n", "\n");
        if(content.contains("RRULE:") && content.contains("\n")){
            return content.split("RRULE:")[1].split("\n")[0];
        }else{
            return null;
        }
    }

    /**
     * Joins interval text, then "; " and the day names, then an end clause. An interval of 1 or
     * null uses the single word (daily, weekly and so on). A larger interval prefixes the number
     * and a space, so interval 3 monthly gives "3" followed by the months string. Returns null
     * without a rule or frequency.
     */
    public String toHumanReadableString(boolean shortName){
        String result = null;
        if(mRecurrence != null && mRecurrence.getFrequency() != null){
            String intervalText = "";
            if(mRecurrence.getInterval() != null && mRecurrence.getInterval() > 1){
                intervalText += mRecurrence.getInterval();
            }
            if(mRecurrence.getFrequency() == Frequency.DAILY){

                if(mRecurrence.getInterval() == null || mRecurrence.getInterval() <= 1){
                    intervalText += Strings.get(R.string.daily);
                }else{
                    intervalText += " "+Strings.get(R.string.days);
                }
            }else if(mRecurrence.getFrequency() == Frequency.MONTHLY){
                if (mRecurrence.getInterval() == null || mRecurrence.getInterval() <= 1) {
                    intervalText += Strings.get(R.string.monthly);
                }else{
                    intervalText += " "+Strings.get(R.string.months);
                }
            }else if(mRecurrence.getFrequency() == Frequency.YEARLY){
                if (mRecurrence.getInterval() == null || mRecurrence.getInterval() <= 1) {
                    intervalText+= Strings.get(R.string.yearly);
                }else{
                    intervalText += " " +Strings.get(R.string.years);
                }
            }else{
                if (mRecurrence.getInterval() == null || mRecurrence.getInterval() <= 1) {
                    intervalText += Strings.get(R.string.weekly);
                }else{
                    intervalText+= " "+Strings.get(R.string.weeks);
                }
            }

            result = intervalText;

            String daysText = getWeekDaysText(shortName);
            if(daysText != null) result += "; "+daysText;

            // Count takes precedence over until, as in the constructor; until is treated as UTC,
            // shifted through MSDate.fromUTC and shown in the user's date format.
            if(mRecurrence.getCount() != null && mRecurrence.getCount() > 0){
                result += "; "+Strings.get(R.string.ends)+" "+Strings.get(R.string.after)+" "+mRecurrence.getCount()+" "+Strings.get(R.string.occurrences);
            }else if(mRecurrence.getUntil() != null){
                MSDate d = MSDate.fromUTC(mRecurrence.getUntil().getTime());
                result += "; "+Strings.get(R.string.ends)+" "+d.toString();
            }
        }
        return result;
    }

}
