/*
 * Draws a week planner as a grid of day cells, each a column of TextView rows filled with that
 * day's events. setEventsHelper creates a PlannerWeeklyCalendarImpl whose callback replaces
 * mEvents and reloads the pager, and the pager then calls onWeekDayLoaded for each cell.
 * loadCalendarRows picks and sorts one day's events, places them row by row and turns the row
 * after the last used one into a "..." marker when events remain. Events that run past the end of
 * a day are kept in multidayEventsMap, so a later call that does not compute multi-day events can
 * draw them in the same row. setEventsHelper must run before refreshEvents, and onCreateView
 * before anything touches eCalendarView.
 */
package io.edo.ui.views.calendar.planner.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.TextViews;
import io.edo.ui.views.calendar.planner.adapters.PlannerWeekTableGridAdapter;
import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;
import io.edo.ui.views.calendar.planner.helpers.PlannerWeekTablePager;
import io.edo.ui.views.calendar.planner.helpers.PlannerWeeklyCalendar;
import io.edo.ui.views.calendar.planner.helpers.PlannerWeeklyCalendarImpl;
import io.edo.utils.Colors;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Predicate;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PlannerWeekTableFragment extends PlannerFragmentHolderBase implements PlannerWeekTablePager.Listener {

    /**
     * Events of the loaded period, read by getEventsByDay; the calendar callback clears and
     * refills this same list instead of replacing it.
     */
    List<PlannerEvent> mEvents = new ArrayList<>();
    HashMap<Integer, PlannerEvent> lockedRowsMap = new HashMap<>();
    /**
     * Links an event that continues past the day just drawn to the row it used. It is filled by
     * one loadCalendarRows call and read by a later call whose computeMultiDay is false, and it is
     * cleared whenever computeMultiDay is true.
     */
    ConcurrentHashMap<PlannerEvent, Integer> multidayEventsMap = new ConcurrentHashMap<>();
    /**
     * Margins in pixels, as setMargins takes them; a right margin of zero lets a continuing event
     * reach the cell edge.
     */
    int dayHorizontalMargin = 10;
    int dayVerticalMargin = 20;

    private View mView;
    private PlannerWeekTablePager eCalendarView;

    /**
     * Start of the shown week in seconds, not milliseconds.
     */
    private long currentWeekTS;
    private PlannerWeeklyCalendarImpl mCalendar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the current week until the pager reports a page change.
        this.currentWeekTS = PlannerFormatter.seconds(PlannerWeekFragmentsHolder.getThisWeekDateTime(getContext()));

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.mView = inflater.inflate(R.layout.planner_fragment_week_table, container, false);
        this.eCalendarView = mView.findViewById(R.id.eCalendarView);
        // Registers this fragment as the pager's listener, which is how onWeekDayLoaded,
        // onDateSelected and onPageChanged get called.
        this.eCalendarView.load(this);
        return mView;
    }

    @Override
    public void goToToday() {
        this.eCalendarView.scrollToDate(new MSDate().getStartOfDay().toMillis());
    }

    @Override
    public void refreshEvents() {
       // mCalendar exists only after setEventsHelper; new events come back through the callback
       // set there, which reloads the pager.
       mCalendar.updateWeeklyCalendar(currentWeekTS);
    }

    @NonNull
    @Override
    public String getNewEventDayCode() {
        return PlannerFormatter.INSTANCE.getDayCodeFromTS(currentWeekTS);
    }

    @Override
    public void onDateSelected(Calendar date) {
        // No view is passed; the listener gets only the selected day in milliseconds.
        if(dayClickListener != null)
            dayClickListener.onDayClick(null, date.getTimeInMillis());
    }

    @Override
    public void onPageChanged(Calendar date) {
        // Integer division truncates, so 1700000000999 ms becomes 1700000000 s.
        this.currentWeekTS  = date.getTimeInMillis()/1000;
    }

    @Override
    public void setEventsHelper(PlannerEventsHelper eventsHelper) {
        super.setEventsHelper(eventsHelper);
        // The callback swaps the event list and then redraws every cell through
        // eCalendarView.reload().
        this.mCalendar = new PlannerWeeklyCalendarImpl(getContext(), new PlannerWeeklyCalendar() {
            @Override
            public void updateWeeklyCalendar(@NonNull List<PlannerEvent> events) {
                mEvents.clear();
                mEvents.addAll(events);
                eCalendarView.reload();
            }
        }, eventsHelper);

    }

    @Override
    public void onWeekDayLoaded(PlannerWeekTableGridAdapter.DayViewHolder item, int position, Calendar calendar, boolean isWeekEnd, boolean isToday, boolean computeMultiDay) {
        TextView[] rows = item.rowLabels;
        long dayMillis =  calendar.getTimeInMillis();
        // The sixth cell holds this day in its upper half and the following day in its lower half
        if(position == 5){
            // The next day is one calendar day later, computed through MSDate instead of adding
            // 86400000 ms.
            long nextDayMillis = new MSDate(dayMillis).add(Calendar.DAY_OF_YEAR, 1).toMillis();
            MSDate nextDate = new MSDate(nextDayMillis);
            boolean nextIsWeekEnd = MSDate.isWeekEnd(nextDayMillis);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            };
            ArrayList<TextView> rowsA = new ArrayList<>();
            ArrayList<TextView> rowsB = new ArrayList<>();

            // The last row is left out, and the middle row becomes the next day's date label. With
            // 8 rows, rows 0 to 3 go to this day, row 4 shows the next date, rows 5 and 6 go to
            // the next day, and row 7 is not touched here.
            for(int a = 0; a< (rows.length -1); a++){
                if(a < (rows.length/2)){
                    rowsA.add(rows[a]);
                }else if(a ==  (rows.length/2)){
                    TextView row = rows[a];

                    row.setOnClickListener(listener);

                    String date = Strings.capitalizingFirstLetter(nextDate.toString("EEEE d"));
                    Sydalio.setText(row,date);
                    PlannerWeekTableGridAdapter.makeDateLabel(item.itemView, row, nextIsWeekEnd, nextDate.isToday());
                }else{
                    TextView row = rows[a];
                    row.setOnClickListener(listener);
                    rowsB.add(row);
                }
            }
            // Both halves pass true, so each call clears multidayEventsMap and draws no
            // continuation lines carried from an earlier day.
            loadCalendarRows(rowsA.toArray(new TextView[rowsA.size()]), isWeekEnd, dayMillis, true);
            loadCalendarRows(rowsB.toArray(new TextView[rowsB.size()]), nextIsWeekEnd, nextDayMillis, true);
        }else{
            loadCalendarRows(rows, isWeekEnd, dayMillis, computeMultiDay);
        }


    }


    /**
     * Fills the rows with the events of the day containing dayMillis. Rows pinned to continuing
     * events come first, the other rows take the sorted events in order, and unused rows are
     * cleared. The last row of the array is never filled in the loop, so at least one row stays
     * free for the "..." marker.
     */
    public void loadCalendarRows(TextView[] rows, boolean isWeekEnd, long dayMillis, boolean computeMultiDay) {
        // Bounds of the day, used both to pick events and to decide whether an event goes on into
        // the next day.
        long dayStartInMs = new MSDate(dayMillis).getStartOfDay().toMillis();
        long dayEndInMs = new MSDate(dayMillis).getEndOfDay().toMillis();
        int maxSize = rows.length;
        List<PlannerEvent> dayEvents =  getEventsByDay(dayStartInMs, dayEndInMs);
        int eventsCount = 0;
        // Stays at -1 if no row is filled, so the marker or the reset then lands on rows[0].
        int rowCollapsed = -1;
        int currentEventIndex = 0;
        boolean emptyMultiDx = false;
        // Row-to-event pins for this call only, built from multidayEventsMap.
        HashMap<Integer, PlannerEvent> lockedRowsMap = new HashMap<>();

        sortEvents(dayEvents);
        if(computeMultiDay){
            emptyMultiDx = true;
        } else {

            // Each carried event that also appears today is taken out of the normal flow and
            // pinned to the row it used the day before; indexOf relies on PlannerEvent equality.
            if(multidayEventsMap.size() > 0 && dayEvents.size() > 0) {
                for (PlannerEvent event: multidayEventsMap.keySet()) {
                    Integer rownum = multidayEventsMap.get(event);
                    int evIndex = dayEvents.indexOf(event);
                    if(evIndex >= 0){
                        dayEvents.remove(evIndex);
                        lockedRowsMap.put(rownum, event);
                    }
                }
            }
        }
        // After this clear, events found below to run past today are added again, ready for the
        // next call.
        if(emptyMultiDx){
            multidayEventsMap.clear();
        }
        for (int row = 0; row < maxSize -1; row++) {//-1 to remove more events label
            // A pinned row wins over the next event in order, so an ongoing event keeps its row
            // across days.
            PlannerEvent multiDayEvent = lockedRowsMap.get(row);
            if(multiDayEvent != null){

                TextView rowView = rows[row];
                rowView.setAlpha(isWeekEnd? 0.3f : 1.0f);
                int mColor = multiDayEvent.getColor();
                boolean endsAfter = multiDayEvent.endsAfterDayInMillis(dayEndInMs);
                if(endsAfter) {
                    // Registered again so the event goes on being drawn as a line on the following
                    // day.
                    multidayEventsMap.put(multiDayEvent, row);
                }
                // Continuations are drawn as a bar with no text, see makeCalendarLine.
                makeCalendarLine(rowView, mColor,endsAfter);
                eventsCount++;
                rowCollapsed = row;
            } else if(currentEventIndex < dayEvents.size()){
                PlannerEvent mEvent = dayEvents.get(currentEventIndex);
                TextView rowView = rows[row];
                rowView.setAlpha(isWeekEnd? 0.3f : 1.0f);
                mEvent.startsBeforeMillis(dayStartInMs);
                boolean endsAfter = mEvent.endsAfterMillis(dayEndInMs);
                int mColor = mEvent.getColor();
                if(endsAfter) {
                    // Ties this event to its row so the next day can pin it there.
                    multidayEventsMap.put(mEvent, row);
                }
                String mTitle = mEvent.getTitle();
                makeCalendarEvent(rowView, mColor, endsAfter);
                // Start is kept in seconds; multiplying by 1000 gives the millis MSDate expects.
                long startEpoch = mEvent.getStartDateInSeconds() * 1000;
                String hour = new MSDate(startEpoch).getTimeString();

                if(mTitle != null) {
                    Sydalio.setText(rowView, mTitle);
                    // The start time is written in bold before the title, as in "09:30 Meeting".
                    if(hour!= null)
                        TextViews.setBoldSubString(rowView, hour+" "+mTitle, hour);
                }
                eventsCount++;
                currentEventIndex++;
                rowCollapsed = row;
            } else {
                resetCalendarContent(rows[row]);
            }
        }
        // Events that did not fit. With 5 events and 3 rows filled, 2 remain, so the marker is
        // shown.
        int shouldBeVisible = (0 + dayEvents.size() - currentEventIndex);

        TextView moreEventsRow;
        // Nothing left: the row after the last filled one is cleared, and so is the last row when
        // it is a different row. With 8 rows and events in rows 0 and 1, rows 2 and 7 are cleared
        // here.
        if(shouldBeVisible <= 0) {
            moreEventsRow = rows[rowCollapsed + 1];
            resetCalendarContent(rows[rowCollapsed + 1]);
            if(rowCollapsed + 1 != maxSize -1)
                resetCalendarContent(rows[maxSize - 1]);
        } else {
            // The marker goes right after the last filled row, not always in the last row; with
            // every row but the last filled, it lands in the last row.
            moreEventsRow = rows[rowCollapsed + 1];
            moreEventsRow.setAlpha(isWeekEnd? 0.3f : 1.0f);
            Sydalio.setText(moreEventsRow, "...");
            makeCalendarContent(moreEventsRow);

        }
    }

    /**
     * Keeps the events that appearsIn reports inside the given day bounds; when mEvents is empty,
     * an empty list is returned without filtering.
     */
    public List<PlannerEvent> getEventsByDay(long ts, long endDayInMillis) {
        List<PlannerEvent> dayMonthEvents = new ArrayList<>();
        if (Lists.size(mEvents) > 0) {
            dayMonthEvents = Lists.filter(mEvents, new Predicate<PlannerEvent>() {
                @Override
                public boolean test(PlannerEvent t) {
                    return t.appearsIn(ts, endDayInMillis);
                }
            });
        }
        return dayMonthEvents;
    }

    /**
     * Sorts in place: false before true for isFake, all-day events before timed ones, then earlier
     * start, then earlier end, then title.
     */
    public static void sortEvents(List<PlannerEvent> dayMonthEvents) {
        Collections.sort(dayMonthEvents, new Comparator<PlannerEvent>() {
            public int compare(PlannerEvent o1, PlannerEvent o2) {
                int c = Boolean.compare(o1.isFake(), o2.isFake());
                if (c != 0) {
                    return c;
                }
                // Negated so that all-day events come first.
                c = -Boolean.compare(o1.isAllDay(), o2.isAllDay());
                if (c != 0) {
                    return c;
                }
                c = o1.getStartDateInSeconds() < o2.getStartDateInSeconds() ? -1 : (o1.getStartDateInSeconds() == o2.getStartDateInSeconds() ? 0 : 1);
                if (c != 0) {
                    return c;
                }
                c = o1.getEndDateInSeconds() < o2.getEndDateInSeconds() ? -1 : (o1.getEndDateInSeconds() == o2.getEndDateInSeconds() ? 0 : 1);
                if (c != 0) {
                    return c;
                }
                String t1 = o1.getTitle();
                String t2 = o2.getTitle();

                c = t1.compareTo(t2);
                if (c != 0) {
                    return c;
                }
                c = t1.compareTo(t2);
                return c;
            }
        });
    }

    /**
     * Fills the row with the event color and picks a text color that stays visible on it; an event
     * that goes on past the day gets no right margin so its bar meets the next cell.
     */
    public void makeCalendarEvent(TextView rowView, int mColor, boolean endsAfter) {
        rowView.setBackgroundColor(mColor);
        // setTextAlignment exists only from API level 17.
        if (Build.VERSION.SDK_INT >= 17){
            rowView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        int backgroundColor = mColor;
        rowView.setTextColor(Colors.getVisibleColor(backgroundColor,
                Colors.tintColorPrimary,
                Colors.tintColorSecondary));
        // The cast assumes the row sits in a LinearLayout; rows without layout params keep their
        // margins.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.getLayoutParams();
        if(params != null) {
            params.setMargins(dayHorizontalMargin, dayVerticalMargin, endsAfter ? 0 : dayHorizontalMargin, dayVerticalMargin);
            rowView.setLayoutParams(params);
        }
    }
    /**
     * Draws a continuing event as a colored bar with no text and no left margin, so it joins the
     * bar drawn for the day before.
     */
    public void makeCalendarLine(TextView rowView, int mColor, boolean endsAfter) {
        Sydalio.setText(rowView, "");
        rowView.setBackgroundColor(mColor);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.getLayoutParams();
        if(params != null) {
            params.setMargins(0, dayVerticalMargin, endsAfter ? 0 : dayHorizontalMargin, dayVerticalMargin);
            rowView.setLayoutParams(params);
        }
    }

    /**
     * Applies the same styling as makeCalendarEvent.
     */
    public void makeCalendarTask(TextView rowView, int mColor, boolean endsAfter) {
        rowView.setBackgroundColor(mColor);
        if (Build.VERSION.SDK_INT >= 17){
            rowView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        int backgroundColor = mColor;
        rowView.setTextColor(Colors.getVisibleColor(backgroundColor,
                Colors.tintColorPrimary,
                Colors.tintColorSecondary));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.getLayoutParams();
        if(params != null) {
            params.setMargins(dayHorizontalMargin, dayVerticalMargin, endsAfter ? 0 : dayHorizontalMargin, dayVerticalMargin);
            rowView.setLayoutParams(params);
        }
    }

    /**
     * Styles the "..." overflow row with the theme item background and full margins on every side.
     */
    public void makeCalendarContent(TextView rowView) {
        int backgroundColor = ETheme.itemBackgroundColor;
        rowView.setBackgroundColor(backgroundColor);
        if (Build.VERSION.SDK_INT >= 17){
            rowView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        rowView.setTextColor(Colors.getVisibleColor(backgroundColor,
                Colors.tintColorPrimary,
                Colors.tintColorSecondary));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.getLayoutParams();
        if(params != null) {
            params.setMargins(dayHorizontalMargin, dayVerticalMargin, dayHorizontalMargin, dayVerticalMargin);
            rowView.setLayoutParams(params);
        }
    }

    /**
     * Undoes any earlier event styling: no text, color 0 (fully transparent), the theme tint for
     * text, and full margins.
     */
    public void resetCalendarContent(TextView rowView) {
        Sydalio.setText(rowView, "");
        rowView.setBackgroundColor(0);
        if (Build.VERSION.SDK_INT >= 17){
            rowView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        rowView.setTextColor(ETheme.tintColor);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowView.getLayoutParams();
        if(params != null) {
            params.setMargins(dayHorizontalMargin, dayVerticalMargin, dayHorizontalMargin, dayVerticalMargin);
            rowView.setLayoutParams(params);
        }
    }

}
