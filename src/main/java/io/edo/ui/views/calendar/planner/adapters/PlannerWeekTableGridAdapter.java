/*
 * Abstract RecyclerView adapter for a six-cell week grid: cell n shows the day n days after the
 * given first day of week, with a styled header and a column of empty single-line labels that
 * subclasses fill in onDate. Styling lives in public static fields shared by every instance and by
 * the static makeDateLabel, and each constructor call rewrites the colours from ETheme, so the
 * most recently built adapter sets them for all. onBindViewHolder computes the cell date, styles
 * the header through DayViewHolder.setDay, then passes the date, cut to midnight, to the subclass.
 */
package io.edo.ui.views.calendar.planner.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.UIUtils;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;

import java.util.Calendar;

public abstract class PlannerWeekTableGridAdapter extends RecyclerView.Adapter<PlannerWeekTableGridAdapter.DayViewHolder>{

    public static int todayTextColor;
    public static ColorStateList dayBackgroundColor = ETheme.backgroundColorStateList;
    public static ColorStateList daySelectedBackgroundColor = ETheme.backgroundColorStateList;
    public static ColorStateList todayBackgroundColor = Colors.getColorStateListFrom(ETheme.itemBackgroundColorAccent);
    public static int dayTextColor;
    public static int daySelectedTextColor;
    public static int otherMonthTextColor;
    public static ColorStateList otherMonthBackgroundColor = ETheme.backgroundColorStateList;
    public static Typeface dayFont = Typeface.defaultFromStyle(Typeface.BOLD);
    public static float dayFontSize = 13f;
    public static Typeface dayDescFont = Typeface.defaultFromStyle(Typeface.NORMAL);
    public static float dayDescFontSize = 11f;
    public static Typeface todayFont = Typeface.defaultFromStyle(Typeface.BOLD);
    public static float todayFontSize = 14f;

    private Calendar mCalendarToday;
    private Calendar mFirstDayOfWeek;

    public PlannerWeekTableGridAdapter(Context context, Calendar firstDayOfWeek) {

        dayBackgroundColor = ETheme.backgroundColorStateList;
        daySelectedBackgroundColor = ETheme.backgroundColorStateList;
        todayBackgroundColor = Colors.getColorStateListFrom(ETheme.itemBackgroundColorAccent);
        todayTextColor = ETheme.itemBackgroundColorAccent;
        dayTextColor = ETheme.tintColor;
        daySelectedTextColor = ETheme.tintColor;
        otherMonthTextColor = ETheme.tintColorVeryLight;
        otherMonthBackgroundColor = ETheme.backgroundColorStateList;

        mFirstDayOfWeek = firstDayOfWeek;
        mCalendarToday = Calendar.getInstance();
        // Replaces the ETheme accent assigned to todayTextColor earlier in this constructor, so
        // today's header text uses this colour.
        todayTextColor = Colors.get(R.color.edo_red_2);
    }

    /**
     * Builds a fresh Calendar from the first day's millis so mFirstDayOfWeek itself is never
     * shifted; e.g. offset 3 gives three days later at the same time of day, while offset 0 or any
     * negative offset gives the first day unchanged.
     */
    private Calendar getCalendar(int offset) {
        Calendar calendarLogicDate = Calendar.getInstance();
        calendarLogicDate.setTimeInMillis(mFirstDayOfWeek.getTimeInMillis());

        if (offset > 0) {
            calendarLogicDate.add(Calendar.DAY_OF_YEAR, offset);
        }
        return calendarLogicDate;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.grid_item_day_of_week, null);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {

        Calendar calendarLogicDate = getCalendar(position);

        final boolean isToday = MSDate.isToday(calendarLogicDate.getTimeInMillis());
        boolean isSelectedDate = MSDate.isWeekEnd(calendarLogicDate);

        holder.setDay(calendarLogicDate, isSelectedDate, isToday);

        // The time is cleared only after setDay, so onDate alone sees the date at 00:00:00.000;
        // the header was formatted from the untruncated value.
        calendarLogicDate.set(Calendar.HOUR_OF_DAY, 0);
        calendarLogicDate.set(Calendar.MINUTE, 0);
        calendarLogicDate.set(Calendar.SECOND, 0);
        calendarLogicDate.set(Calendar.MILLISECOND, 0);
        // isEvenRow is true for positions 0, 2 and 4.
        onDate(holder, position, calendarLogicDate, isSelectedDate, isToday, (position % 2) == 0);
    }

    /**
     * Hook for subclasses to fill the cell; calendar is the cell date at midnight and isWeekEnd is
     * the value MSDate.isWeekEnd returned for it.
     */
    protected abstract void onDate(PlannerWeekTableGridAdapter.DayViewHolder holder, int position, Calendar calendar, boolean isWeekEnd, boolean isToday, boolean isEvenRow);

    @Override
    public int getItemCount() {
        // Fixed at six cells, positions 0 to 5: the first day of week and the five days after it.
        return 6;
    }

    /**
     * Builds its label rows once; they survive recycling, so text set on a row stays until onDate
     * overwrites it.
     */
    public static class DayViewHolder extends RecyclerView.ViewHolder {

        public TextView tvDay;
        public TextView[] rowLabels;
        public LinearLayout llContents;
        Context context;

        public DayViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            tvDay = itemView.findViewById(R.id.tv_day);
            TextViews.setDefaultBoldTypeface(tvDay);

            llContents = itemView.findViewById(R.id.ll_day_contents);
            // Children the layout declares in ll_day_contents are dropped, so the generated rows
            // are its only content.
            llContents.removeAllViews();


            // Tablets get 14 rows and other devices 8; rowLabels has exactly that length, so
            // indexes used in onDate must stay below rowLabels.length.
            int maxLines = (AndroidOS.isTablet(context) ? 14 : 8);
            rowLabels = new TextView[maxLines];

            for (int i = 0; i < maxLines; i++) {
                TextView textView = new TextView(itemView.getContext());
                int marginPadding = (int) UIUtils.convertDpToPixel(context, 2);
                int paddingPadding = (int) UIUtils.convertDpToPixel(context, 5);
                textView.setPadding(paddingPadding, marginPadding, paddingPadding, marginPadding);

                textView.setEllipsize(null);
                textView.setMaxLines(1);
                textView.setSingleLine();
                // Style comes from the static fields as they stand when the holder is created;
                // later changes do not restyle existing rows.
                textView.setTypeface(dayDescFont);
                textView.setTextSize(dayDescFontSize);
                textView.setTextColor(dayTextColor);
                Sydalio.setText(textView, "");
                rowLabels[i] = textView;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                params.setMargins(0,marginPadding,0,marginPadding);
                llContents.addView(rowLabels[i], params);
            }
        }

        /**
         * Writes the capitalised "EEEE d" text into tvDay, then styles the header and the whole
         * cell background through makeDateLabel.
         */
        public void setDay(Calendar calendar, boolean isWeekEnd, boolean isToday) {
            MSDate logicDate = new MSDate(calendar.getTimeInMillis());
            Sydalio.setText(tvDay, Strings.capitalizingFirstLetter(logicDate.toString("EEEE d")));
            makeDateLabel(this.itemView, tvDay, isWeekEnd, isToday);
        }
    }

    /**
     * Today wins over weekend, so a weekend day that is today gets the today style. Each branch
     * sets typeface, size and colour so a recycled cell keeps nothing from its previous date, and
     * the plain branch restores button_background because the other two only change the background
     * tint.
     */
    public static void makeDateLabel(View itemView, TextView textView, boolean isWeekEnd, boolean isToday) {
        // setTextAlignment exists only from API 17, hence the version check.
        if (Build.VERSION.SDK_INT >= 17) textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

        if (isToday) {
            Views.setBackgroundTintList(itemView, todayBackgroundColor);
            textView.setTypeface(todayFont);
            textView.setTextSize(todayFontSize);
            textView.setTextColor(todayTextColor);
        } else if (isWeekEnd) {
            Views.setBackgroundTintList(itemView, otherMonthBackgroundColor);
            textView.setTypeface(dayFont);
            textView.setTextSize(dayFontSize);
            textView.setTextColor(otherMonthTextColor);
        } else {
            itemView.setBackgroundResource(R.drawable.button_background);
            textView.setTypeface(dayFont);
            textView.setTextSize(dayFontSize);
            textView.setTextColor(dayTextColor);
        }

    }

}
