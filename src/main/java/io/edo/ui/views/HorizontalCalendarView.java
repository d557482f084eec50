/*
 * Shows a horizontally scrolling strip of days, one week wide, where tapping a day selects it and
 * reports its date. Setup waits for the view to be measured: init posts a runnable that builds the
 * adapter with a cell width of one seventh of the view, then attaches a snap helper and the scroll
 * listener. The adapter holds one Day per position, starting offset days before today, so position
 * offset is today. setSelectedDate turns a date into a position on that same scale and scrolls it
 * to the centre. Selection state lives in the Day objects and lastPosition, and listeners receive
 * date-selection and drag-state events.
 */
package io.edo.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Colors;
import io.edo.utils.MSDate;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class HorizontalCalendarView extends RecyclerView {
    private HorizontalPickerAdapter adapter;
    private DatePickerListener datePickerListener;
    private HorizontalPickerListener listener;

    private LinearLayoutManager layoutManager;
    /**
     * Index of the currently selected day. It starts at 0, the first generated day, before any
     * tap, so the first tap on another day deselects position 0.
     */
    private int lastPosition;
    /**
     * Set to one seventh of the measured width in the posted setup. The integer division happens
     * before the float conversion, so a 1080 px view gives 154.0.
     */
    private float itemWidth;
    /**
     * Index of today in the adapter, which is also the number of days generated before today. It
     * stays NO_SETTED until init runs, so defaultInit falls back to 100.
     */
    private int offset = NO_SETTED;
    /**
     * Kept so that a repeated init can detach the previous helper before attaching a new one.
     */
    private LinearSnapHelper snapHelper;

    private static final int NO_SETTED = -1;

    public HorizontalCalendarView(Context context) {
        super(context);

        defaultInit();
    }

    public HorizontalCalendarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        defaultInit();
    }

    public HorizontalCalendarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        defaultInit();
    }

    /**
     * Runs from every constructor with the theme colors. Passing 0 as the background and
     * today-background colors means the adapter's NO_SETTED fallbacks for those are not taken.
     * With offset 100 and 1000 days, the strip spans today minus 100 days to today plus 899 days.
     */
    public void defaultInit() {
        int offset = this.offset == NO_SETTED ? 100 : this.offset;
        int mColorSelectedBG = ETheme.accentColor;
        int mColorSelectedText = ETheme.accentColor;
        int mColorTodayText = Colors.get(R.color.edo_red_2);
        int mColorTextDay = ETheme.tintColor;
        int mColorUnselectedDay = ETheme.tintColor;

        int mColorTextMonth = ETheme.valueColor;
        setBackgroundColor(ETheme.widgetBackgroundColor);

        int daysBack = 1000;
        init(getContext(), daysBack, offset, 0, mColorSelectedBG, mColorSelectedText,
                mColorTodayText, 0, mColorTextDay, mColorUnselectedDay, mColorTextMonth);
    }

    /**
     * Stores the offset now but builds everything else in a posted runnable, because
     * getMeasuredWidth is only meaningful after layout; run immediately, it could read a width of
     * 0. daysToPlus is the total number of days generated, not the number after today.
     */
    public void init(final Context context, final int daysToPlus, final int offset, final int mColorBG,
                     final int mColorSelectedBG, final int mColorSelectedText, final int mColorTodayText,
                     final int mColorTodayBG, final int mColorTextDay, final int mColorUnselectedDay,
                     final int mColorTextMonth) {

        this.offset = offset;
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        post(new Runnable() {
            @Override
            public void run() {
                itemWidth = (getMeasuredWidth() / 7);
                // The adapter computes its start date from the offset field assigned above, not
                // from the offset it receives as initialPosition.
                adapter = new HorizontalPickerAdapter(getContext(), (int) itemWidth, new OnItemClickedListener() {
                    @Override
                    public void onDateClicked(View v, int position) {
                        onDateSelected(v, position);
                    }
                }, daysToPlus, offset, mColorBG, mColorSelectedBG, mColorSelectedText, mColorTodayText, mColorTodayBG, mColorTextDay, mColorUnselectedDay, mColorTextMonth);
                setAdapter(adapter);

                // LinearSnapHelper.attachToRecyclerView throws if the RecyclerView already has a
                // fling listener, so an earlier helper is detached first when init runs more than
                // once.
                if (snapHelper != null) snapHelper.attachToRecyclerView(null);
                snapHelper = new LinearSnapHelper();
                snapHelper.attachToRecyclerView(HorizontalCalendarView.this);

                // Removing before adding keeps a single registration of the listener if init runs
                // again.
                removeOnScrollListener(onScrollListener);
                addOnScrollListener(onScrollListener);
            }
        });
    }

    /**
     * Turns scroll-state changes into drag callbacks: DRAGGING reports the start and IDLE reports
     * the end. SETTLING after a fling reports nothing.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            switch (newState) {
                case SCROLL_STATE_IDLE:
                    if (listener != null) listener.onStopDraggingPicker();
                    break;
                case SCROLL_STATE_DRAGGING:
                    if (listener != null) listener.onDraggingPicker();
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /**
     * Returns the color only when the background is a plain ColorDrawable, as set in defaultInit.
     * Any other drawable, or no background, yields Color.TRANSPARENT.
     */
    public int getBackgroundColor() {
        Drawable d = getBackground();
        if (d instanceof ColorDrawable) {
            return ((ColorDrawable) d).getColor();
        }

        return Color.TRANSPARENT;
    }

    /**
     * Updates the Day's flag and rebinds that cell. Selecting also calls datePickerListener, which
     * must have been set through setListener before any tap; deselecting notifies nobody.
     */
    private void selectItem(boolean selected, int position) {
        Day item = adapter.getItem(position);
        item.setSelected(selected);
        adapter.notifyItemChanged(position);

        if (selected) datePickerListener.onDateSelected(adapter.getItem(position).getDate());
    }

    public void setHorizontalPickerListener(HorizontalPickerListener listener) {
        this.listener = listener;
    }

    /**
     * Tapping the already selected day does nothing. The new day is selected first, so the
     * listener hears the new date before the old cell is cleared. For example, with lastPosition
     * 100, tapping 103 selects 103, deselects 100 and stores 103.
     */
    private void onDateSelected(View view, int position) {
        if (position == lastPosition) return;

        selectItem(true, position);
        selectItem(false, lastPosition);
        lastPosition = position;
    }

    /**
     * Posted so the scroll runs after the setup runnable queued by init, because it needs that
     * runnable's adapter; posted runnables run in order. The custom scroller centres the target
     * instead of just bringing it into view.
     */
    @Override
    public void smoothScrollToPosition(final int position) {
        final SmoothScroller smoothScroller = new CenterSmoothScroller(getContext());
        smoothScroller.setTargetPosition(position);

        post(new Runnable() {
            @Override
            public void run() {
                layoutManager.startSmoothScroll(smoothScroller);
            }
        });
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Shifts by the distance between the box centre and the view centre. A box of 0..1080
            // (centre 540) and a view of 700..854 (centre 777) give -237, which moves the cell
            // left onto the middle.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }

    /**
     * Both dates are truncated to midnight, then the signed day distance is added to offset. For a
     * date three days in the past, daysBetween gives 3 and direction is -1, so the target is
     * offset - 3, which is 97 with the default offset. This only scrolls: it does not mark the day
     * selected or call any listener.
     */
    public void setSelectedDate(DateTime date) {
        DateTime now = new DateTime();
        now = now.withTime(0, 0, 0, 0);
        DateTime day = date.withTime(0, 0, 0, 0);
        int direction = (day.getMillis() < now.getMillis()) ? -1 : 1;
        int diff = Math.abs(Days.daysBetween(day, now).getDays()) * direction;

        smoothScrollToPosition(offset + diff);
    }

    public void setListener(DatePickerListener datePickerListener) {
        this.datePickerListener = datePickerListener;
    }

    public interface DatePickerListener {
        void onDateSelected(DateTime dateSelected);
    }

    public interface HorizontalPickerListener {
        void onStopDraggingPicker();

        void onDraggingPicker();
    }

    /**
     * One calendar day bound to a cell, with text getters for the cell and a mutable selected
     * flag. It is an inner class, so each instance belongs to a HorizontalCalendarView.
     */
    public class Day {
        private DateTime date;
        private boolean selected;

        private String monthPattern = "MMMM YY";

        public Day(DateTime date) {
            this.date = date;
        }

        public String getDay() {
            return MSDate.addZeroIfLowerThan10(date.getDayOfMonth());
        }

        /**
         * Abbreviated weekday name in the device locale, upper-cased.
         */
        public String getWeekDay() {
            return date.toString("EEE", Locale.getDefault()).toUpperCase();
        }

        public String getMonth() {
            return getMonth("");
        }

        /**
         * A non-empty pattern replaces the stored one and stays in effect for later calls.
         * getMonth() with no argument passes an empty string, so it reuses whichever pattern was
         * set last.
         */
        public String getMonth(String monthPattern) {
            if (!monthPattern.isEmpty()) this.monthPattern = monthPattern;
            return date.toString(this.monthPattern, Locale.getDefault());
        }

        /**
         * Returns a copy at midnight, so comparisons ignore the time of day the Day was created
         * with.
         */
        public DateTime getDate() {
            return date.withTime(0, 0, 0, 0);
        }

        /**
         * Compares midnight instants, so it is true at any time on the current day, and it is
         * re-evaluated on each bind.
         */
        public boolean isToday() {
            DateTime now = new DateTime();
            now = now.withTime(0, 0, 0, 0);

            return getDate().getMillis() == now.getMillis();
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Owns the list of Day objects and the colors for each cell state. Positions map one-to-one
     * onto consecutive days.
     */
    public class HorizontalPickerAdapter extends RecyclerView.Adapter<HorizontalPickerAdapter.ViewHolder> {
        private static final long DAY_MILLIS = 86400000;
        private final int mBackgroundColor;
        private final int mDateSelectedTextColor;
        private final int mDateSelectedColor;
        private final int mTodayDateTextColor;
        private final int mTodayDateBackgroundColor;
        private final int mDayOfWeekTextColor;
        private final int mUnselectedDayTextColor;
        private final int mMonthYearTextColor;
        private ArrayList<Day> items = new ArrayList<>();
        private final OnItemClickedListener listener;

        private int itemWidth;

        public HorizontalPickerAdapter(Context context, int itemWidth, OnItemClickedListener listener,
                                       int daysCount, int initialPosition, int backgroundColor, int dateSelectedColor,
                                       int dateSelectedTextColor, int todayDateTextColor, int todayDateBackgroundColor,
                                       int dayOfWeekTextColor, int unselectedDayTextColor, int mMonthYearTextColor) {

            this.itemWidth = itemWidth;
            this.listener = listener;

            // Starts offset days before the current moment and keeps the current time of day;
            // Day.getDate truncates the time later.
            DateTime startDate = new DateTime();
            startDate = startDate.minusDays(offset);

            generateDays(daysCount, startDate.getMillis(), false);

            // Only the background color gets a fallback here. A color value of -1 counts as
            // NO_SETTED, and -1 as an ARGB int is also opaque white.
            this.mBackgroundColor = (backgroundColor == NO_SETTED) ? Colors.get(R.color.backgroundColor) : backgroundColor;
            this.mDateSelectedTextColor = dateSelectedTextColor;
            this.mDateSelectedColor = dateSelectedColor;
            this.mTodayDateTextColor = todayDateTextColor;
            this.mTodayDateBackgroundColor = todayDateBackgroundColor;
            this.mDayOfWeekTextColor = dayOfWeekTextColor;
            this.mUnselectedDayTextColor = unselectedDayTextColor;
            this.mMonthYearTextColor = mMonthYearTextColor;
        }

        /**
         * Appends range consecutive days starting at startDate. With invert true the list is
         * cleared first, so it is replaced instead. The adapter is not notified here.
         */
        public void generateDays(int range, long startDate, boolean invert) {
            if (invert) items.clear();
            for (int i = 0; i < range; i++) {
                DateTime newDate = new DateTime(startDate);
                newDate = newDate.plusDays(i);

                items.add(new Day(newDate));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_date_picker_day, viewGroup, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Day item = getItem(position);
            Sydalio.setText(holder.tvDay, item.getDay());
            Sydalio.setText(holder.tvWeekDay, item.getWeekDay());
            holder.tvWeekDay.setTextColor(mDayOfWeekTextColor);

            Sydalio.setText(holder.tvMonthName, item.getMonth());
            holder.tvMonthName.setTextColor(mMonthYearTextColor);

            if (item.isSelected()) {
                holder.selectorView.setVisibility(VISIBLE);
                holder.selectorView.setBackgroundColor(getDaySelectedBackground());

                holder.tvDay.setBackgroundColor(Color.TRANSPARENT);
                holder.tvDay.setTextColor(mDateSelectedTextColor);
            } else {
                if (item.isToday()) {
                    holder.selectorView.setVisibility(INVISIBLE);

                    holder.tvDay.setBackgroundColor(Color.TRANSPARENT);
                    holder.tvDay.setTextColor(mTodayDateTextColor);
                } else {
                    holder.selectorView.setVisibility(INVISIBLE);

                    holder.tvDay.setBackgroundColor(Color.TRANSPARENT);
                    holder.tvDay.setTextColor(mUnselectedDayTextColor);
                }
            }
        }

        /**
         * Falls back to the adapter background when the selected color equals NO_SETTED.
         */
        @ColorInt
        private int getDaySelectedBackground() {
            return mDateSelectedColor != NO_SETTED ? mDateSelectedColor : mBackgroundColor;
        }

        @ColorInt
        private int getDayTodayBackground() {
            return mTodayDateBackgroundColor != NO_SETTED ? mTodayDateBackgroundColor : mBackgroundColor;
        }

        public Day getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the cell's views once and forwards each tap with the holder's current adapter
         * position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

            TextView tvDay;
            TextView tvWeekDay;

            TextView tvMonthName;
            View selectorView;

            public ViewHolder(View itemView) {
                super(itemView);

                tvDay = (TextView) itemView.findViewById(R.id.tv_day);
                tvWeekDay = (TextView) itemView.findViewById(R.id.tv_weekDay);

                tvMonthName = (TextView) itemView.findViewById(R.id.tv_monthName);

                selectorView = itemView.findViewById(R.id.selectorView);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                listener.onDateClicked(v, getAdapterPosition());
            }
        }
    }

    public interface OnItemClickedListener {
        void onDateClicked(View v, int position);
    }
}
