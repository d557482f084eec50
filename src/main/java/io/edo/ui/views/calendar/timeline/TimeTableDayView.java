/*
 * Draws one day as a scrollable column of hours with an all-day header row above it, and turns
 * taps, long presses and flings into listener calls. goToDate, or setDayChangeListener with
 * reload, calls reloadEvents. That asks the DayChangeListener for the day's events, puts all-day,
 * placeholder and whole-day-spanning ones in mAllDayEvents, and lays out the rest in mEventRects
 * in minutes and width fractions. onDraw turns those layouts into pixel rects on every frame using
 * mScrollY and rebuilds mAllDayRects, so findEventAt hit-tests against the last draw. Scrolling
 * changes only mScrollY, clamped to getMaxScrollY, and OverScroller drives flings through
 * computeScroll.
 */
package io.edo.ui.views.calendar.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The timeline of one day: a column of hour labels on the left and the day's events placed by
 * their times, scrollable vertically. All-day events, and the placeholders of undated items, are
 * listed in a header row above the hours. The events come from the DayChangeListener each time
 * the day changes or a reload is asked. With horizontal swipe enabled, a fling moves to the next
 * or previous day.
 */
public class TimeTableDayView extends View {

    /**
     * Number of hour rows: the day column is this many times mHourHeight tall, and event layouts
     * are clamped to HOURS * 60 minutes.
     */
    private static final int HOURS = 24;
    /**
     * Hour shown at the top when a day other than today is opened.
     */
    private static final int DEFAULT_FIRST_HOUR = 7;

    /**
     * Start of the shown day; every assignment goes through startOfDay, so reloadEvents can use
     * its millis directly as the day's lower bound.
     */
    private Calendar mDay;
    /**
     * Events shown in the header row, in the listener's order; their count sets the header height.
     */
    private final List<PlannerEvent> mAllDayEvents = new ArrayList<>();
    /**
     * Timed events whose layouts come from layoutTimedEvents; their pixel rects are refreshed on
     * every draw.
     */
    private final List<EventRect> mEventRects = new ArrayList<>();
    /**
     * Rebuilt on every draw from mAllDayEvents so taps in the header row can be hit-tested.
     */
    private final List<EventRect> mAllDayRects = new ArrayList<>();
    /**
     * Hour labels, built on first draw and then kept; null means they are not built yet.
     */
    private String[] mHourLabels;

    private DayChangeListener mDayChangeListener;
    private EventClickListener mEventClickListener;
    private EventLongPressListener mEventLongPressListener;
    private ScrollListener mScrollListener;
    /**
     * When false, horizontal flings are consumed without changing the day.
     */
    private boolean mHorizontalSwipeEnabled = true;

    @ColorInt private int mDayBackgroundColor = Color.WHITE;
    @ColorInt private int mTodayBackgroundColor = Color.WHITE;
    @ColorInt private int mEventTextColor = Color.BLACK;
    @ColorInt private int mHeaderColumnBackgroundColor = Color.WHITE;
    @ColorInt private int mHeaderRowBackgroundColor = Color.WHITE;
    @ColorInt private int mHourSeparatorColor = Color.LTGRAY;
    @ColorInt private int mHourTextColor = Color.DKGRAY;
    @ColorInt private int mTodayHeaderTextColor = Color.RED;

    /**
     * Pixels per hour; with the default 60dp, one minute of layout equals one dp.
     */
    private float mHourHeight;
    private float mPadding;
    private float mEventMargin;
    private float mCornerRadius;
    private float mAllDayEventHeight;
    /**
     * Width of the hour-label column, computed on first draw from the widest label plus four
     * paddings; zero until then.
     */
    private float mHeaderColumnWidth;
    /**
     * Horizontal travel a fling needs before it changes the day.
     */
    private float mMinSwipeDistance;

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mSeparatorPaint = new Paint();
    private final Paint mEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mHourTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mEventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mHeaderTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Vertical scroll of the hours, in pixels from midnight.
     */
    private float mScrollY = 0;
    /**
     * Set on each day change; the next draw with a real height scrolls to the day's first hour and
     * clears it.
     */
    private boolean mScrollToDefaultHour = true;
    private OverScroller mScroller;
    private GestureDetector mGestureDetector;

    public TimeTableDayView(Context context) {
        super(context);
        init(context);
    }

    public TimeTableDayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeTableDayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all constructors; dimensions are converted to pixels once, with the display
     * metrics of this moment.
     */
    private void init(Context context) {
        mDay = startOfDay(Calendar.getInstance());

        mHourHeight = dp(60);
        mPadding = dp(4);
        mEventMargin = dp(1);
        mCornerRadius = dp(3);
        mAllDayEventHeight = dp(24);
        mMinSwipeDistance = dp(60);

        // Hairline separators stay at least one pixel wide on screens where 0.5dp is less than a
        // pixel.
        mSeparatorPaint.setStrokeWidth(Math.max(1f, dp(0.5f)));
        mHourTextPaint.setTextSize(sp(12));
        mHourTextPaint.setTextAlign(Paint.Align.RIGHT);
        mEventTextPaint.setTextSize(sp(12));
        mHeaderTextPaint.setTextSize(sp(14));
        mHeaderTextPaint.setFakeBoldText(true);
        mHeaderTextPaint.setTextAlign(Paint.Align.CENTER);

        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    // - - - Public API

    /**
     * Moves to the day of the given date. When the day changes its events are loaded, the hours
     * scroll to the start of the day's activity and the scroll listener is told.
     */
    public void goToDate(Calendar date) {
        if (date == null) {
            return;
        }
        // Normalized days are compared, so another time on the same day is a no-op: no reload and
        // no listener call.
        Calendar newDay = startOfDay(date);
        if (isSameDay(newDay, mDay)) {
            return;
        }

        // The old day is kept for the listener; mDay is replaced rather than mutated, so this
        // reference keeps the previous value.
        Calendar oldDay = mDay;
        mDay = newDay;
        // Makes the next draw scroll to the new day's first hour.
        mScrollToDefaultHour = true;
        reloadEvents();
        invalidate();

        if (mScrollListener != null) {
            // Listeners get clones, so changes they make to them don't reach mDay.
            mScrollListener.onFirstVisibleDayChanged((Calendar) oldDay.clone(), (Calendar) mDay.clone());
            mScrollListener.onSelectedDateChange((Calendar) mDay.clone());
        }
    }

    /**
     * The listener gives the events of each day shown. With reload the current day's events are
     * asked again now; otherwise the listener is first asked on the next day change.
     */
    public void setDayChangeListener(DayChangeListener listener, boolean reload) {
        mDayChangeListener = listener;
        if (reload) {
            reloadEvents();
            invalidate();
        }
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        mEventLongPressListener = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    public void setHorizontalSwipeEnabled(boolean enabled) {
        mHorizontalSwipeEnabled = enabled;
    }

    public void setDayBackgroundColor(@ColorInt int color) {
        mDayBackgroundColor = color;
        invalidate();
    }

    public void setTodayBackgroundColor(@ColorInt int color) {
        mTodayBackgroundColor = color;
        invalidate();
    }

    public void setEventTextColor(@ColorInt int color) {
        mEventTextColor = color;
        invalidate();
    }

    public void setHeaderColumnBackgroundColor(@ColorInt int color) {
        mHeaderColumnBackgroundColor = color;
        invalidate();
    }

    public void setHeaderRowBackgroundColor(@ColorInt int color) {
        mHeaderRowBackgroundColor = color;
        invalidate();
    }

    public void setHourSeparatorColor(@ColorInt int color) {
        mHourSeparatorColor = color;
        invalidate();
    }

    public void setHourTextColor(@ColorInt int color) {
        mHourTextColor = color;
        invalidate();
    }

    public void setTodayHeaderTextColor(@ColorInt int color) {
        mTodayHeaderTextColor = color;
        invalidate();
    }

    // - - - Events

    /**
     * Asks the listener for the current day's events and splits them into all-day ones and timed
     * ones laid out side by side where they overlap.
     */
    private void reloadEvents() {
        // Both lists are cleared first, so a missing listener or a null result leaves the day
        // empty rather than still showing the previous day's events.
        mAllDayEvents.clear();
        mEventRects.clear();
        if (mDayChangeListener == null) {
            return;
        }

        List<PlannerEvent> events = mDayChangeListener.onDayChange((Calendar) mDay.clone());
        if (events == null) {
            return;
        }

        // The day end is the next midnight by Calendar arithmetic, so a day with a clock change is
        // 23 or 25 hours long.
        long dayStart = mDay.getTimeInMillis();
        long dayEnd = getDayEnd();
        List<PlannerEvent> timedEvents = new ArrayList<>();
        for (PlannerEvent event : events) {
            if (event == null) {
                continue;
            }
            // Event times come in seconds; they are converted to millis to compare with the day
            // bounds.
            long start = event.getStartDateInSeconds() * 1000L;
            long end = event.getEndDateInSeconds() * 1000L;
            // All-day events, placeholder events and any event covering the whole day go to the
            // header row; for example, an event from yesterday 20:00 to tomorrow 08:00.
            if (event.isAllDay() || event.isFake() || (start <= dayStart && end >= dayEnd)) {
                mAllDayEvents.add(event);
            } else if (start < dayEnd && (end > dayStart || start >= dayStart)) {
                timedEvents.add(event);
            }
        }

        layoutTimedEvents(timedEvents, dayStart, dayEnd);
    }

    /**
     * Overlapping events share the width in columns: each goes into the first column that is free
     * at its start. The rects are in minutes from midnight (top, bottom) and fractions of the day
     * width (left, right), turned into pixels when drawn.
     */
    private void layoutTimedEvents(List<PlannerEvent> events, long dayStart, long dayEnd) {
        // Sorted by start, and on equal starts the longer event comes first, so it takes the left
        // column.
        Collections.sort(events, new Comparator<PlannerEvent>() {
            @Override
            public int compare(PlannerEvent e1, PlannerEvent e2) {
                int c = Long.compare(e1.getStartDateInSeconds(), e2.getStartDateInSeconds());
                return c != 0 ? c : Long.compare(e2.getEndDateInSeconds(), e1.getEndDateInSeconds());
            }
        });

        // Minimum height of an event, in minutes, so short ones stay readable.
        final float minDuration = 20f;

        List<EventRect> cluster = new ArrayList<>();
        List<Float> columnsEnd = new ArrayList<>();
        float clusterEnd = -1;

        for (PlannerEvent event : events) {
            // Minutes from midnight, clamped to the day: an event that started yesterday gets top
            // 0, and one ending tomorrow gets bottom 1440.
            float top = Math.max(0, (event.getStartDateInSeconds() * 1000L - dayStart) / 60000f);
            float bottom = Math.min(HOURS * 60, (event.getEndDateInSeconds() * 1000L - dayStart) / 60000f);
            // Short events are stretched to minDuration without passing midnight: 9:00-9:05 gives
            // 540-560, and 23:50-23:55 gives 1430-1440.
            bottom = Math.max(bottom, Math.min(HOURS * 60, top + minDuration));

            // A cluster is a run of events chained by overlap. Once an event starts at or after
            // the latest end seen so far, the previous cluster's column count is final and it can
            // be closed.
            if (top >= clusterEnd && !cluster.isEmpty()) {
                closeCluster(cluster, columnsEnd.size());
                cluster.clear();
                columnsEnd.clear();
            }

            // First fit: reuse the first column whose last event has ended by this start. For A
            // 9:00-10:00, B 9:30-11:00 and C 10:00-10:30, A takes column 0, B opens column 1, and
            // C reuses column 0 because A ended at 600.
            int column = -1;
            for (int i = 0; i < columnsEnd.size(); i++) {
                if (columnsEnd.get(i) <= top) {
                    column = i;
                    columnsEnd.set(i, bottom);
                    break;
                }
            }
            if (column == -1) {
                column = columnsEnd.size();
                columnsEnd.add(bottom);
            }

            // Left and right hold the column index for now; closeCluster divides them by the
            // column count, so in that example A and C span 0-0.5 and B spans 0.5-1.
            EventRect eventRect = new EventRect(event, new RectF(column, top, column + 1, bottom));
            cluster.add(eventRect);
            clusterEnd = Math.max(clusterEnd, bottom);
        }
        // Closes the last cluster; with no events the cluster is empty and the loop in
        // closeCluster never divides.
        closeCluster(cluster, columnsEnd.size());
    }

    /**
     * Every rect in a cluster gets the same width, 1/columns, even at times when fewer of its
     * events overlap.
     */
    private void closeCluster(List<EventRect> cluster, int columns) {
        for (EventRect eventRect : cluster) {
            eventRect.layout.left = eventRect.layout.left / columns;
            eventRect.layout.right = eventRect.layout.right / columns;
            mEventRects.add(eventRect);
        }
    }

    // - - - Drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the whole day's height plus the header; resolveSize keeps the smaller size
        // under AT_MOST and the given size under EXACTLY, and scrolling reaches the rest.
        int desiredHeight = (int) (getHeaderRowHeight() + HOURS * mHourHeight);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The labels and the header column width are built lazily on the first draw, then cached.
        if (mHourLabels == null) {
            mHourLabels = getHourLabels();
            mHeaderColumnWidth = 0;
            for (String label : mHourLabels) {
                mHeaderColumnWidth = Math.max(mHeaderColumnWidth, mHourTextPaint.measureText(label));
            }
            mHeaderColumnWidth += mPadding * 4;
        }

        float width = getWidth();
        float height = getHeight();
        float headerHeight = getHeaderRowHeight();

        // Waits for a real height so the clamp below uses the right maximum. For today it shows
        // the hour before now (14:20 opens at 13:00); for any other day it opens at
        // DEFAULT_FIRST_HOUR.
        if (mScrollToDefaultHour && height > 0) {
            mScrollToDefaultHour = false;
            int firstHour = isToday() ? Math.max(0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 1) : DEFAULT_FIRST_HOUR;
            mScrollY = firstHour * mHourHeight;
        }
        // Clamped on every draw because a new size or header height can move the maximum.
        mScrollY = Math.max(0, Math.min(mScrollY, getMaxScrollY()));

        // Day column and header column
        mBackgroundPaint.setColor(isToday() ? mTodayBackgroundColor : mDayBackgroundColor);
        canvas.drawRect(mHeaderColumnWidth, headerHeight, width, height, mBackgroundPaint);
        mBackgroundPaint.setColor(mHeaderColumnBackgroundColor);
        canvas.drawRect(0, headerHeight, mHeaderColumnWidth, height, mBackgroundPaint);

        // Hours
        canvas.save();
        // Clips below the header so scrolled hours and events are not drawn over it.
        canvas.clipRect(0, headerHeight, width, height);
        mSeparatorPaint.setColor(mHourSeparatorColor);
        mHourTextPaint.setColor(mHourTextColor);
        // Offset that centres text vertically on y, so each label sits on its separator line.
        float textOffset = -(mHourTextPaint.ascent() + mHourTextPaint.descent()) / 2f;
        for (int hour = 0; hour < HOURS; hour++) {
            float y = headerHeight + hour * mHourHeight - mScrollY;
            // Skips hours that lie wholly outside the visible band.
            if (y + mHourHeight < headerHeight || y > height) {
                continue;
            }
            // Hour 0 gets no line or label; midnight is the top edge of the column.
            if (hour > 0) {
                canvas.drawLine(mHeaderColumnWidth, y, width, y, mSeparatorPaint);
                canvas.drawText(mHourLabels[hour], mHeaderColumnWidth - mPadding * 2, y + textOffset, mHourTextPaint);
            }
        }

        // Timed events
        float dayLeft = mHeaderColumnWidth + mEventMargin;
        // The event area ends one padding before the right edge.
        float dayWidth = width - dayLeft - mPadding;
        for (EventRect eventRect : mEventRects) {
            RectF layout = eventRect.layout;
            // Minutes become pixels: top 570 is 9.5 hours, so 9.5 * mHourHeight below the header,
            // minus the scroll. Width fractions scale the day width, and the margins leave gaps
            // between neighbouring events.
            eventRect.rect.set(
                    dayLeft + layout.left * dayWidth + mEventMargin,
                    headerHeight + layout.top / 60f * mHourHeight - mScrollY + mEventMargin,
                    dayLeft + layout.right * dayWidth - mEventMargin,
                    headerHeight + layout.bottom / 60f * mHourHeight - mScrollY - mEventMargin);
            drawEvent(canvas, eventRect);
        }
        canvas.restore();

        // Header row: the day number and the all-day events
        mBackgroundPaint.setColor(mHeaderRowBackgroundColor);
        // Drawn after restore because the header row lies outside the clip used for the hours.
        canvas.drawRect(0, 0, width, headerHeight, mBackgroundPaint);
        mHeaderTextPaint.setColor(isToday() ? mTodayHeaderTextColor : mHourTextColor);
        // Centres the day number in the first header row, inside the header column.
        float headerTextY = mPadding + mAllDayEventHeight / 2f - (mHeaderTextPaint.ascent() + mHeaderTextPaint.descent()) / 2f;
        canvas.drawText(String.valueOf(mDay.get(Calendar.DAY_OF_MONTH)), mHeaderColumnWidth / 2f, headerTextY, mHeaderTextPaint);

        // The all-day rects are rebuilt each frame: the i-th event takes the i-th row of height
        // mAllDayEventHeight.
        mAllDayRects.clear();
        for (int i = 0; i < mAllDayEvents.size(); i++) {
            float top = mPadding + i * mAllDayEventHeight;
            EventRect eventRect = new EventRect(mAllDayEvents.get(i), null);
            eventRect.rect.set(dayLeft + mEventMargin, top + mEventMargin, dayLeft + dayWidth - mEventMargin, top + mAllDayEventHeight - mEventMargin);
            mAllDayRects.add(eventRect);
            drawEvent(canvas, eventRect);
        }
        mSeparatorPaint.setColor(mHourSeparatorColor);
        canvas.drawLine(0, headerHeight, width, headerHeight, mSeparatorPaint);
    }

    private void drawEvent(Canvas canvas, EventRect eventRect) {
        RectF rect = eventRect.rect;
        // Nothing is drawn for empty or inverted rects, which the margins can produce for tiny
        // events or a very narrow view.
        if (rect.height() <= 0 || rect.width() <= 0) {
            return;
        }

        mEventPaint.setColor(eventRect.event.getColor());
        canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mEventPaint);

        float availableWidth = rect.width() - mPadding * 2;
        if (availableWidth <= 0) {
            return;
        }
        mEventTextPaint.setColor(mEventTextColor);
        // The title is truncated with an ellipsis to the width inside the padding.
        CharSequence title = TextUtils.ellipsize(eventRect.event.getTitle(), mEventTextPaint, availableWidth, TextUtils.TruncateAt.END);
        float textHeight = mEventTextPaint.descent() - mEventTextPaint.ascent();
        // Rects shorter than one line plus its padding get the title centred vertically; taller
        // ones put it at the top.
        float textY = rect.height() < textHeight + mPadding * 2
                ? rect.centerY() - (mEventTextPaint.ascent() + mEventTextPaint.descent()) / 2f
                : rect.top + mPadding - mEventTextPaint.ascent();

        canvas.save();
        // Clipped so the text cannot spill past the event's shape.
        canvas.clipRect(rect);
        canvas.drawText(title, 0, title.length(), rect.left + mPadding, textY, mEventTextPaint);
        canvas.restore();
    }

    private String[] getHourLabels() {
        String[] labels = new String[HOURS];
        DateTime midnight = new DateTime().withTimeAtStartOfDay();
        // The zone's next transition falling before tomorrow's midnight means today has a clock
        // change.
        if (midnight.getZone().nextTransition(midnight.getMillis()) < midnight.plusDays(1).getMillis()) {
            // Today's offset changes, so some hours may not exist; label from the next day.
            midnight = midnight.plusDays(1).withTimeAtStartOfDay();
        }
        for (int hour = 0; hour < HOURS; hour++) {
            // In the layout editor the labels are plain hour numbers.
            labels[hour] = isInEditMode()
                    ? String.valueOf(hour)
                    : PlannerFormatter.INSTANCE.getHours(getContext(), midnight.withHourOfDay(hour));
        }
        return labels;
    }

    private float getHeaderRowHeight() {
        // At least one row is kept so the day number has room: with padding 4dp, rows of 24dp and
        // two all-day events, the height is 8 + 48 = 56dp.
        return mPadding * 2 + Math.max(1, mAllDayEvents.size()) * mAllDayEventHeight;
    }

    private float getMaxScrollY() {
        // Content height minus the visible height of the hours area, never negative; when the view
        // is taller than the day, the maximum is 0 and nothing scrolls.
        return Math.max(0, HOURS * mHourHeight - (getHeight() - getHeaderRowHeight()));
    }

    // - - - Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event; its onDown returns true, so it receives the whole
        // gesture.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Drives flings: each frame copies the scroller's position and invalidates again until the
        // fling ends.
        if (mScroller.computeScrollOffset()) {
            mScrollY = mScroller.getCurrY();
            invalidate();
        }
    }

    @Nullable
    private EventRect findEventAt(float x, float y) {
        // The touch's y picks the list, header row or hours, and both lists hold pixel rects from
        // the last draw.
        List<EventRect> rects = y < getHeaderRowHeight() ? mAllDayRects : mEventRects;
        // Searched backwards so the rect drawn last, which is on top, wins.
        for (int i = rects.size() - 1; i >= 0; i--) {
            if (rects.get(i).rect.contains(x, y)) {
                return rects.get(i);
            }
        }
        return null;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops any running fling.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only mostly-vertical drags scroll; distanceY is positive when the finger moves up,
            // which brings later hours into view.
            if (Math.abs(distanceY) >= Math.abs(distanceX)) {
                mScrollY = Math.max(0, Math.min(mScrollY + distanceY, getMaxScrollY()));
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Mostly-horizontal flings never scroll the hours: they change the day, or do nothing
            // when swipe is off or the travel is under mMinSwipeDistance.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (mHorizontalSwipeEnabled && e1 != null && Math.abs(e2.getX() - e1.getX()) > mMinSwipeDistance) {
                    Calendar day = (Calendar) mDay.clone();
                    // A leftward fling, with negative velocity, goes to the next day.
                    day.add(Calendar.DAY_OF_YEAR, velocityX < 0 ? 1 : -1);
                    goToDate(day);
                }
                return true;
            }

            // The scroll offset grows as content moves up, so the velocity is negated; the fling
            // is bounded by 0 and the maximum scroll.
            mScroller.fling(0, (int) mScrollY, 0, (int) -velocityY, 0, 0, 0, (int) getMaxScrollY());
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            EventRect eventRect = findEventAt(e.getX(), e.getY());
            if (eventRect != null && mEventClickListener != null) {
                // The listener gets a copy, so its changes don't touch the rect reused on the next
                // draw.
                mEventClickListener.onEventClick(eventRect.event, new RectF(eventRect.rect));
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            EventRect eventRect = findEventAt(e.getX(), e.getY());
            if (eventRect != null && mEventLongPressListener != null) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                mEventLongPressListener.onEventLongPress(eventRect.event, new RectF(eventRect.rect));
            }
        }
    }

    // - - - Helpers

    private boolean isToday() {
        // Checked against the clock on each call, so the today colours switch on the first redraw
        // after midnight.
        return isSameDay(mDay, Calendar.getInstance());
    }

    private long getDayEnd() {
        Calendar end = (Calendar) mDay.clone();
        end.add(Calendar.DAY_OF_YEAR, 1);
        return end.getTimeInMillis();
    }

    /**
     * Works on a clone, so the caller's Calendar is unchanged; the time zone and date fields stay
     * as given.
     */
    static Calendar startOfDay(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Compares each Calendar's own year and day of year; the time of day is ignored.
     */
    static boolean isSameDay(Calendar day1, Calendar day2) {
        return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR)
                && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * An event and where it is drawn: rect in view pixels, layout in minutes and width fractions
     * for timed events.
     */
    private static class EventRect {
        final PlannerEvent event;
        final RectF layout;
        final RectF rect = new RectF();

        /**
         * layout is null for all-day events, which are placed only through rect.
         */
        EventRect(PlannerEvent event, RectF layout) {
            this.event = event;
            this.layout = layout;
        }
    }

    // - - - Listeners

    public interface DayChangeListener {
        /**
         * The events to show for the day, given at its start (local midnight).
         */
        List<PlannerEvent> onDayChange(@NonNull Calendar day);
    }

    public interface EventClickListener {
        void onEventClick(PlannerEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(PlannerEvent event, RectF eventRect);
    }

    public interface ScrollListener {
        /**
         * The day shown changed.
         */
        void onFirstVisibleDayChanged(Calendar oldFirstVisibleDay, Calendar newFirstVisibleDay);

        /**
         * The day shown changed; day is its start.
         */
        void onSelectedDateChange(Calendar day);
    }
}
