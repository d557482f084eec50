/*
 * Draws a week as seven equal columns of weekday names and day numbers, and turns taps and
 * horizontal flings into selection and week changes. The shared state is mFirstDay, the first day
 * of the shown week, and mSelectedDay, kept at a day's start. onDraw lays out seven days from
 * mFirstDay, taps select within that week through selectDay, and flings shift both fields by whole
 * weeks through moveWeeks. setSelectedDay is the outside entry and moves the strip to the week
 * containing the day. Tap selection notifies the DateSelectedChangeListener, and week changes
 * notify the ScrollListener.
 */
package io.edo.ui.views.calendar.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;

import io.edo.ui.views.calendar.planner.helpers.PlannerConfig;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;

import java.util.Calendar;

/**
 * The strip of the seven days of a week above the day timeline: weekday names, and day numbers
 * with the selected day in a circle. A tap selects a day; a horizontal fling moves to the next or
 * previous week, and the selection moves with it to the same weekday. Weeks start on Sunday or
 * Monday as the user's preference says.
 *
 * The selected day is drawn in the focus colours, or in the "same day" focus colours when it is
 * today; today, when not selected, has its number in the focus text colour.
 */
public class TimeTableWeekHeaderView extends View {

    private static final int DAYS = 7;

    /**
     * Selected day at its start; after init, setSelectedDay, a tap or a fling, it is one of the
     * seven days from mFirstDay.
     */
    private Calendar mSelectedDay;
    /**
     * First day of the shown week, Sunday or Monday as getFirstDayOfWeek decides.
     */
    private Calendar mFirstDay;
    /**
     * Weekday names starting from Monday, built on the first draw and then kept.
     */
    private String[] mDayLabels;

    private DateSelectedChangeListener mDateSelectedChangeListener;
    private ScrollListener mScrollListener;

    @ColorInt private int mHeaderDayLabelTextColor = Color.BLACK;
    @ColorInt private int mHeaderWeekLabelTextColor = Color.GRAY;
    @ColorInt private int mFocusTextColor = Color.RED;
    @ColorInt private int mFocusBackgroundColor = Color.LTGRAY;
    @ColorInt private int mFocusSameDayTextColor = Color.WHITE;
    @ColorInt private int mFocusSameDayBackgroundColor = Color.RED;

    private final TextPaint mWeekLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mDayLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mPadding;
    private float mCircleRadius;
    private float mMinSwipeDistance;
    private GestureDetector mGestureDetector;

    public TimeTableWeekHeaderView(Context context) {
        super(context);
        init(context);
    }

    public TimeTableWeekHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeTableWeekHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mPadding = dp(6);
        mCircleRadius = dp(16);
        mMinSwipeDistance = dp(60);

        mWeekLabelPaint.setTextSize(sp(12));
        mWeekLabelPaint.setTextAlign(Paint.Align.CENTER);
        mDayLabelPaint.setTextSize(sp(15));
        mDayLabelPaint.setTextAlign(Paint.Align.CENTER);

        // Starts on today, showing the week that contains it.
        mSelectedDay = TimeTableDayView.startOfDay(Calendar.getInstance());
        mFirstDay = getFirstDayOfWeek(mSelectedDay);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture so that taps and flings are delivered.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The column comes from x, each column being a seventh of the width; x equal to
                // the width would give 7, hence the clamp to 0-6.
                int column = (int) (e.getX() / (getWidth() / (float) DAYS));
                column = Math.max(0, Math.min(DAYS - 1, column));
                // The day is counted from mFirstDay, so a tap always selects within the shown
                // week.
                Calendar day = (Calendar) mFirstDay.clone();
                day.add(Calendar.DAY_OF_YEAR, column);
                selectDay(day);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly-horizontal fling with more than mMinSwipeDistance of travel
                // changes the week; a leftward one goes forward.
                if (e1 != null && Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(e2.getX() - e1.getX()) > mMinSwipeDistance) {
                    moveWeeks(velocityX < 0 ? 1 : -1);
                    return true;
                }
                // Unhandled flings fall through to super.onTouchEvent.
                return false;
            }
        });
    }

    // - - - Public API

    /**
     * A copy of the selected day, at its start.
     */
    public Calendar getSelectedDay() {
        return (Calendar) mSelectedDay.clone();
    }

    /**
     * Selects the day without telling the DateSelectedChangeListener. When the day is in another
     * week the strip moves there and the scroll listener is told.
     */
    public void setSelectedDay(Calendar day) {
        if (day == null) {
            return;
        }
        // Normalized before use, so a time of day in the argument has no effect.
        mSelectedDay = TimeTableDayView.startOfDay(day);

        Calendar firstDay = getFirstDayOfWeek(mSelectedDay);
        // The strip moves, and the listener is told, only when the new day lies in another week.
        if (!TimeTableDayView.isSameDay(firstDay, mFirstDay)) {
            Calendar oldFirstDay = mFirstDay;
            mFirstDay = firstDay;
            if (mScrollListener != null) {
                mScrollListener.onFirstVisibleDayChanged((Calendar) oldFirstDay.clone(), (Calendar) mFirstDay.clone());
            }
        }
        invalidate();
    }

    public void setDateSelectedChangeListener(DateSelectedChangeListener listener) {
        mDateSelectedChangeListener = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    /**
     * Colour of the day numbers.
     */
    public void setHeaderDayLabelTextColor(@ColorInt int color) {
        mHeaderDayLabelTextColor = color;
        invalidate();
    }

    /**
     * Colour of the weekday names.
     */
    public void setHeaderWeekLabelTextColor(@ColorInt int color) {
        mHeaderWeekLabelTextColor = color;
        invalidate();
    }

    public void setFocusTextColor(@ColorInt int color) {
        mFocusTextColor = color;
        invalidate();
    }

    public void setFocusBackgroundColor(@ColorInt int color) {
        mFocusBackgroundColor = color;
        invalidate();
    }

    public void setFocusSameDayTextColor(@ColorInt int color) {
        mFocusSameDayTextColor = color;
        invalidate();
    }

    public void setFocusSameDayBackgroundColor(@ColorInt int color) {
        mFocusSameDayBackgroundColor = color;
        invalidate();
    }

    // - - - Selection

    private void selectDay(Calendar day) {
        // Tapping the already selected day does nothing and notifies no one.
        if (TimeTableDayView.isSameDay(day, mSelectedDay)) {
            return;
        }
        Calendar oldDay = mSelectedDay;
        // No week change is needed here because taps only reach days of the shown week.
        mSelectedDay = TimeTableDayView.startOfDay(day);
        invalidate();

        if (mDateSelectedChangeListener != null) {
            mDateSelectedChangeListener.onDateSelectedChange((Calendar) oldDay.clone(), (Calendar) mSelectedDay.clone());
        }
    }

    private void moveWeeks(int weeks) {
        Calendar oldFirstDay = mFirstDay;
        // Cloned before adding so oldFirstDay still holds the previous week for the listener.
        mFirstDay = (Calendar) mFirstDay.clone();
        mFirstDay.add(Calendar.DAY_OF_YEAR, weeks * DAYS);
        mSelectedDay = (Calendar) mSelectedDay.clone();
        // The selection keeps its weekday: a selected Wednesday moves to next week's Wednesday.
        // Only the scroll listener is told, not the DateSelectedChangeListener.
        mSelectedDay.add(Calendar.DAY_OF_YEAR, weeks * DAYS);
        invalidate();

        if (mScrollListener != null) {
            mScrollListener.onFirstVisibleDayChanged((Calendar) oldFirstDay.clone(), (Calendar) mFirstDay.clone());
        }
    }

    private Calendar getFirstDayOfWeek(Calendar day) {
        int firstDayOfWeek = isSundayFirst() ? Calendar.SUNDAY : Calendar.MONDAY;
        Calendar first = TimeTableDayView.startOfDay(day);
        // Days back to the week start: a Wednesday (4) with Monday first (2) gives 2, back to
        // Monday, and a Sunday (1) gives 6, back to the previous Monday. Adding DAYS keeps the
        // dividend non-negative.
        int offset = (first.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS) % DAYS;
        first.add(Calendar.DAY_OF_YEAR, -offset);
        return first;
    }

    private boolean isSundayFirst() {
        // Read from PlannerConfig on each call; in the layout editor the week starts on Monday.
        return !isInEditMode() && new PlannerConfig(getContext()).isSundayFirst();
    }

    // - - - Drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float weekLabelHeight = mWeekLabelPaint.descent() - mWeekLabelPaint.ascent();
        // Three paddings: above the names, between the names and the circle, and below the circle.
        int desiredHeight = (int) (mPadding * 3 + weekLabelHeight + mCircleRadius * 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDayLabels == null) {
            mDayLabels = getDayLabels();
        }

        float columnWidth = getWidth() / (float) DAYS;
        float weekLabelY = mPadding - mWeekLabelPaint.ascent();
        // The circle centre sits a padding below the name line, plus one radius.
        float circleCenterY = mPadding * 2 + (mWeekLabelPaint.descent() - mWeekLabelPaint.ascent()) + mCircleRadius;
        // Baseline that centres the number on the circle's centre.
        float dayLabelY = circleCenterY - (mDayLabelPaint.ascent() + mDayLabelPaint.descent()) / 2f;
        // Shrinks the circle on narrow views so neighbouring circles don't overlap.
        float radius = Math.min(mCircleRadius, columnWidth / 2f);

        // Today is read on every draw, so the highlight follows the clock.
        Calendar today = Calendar.getInstance();
        mWeekLabelPaint.setColor(mHeaderWeekLabelTextColor);

        for (int i = 0; i < DAYS; i++) {
            Calendar day = (Calendar) mFirstDay.clone();
            day.add(Calendar.DAY_OF_YEAR, i);
            float centerX = columnWidth * i + columnWidth / 2f;

            // Calendar counts from Sunday (1), the labels from Monday.
            int labelIndex = (day.get(Calendar.DAY_OF_WEEK) + 5) % DAYS;
            // For example, Sunday (1) maps to index 6 and Monday (2) to index 0.
            canvas.drawText(mDayLabels[labelIndex], centerX, weekLabelY, mWeekLabelPaint);

            boolean isToday = TimeTableDayView.isSameDay(day, today);
            boolean isSelected = TimeTableDayView.isSameDay(day, mSelectedDay);
            int textColor = mHeaderDayLabelTextColor;
            if (isSelected) {
                mCirclePaint.setColor(isToday ? mFocusSameDayBackgroundColor : mFocusBackgroundColor);
                canvas.drawCircle(centerX, circleCenterY, radius, mCirclePaint);
                textColor = isToday ? mFocusSameDayTextColor : mFocusTextColor;
            } else if (isToday) {
                textColor = mFocusTextColor;
            }

            mDayLabelPaint.setColor(textColor);
            // Today and the selected day are bold, whichever colours apply.
            mDayLabelPaint.setFakeBoldText(isToday || isSelected);
            canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), centerX, dayLabelY, mDayLabelPaint);
        }
    }

    /**
     * Short weekday names from Monday to Sunday.
     */
    private String[] getDayLabels() {
        String[] labels = new String[DAYS];
        for (int i = 0; i < DAYS; i++) {
            // Passes 1 to 7 to the formatter; the layout editor shows the numbers themselves.
            labels[i] = isInEditMode() ? String.valueOf(i + 1) : PlannerFormatter.INSTANCE.getDayOfWeekNameShort(i + 1);
        }
        return labels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector handles every touch; its onDown returns true, so taps and flings can
        // complete.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public interface DateSelectedChangeListener {
        void onDateSelectedChange(Calendar oldDay, Calendar selectedDay);
    }

    public interface ScrollListener {
        void onFirstVisibleDayChanged(Calendar oldFirstVisibleDay, Calendar newFirstVisibleDay);
    }
}
