/*
 * Fills a date bar with the day number, weekday name, upper-cased short month name and year, all
 * painted in one text color chosen from the focus state and, for today's date only, a completion
 * flag. The constructor looks up the four text views once from the given layout, and setDate can
 * then be called repeatedly to repaint them for any UTC timestamp.
 */
package io.edo.agenda.ui.views;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.MSDate;

public class BarDateView {

    TextView tvDay;
    TextView tvDayName;
    TextView tvMonthName;
    TextView tvYear;

    public BarDateView(View view) {
        tvDay = (TextView) view.findViewById(R.id.tv_day);
        tvDayName = (TextView) view.findViewById(R.id.tv_day_name);
        tvMonthName = (TextView) view.findViewById(R.id.tv_month_name);
        tvYear = (TextView) view.findViewById(R.id.tv_year);
    }

    /**
     * Color trace: focused, today and completed gives edo_red_2; focused, today and not completed
     * stays white; not focused and not today uses the theme bar tint whatever completed is.
     */
    public void setDate(long utcDate, boolean focused, boolean completed) {
        MSDate date = new MSDate(utcDate);
        // Returns before touching any view when one of the first three views was not found in the
        // layout, so a partial layout leaves the bar unchanged.
        if (tvDay == null || tvDayName == null || tvMonthName == null) return;

        TextViews.setDefaultBoldTypeface(tvDay);

        int textColor = focused ? Color.WHITE : ETheme.barItemTintColor;

        // the highlight color only applies when the date is today
        int todayColor = completed ? Colors.get(R.color.edo_red_2) : textColor;

        if (date.isToday()) {
            textColor = todayColor;
        }

        Sydalio.setText(tvDay, date.getDayOfMonthWithZero());
        tvDay.setTextColor(textColor);

        Sydalio.setText(tvDayName, date.toString("EEEE"));
        tvDayName.setTextColor(textColor);

        Sydalio.setText(tvMonthName, date.toString("MMM").toUpperCase());
        tvMonthName.setTextColor(textColor);

        Sydalio.setText(tvYear, date.toString("yyyy"));
        tvYear.setTextColor(textColor);
    }
}
