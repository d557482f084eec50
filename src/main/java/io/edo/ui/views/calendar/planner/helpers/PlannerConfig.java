/*
 * Supplies the planner's display settings. Colors come from the app theme and a color resource.
 * Hour format and week start are read from the current user's preferences. The other flags and the
 * hour bounds are fixed constants.
 */
package io.edo.ui.views.calendar.planner.helpers;

import android.content.Context;

import io.edo.db.support.CurrentUser;
import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Colors;

public final class PlannerConfig {

    private Context context;

    public PlannerConfig(Context _context) {
        this.context = _context;
    }

    final public int getTextColor() {
        return ETheme.tintColor;
    }

    final public int getBackgroundColor() {
        return ETheme.backgroundColor;
    }

    final public int getAccentColor() {
        return Colors.get(R.color.edo_red_2);
    }

    final public int getDividerColor() {
        return ETheme.dividerColor;
    }

    /**
     * Read from the preferences on every call, so a changed setting takes effect the next time a
     * view asks.
     */
    final public boolean use24HourFormat() {
        return CurrentUser.getPreferences().is24HourFormat();
    }

    final public boolean isSundayFirst() {
        return CurrentUser.getPreferences().isSundayFirst();
    }

    public final boolean dimPastEvents() {
        return false;
    }

    /**
     * Together with getStartHourOfWeeklyView, this fixes the weekly view to the whole day, hours 0
     * through 24.
     */
    public final int getEndHourOfWeeklyView() {
        return 24;
    }

    public final int getStartHourOfWeeklyView() {
        return 0;
    }

    public final boolean showMonthlyViewGrid() {
        return true;
    }

    public final boolean showMonthlyViewTopBar() {
        return false;
    }

    public final boolean showMonthlyViewWeekNumbers() {
        return false;
    }
}
