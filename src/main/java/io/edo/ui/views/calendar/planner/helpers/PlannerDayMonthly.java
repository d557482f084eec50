/*
 * Holds one cell of the month grid: its value, whether it is in this month and is today, a code
 * string, its week of year, its events and its index on the month view. It is a value class.
 * equals and hashCode cover all seven fields, including the mutable event list and index. Changing
 * either one after storing the object in a hash-based collection therefore changes its hash. The
 * componentN accessors return the fields in constructor order.
 */
package io.edo.ui.views.calendar.planner.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class PlannerDayMonthly {
    private final int value;
    private final boolean isThisMonth;
    private final boolean isToday;
    @NonNull
    private final String code;
    private final int weekOfYear;
    /**
     * The list passed to the constructor or to setDayEvents is stored by reference, so the caller
     * and this cell share one list.
     */
    @NonNull private ArrayList<PlannerEvent> dayEvents;
    private int indexOnMonthView;

    public final int getValue() {
        return this.value;
    }

    public final boolean isThisMonth() {
        return this.isThisMonth;
    }

    public final boolean isToday() {
        return this.isToday;
    }

    @NonNull
    public final String getCode() {
        return this.code;
    }

    public final int getWeekOfYear() {
        return this.weekOfYear;
    }

    @NonNull
    public final ArrayList<PlannerEvent> getDayEvents() {
        return this.dayEvents;
    }

    /**
     * The parameter is a raw ArrayList, so the compiler does not check that its elements are
     * PlannerEvent.
     */
    public final void setDayEvents(@NonNull ArrayList dayEvents) {
        this.dayEvents = dayEvents;
    }

    public final int getIndexOnMonthView() {
        return this.indexOnMonthView;
    }

    public final void setIndexOnMonthView(int indexOnMonthView) {
        this.indexOnMonthView = indexOnMonthView;
    }

    public PlannerDayMonthly(int value, boolean isThisMonth, boolean isToday, @NonNull String code, int weekOfYear, @NonNull ArrayList dayEvents, int indexOnMonthView) {
        this.value = value;
        this.isThisMonth = isThisMonth;
        this.isToday = isToday;
        this.code = code;
        this.weekOfYear = weekOfYear;
        this.dayEvents = dayEvents;
        this.indexOnMonthView = indexOnMonthView;
    }

    /**
     * Positional accessors that mirror the getters, from component1 (value) to component7
     * (indexOnMonthView).
     */
    public final int component1() {
        return this.value;
    }

    public final boolean component2() {
        return this.isThisMonth;
    }

    public final boolean component3() {
        return this.isToday;
    }

    @NonNull
    public final String component4() {
        return this.code;
    }

    public final int component5() {
        return this.weekOfYear;
    }

    @NonNull
    public final ArrayList component6() {
        return this.dayEvents;
    }

    public final int component7() {
        return this.indexOnMonthView;
    }

    @NonNull
    public String toString() {
        return "PlannerDayMonthly(value=" + this.value + ", isThisMonth=" + this.isThisMonth + ", isToday=" + this.isToday + ", code=" + this.code + ", weekOfYear=" + this.weekOfYear + ", dayEvents=" + this.dayEvents + ", indexOnMonthView=" + this.indexOnMonthView + ')';
    }

    public int hashCode() {
        // Uses a 31-multiplier hash over the same fields equals compares, with booleans counting
        // as 1 or 0. For example, value 5 and isThisMonth true gives 5*31+1 = 156 before the next
        // step.
        int result = this.value;
        result = result * 31 + (this.isThisMonth ? 1 : 0);
        result = result * 31 + (this.isToday ? 1 : 0);
        result = result * 31 + (this.code != null ? this.code.hashCode() : 0);
        result = result * 31 + this.weekOfYear;
        result = result * 31 + (this.dayEvents != null ? this.dayEvents.hashCode() : 0);
        return result * 31 + this.indexOnMonthView;
    }

    /**
     * True for the same instance, or for another PlannerDayMonthly whose seven fields all match.
     * The event lists compare with ArrayList.equals, so they must hold equal events in the same
     * order.
     */
    public boolean equals(@Nullable Object o) {
        if (this != o) {
            if (o instanceof PlannerDayMonthly) {
                PlannerDayMonthly other = (PlannerDayMonthly) o;
                if (this.value == other.value && this.isThisMonth == other.isThisMonth && this.isToday == other.isToday && this.code.equals(other.code) && this.weekOfYear == other.weekOfYear && this.dayEvents.equals(other.dayEvents) && this.indexOnMonthView == other.indexOnMonthView) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
