/*
 * Collects the distinct event colors of one day in the year view, using a HashSet so a repeated
 * color is kept once. equals and hashCode depend only on that set.
 */
package io.edo.ui.views.calendar.planner.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;

public class PlannerDayYearly {
    @NonNull
    private HashSet<Integer> eventColors;

    /**
     * Returns false when the color is already present, because HashSet.add ignores duplicates.
     */
    public final boolean addColor(int color) {
        return this.eventColors.add(color);
    }

    @NonNull
    public final HashSet<Integer> getEventColors() {
        return this.eventColors;
    }

    /**
     * Replaces the whole set with the given reference; the raw parameter type leaves its element
     * type unchecked.
     */
    public final void setEventColors(@NonNull HashSet eventColors) {
        this.eventColors = eventColors;
    }

    public PlannerDayYearly(@NonNull HashSet<Integer> eventColors) {
        this.eventColors = eventColors;
    }

    @NonNull
    public String toString() {
        return "PlannerDayYearly(eventColors=" + this.eventColors + ')';
    }

    public int hashCode() {
        return this.eventColors != null ? this.eventColors.hashCode() : 0;
    }

    public boolean equals(@Nullable Object o) {
        if (this != o) {
            if (o instanceof PlannerDayYearly) {
                PlannerDayYearly other = (PlannerDayYearly) o;
                if (this.eventColors.equals(other.eventColors)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
