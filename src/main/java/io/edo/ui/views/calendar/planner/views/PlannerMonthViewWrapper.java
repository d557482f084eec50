/*
 * Builds its view tree once, on the first updateDays: a header row holding a week-number spacer
 * and seven weekday labels, then six week rows, each with a week-number view and seven vertical
 * cells, all kept in lists in grid order. Every later updateDays reads colours and flags from
 * PlannerConfig again, takes week numbers from every seventh day and refills each cell with new
 * day number and event views. The thin grid lines come from one-pixel margins between rows and
 * cells, through which this layout's own background shows.
 */
package io.edo.ui.views.calendar.planner.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.edo.ui.views.calendar.planner.helpers.PlannerConfig;
import io.edo.ui.views.calendar.planner.helpers.PlannerDayMonthly;
import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;
import io.edo.utils.Colors;

import java.util.ArrayList;
import java.util.List;

/**
 * The month grid: a row of weekday names over six week rows of seven day cells. Each cell shows
 * its day number and, below it, the titles of its events on their colours, as many as fit. The
 * views are built in code the first time days are set and reused afterwards.
 */
public class PlannerMonthViewWrapper extends LinearLayout {

    private static final int DAYS_IN_WEEK = 7;
    private static final int WEEKS = 6;
    private static final float OTHER_MONTH_ALPHA = 0.4f;

    /**
     * The 42 cells in row order, so cell i shows days.get(i); while empty, the grid has not been
     * built, which updateDays uses as its check.
     */
    private final List<LinearLayout> mDayCells = new ArrayList<>();
    /**
     * One per week row, six in all.
     */
    private final List<TextView> mWeekNumberViews = new ArrayList<>();
    private final List<TextView> mDayLabelViews = new ArrayList<>();
    /**
     * The empty slot above the week numbers, shown with them.
     */
    private View mWeekNumberSpacer;
    /**
     * Created once in init; its colours and flags are read again on each updateDays, so changed
     * preferences show on the next update.
     */
    private PlannerConfig mConfig;

    public PlannerMonthViewWrapper(Context context) {
        super(context);
        init(context);
    }

    public PlannerMonthViewWrapper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlannerMonthViewWrapper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors so each one gets the vertical orientation and a config.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        mConfig = new PlannerConfig(context);
    }

    /**
     * Shows the given days, which run in grid order from the top left cell; a click on a cell is
     * passed to the listener with that cell's day.
     */
    public void updateDays(@NonNull List<PlannerDayMonthly> days, @Nullable final OnDayClickListener listener) {
        // Built only once; later calls reuse the same cells and labels.
        if (mDayCells.isEmpty()) {
            buildGrid();
        }

        int textColor = mConfig.getTextColor();
        // With the grid switched off the colour is 0, fully transparent, so the gaps between cells
        // show what lies behind the view.
        int dividerColor = mConfig.showMonthlyViewGrid() ? mConfig.getDividerColor() : 0;
        // This colour shows only through the divider margins, because the labels, week numbers and
        // cells all get the opaque background colour.
        setBackgroundColor(dividerColor);

        List<String> dayLabels = PlannerFormatter.INSTANCE.getWeekDayLetters(getContext());
        // Bounded by both sizes, so a shorter label list leaves the remaining labels as they were.
        for (int i = 0; i < mDayLabelViews.size() && i < dayLabels.size(); i++) {
            TextView label = mDayLabelViews.get(i);
            label.setText(dayLabels.get(i));
            label.setTextColor(textColor);
            label.setBackgroundColor(mConfig.getBackgroundColor());
        }

        boolean showWeekNumbers = mConfig.showMonthlyViewWeekNumbers();
        mWeekNumberSpacer.setVisibility(showWeekNumbers ? VISIBLE : GONE);
        for (int week = 0; week < mWeekNumberViews.size(); week++) {
            TextView weekNumber = mWeekNumberViews.get(week);
            weekNumber.setVisibility(showWeekNumbers ? VISIBLE : GONE);
            weekNumber.setTextColor(textColor);
            weekNumber.setBackgroundColor(mConfig.getBackgroundColor());
            // Week row w starts at day index w * 7; week 2, for example, takes its number from
            // days.get(14), and the text is cleared when the list is shorter than that.
            int firstDayOfWeek = week * DAYS_IN_WEEK;
            weekNumber.setText(firstDayOfWeek < days.size() ? String.valueOf(days.get(firstDayOfWeek).getWeekOfYear()) : "");
        }

        for (int i = 0; i < mDayCells.size(); i++) {
            LinearLayout cell = mDayCells.get(i);
            // The old day number and event views are dropped before new ones are added, or each
            // update would stack onto the last.
            cell.removeAllViews();
            cell.setBackgroundColor(mConfig.getBackgroundColor());

            // Cells beyond the given days stay blank and lose their old listener, so a tap cannot
            // open a day from an earlier update.
            if (i >= days.size()) {
                cell.setOnClickListener(null);
                continue;
            }

            final PlannerDayMonthly day = days.get(i);
            cell.addView(getDayNumberView(day, textColor));
            for (PlannerEvent event : day.getDayEvents()) {
                cell.addView(getEventView(event, day.isThisMonth()));
            }

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // A null listener makes the tap do nothing; the day is captured per cell
                        // at update time.
                        listener.onDayClick(view, day);
                    }
                }
            });
        }
    }

    private void buildGrid() {
        Context context = getContext();
        // Half a dp, cut to whole pixels but never under one; at a density of 1.0, 0.5 rounds down
        // to 0 and becomes 1.
        int divider = Math.max(1, (int) dp(0.5f));

        LinearLayout labelsRow = new LinearLayout(context);
        labelsRow.setOrientation(HORIZONTAL);
        addView(labelsRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mWeekNumberSpacer = getWeekNumberView(context);
        // As wide as the week-number column below, so the weekday labels stay over their cells.
        labelsRow.addView(mWeekNumberSpacer, new LayoutParams((int) dp(24), LayoutParams.MATCH_PARENT));
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setPadding(0, (int) dp(4), 0, (int) dp(4));
            label.setSingleLine(true);
            labelsRow.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            mDayLabelViews.add(label);
        }
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout weekRow = new LinearLayout(context);
            weekRow.setOrientation(HORIZONTAL);
            // Height 0 with weight 1 shares the height left under the labels equally among the six
            // rows.
            LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
            rowParams.topMargin = divider;
            addView(weekRow, rowParams);

            TextView weekNumber = getWeekNumberView(context);
            weekRow.addView(weekNumber, new LayoutParams((int) dp(24), LayoutParams.MATCH_PARENT));
            mWeekNumberViews.add(weekNumber);

            for (int day = 0; day < DAYS_IN_WEEK; day++) {
                LinearLayout cell = new LinearLayout(context);
                cell.setOrientation(VERTICAL);
                cell.setPadding(divider, 0, divider, 0);
                LayoutParams cellParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                // The first cell of a row gets no left margin, so no line is drawn between it and
                // the week-number column.
                if (day > 0) {
                    cellParams.leftMargin = divider;
                }
                weekRow.addView(cell, cellParams);
                mDayCells.add(cell);
            }
        }
    }

    private TextView getWeekNumberView(Context context) {
        TextView weekNumber = new TextView(context);
        weekNumber.setGravity(Gravity.CENTER_HORIZONTAL);
        weekNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        weekNumber.setPadding(0, (int) dp(4), 0, 0);
        // Hidden until updateDays reads whether week numbers should show.
        weekNumber.setVisibility(GONE);
        return weekNumber;
    }

    private TextView getDayNumberView(PlannerDayMonthly day, int textColor) {
        TextView number = new TextView(getContext());
        number.setText(String.valueOf(day.getValue()));
        number.setGravity(Gravity.CENTER_HORIZONTAL);
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        number.setPadding(0, (int) dp(2), 0, (int) dp(2));
        if (day.isToday()) {
            number.setTextColor(mConfig.getAccentColor());
            number.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            number.setTextColor(textColor);
        }
        // Days outside the target month are faded to 0.4.
        number.setAlpha(day.isThisMonth() ? 1f : OTHER_MONTH_ALPHA);
        return number;
    }

    private TextView getEventView(PlannerEvent event, boolean isThisMonth) {
        TextView eventView = new TextView(getContext());
        int color = event.getColor();
        eventView.setText(event.getTitle());
        eventView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        eventView.setSingleLine(true);
        eventView.setEllipsize(TextUtils.TruncateAt.END);
        eventView.setBackgroundColor(color);
        // The text colour is chosen by Colors.getVisibleColor from the two tint colours against
        // the event's own colour.
        eventView.setTextColor(Colors.getVisibleColor(color, Colors.tintColorPrimary, Colors.tintColorSecondary));
        int padding = (int) dp(2);
        eventView.setPadding(padding, 0, padding, 0);

        // The alphas multiply: a past event of another month, with dimming on, gets 0.4 * 0.5 =
        // 0.2.
        float alpha = isThisMonth ? 1f : OTHER_MONTH_ALPHA;
        if (mConfig.dimPastEvents() && event.isPastEvent()) {
            alpha *= 0.5f;
        }
        eventView.setAlpha(alpha);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) dp(1);
        eventView.setLayoutParams(params);
        return eventView;
    }

    private float dp(float value) {
        // Converts dp to pixels with the screen's density; callers cast the float to int, which
        // truncates.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface OnDayClickListener {
        void onDayClick(View view, PlannerDayMonthly dayMonthly);
    }
}
