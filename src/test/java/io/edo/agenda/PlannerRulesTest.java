/*
 * Checks in isolation the rules the planner tests rest on: rows and days mapping both ways,
 * Sunday-first weeks, the kept planner view, the free plan's count gate and which page-menu
 * entries appear. Sign-in, launch, page opening and today's key come from PlannerJobsTest's static
 * helpers, so changes there affect both classes.
 */
package io.edo.agenda;

import static io.edo.agenda.PlannerJobsTest.launchSignedIn;
import static io.edo.agenda.TestHost.settle;
import static io.edo.agenda.PlannerJobsTest.today;
import static io.edo.agenda.TestHost.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.content_editors.PageEditorActivity;
import io.edo.agenda.app.main.planner.PlannerFragment;
import io.edo.agenda.ui.adapters.PagesDaysAdapter;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.db.EResource;
import io.edo.utils.Preferences;

/** The rules the planner jobs rest on: rows and days, the week's first day, the kept view, the free plan's count gate, the page menu's offers. */
public class PlannerRulesTest extends AppTestCase {

    @Test
    public void aRowAndItsDayMapBothWays() {
        MainActivity main = launchSignedIn("rules.rows@example.com");
        PagesDaysAdapter days = (PagesDaysAdapter) ((PlannerFragment) PlannerJobsTest.tab(main)).mAdapter;
        // The middle row is today's (checked at the end); offsets of up to 400 days either side
        // cover month and year boundaries.
        int middle = days.getItemCount() / 2;
        for (int offset : new int[]{-400, -1, 0, 1, 31, 400}) {
            // Each row's date, converted to a page key, must map back to the same row; for
            // example, row middle + 31 maps back to middle + 31.
            long pageDate = EResource.convertToPageDate(days.getDateBy(middle + offset));
            assertEquals("offset " + offset, middle + offset, days.getRowBy(pageDate));
        }
        assertEquals(middle, days.getRowBy(today()));
    }

    @Test
    public void eachDayOfAWeekThatStartsOnSundayHasThatSundayAsItsFirstDay() {
        io.edo.agenda.TestHost.signIn("rules.week@example.com");
        // The test requires the signed-in user's preferences to start weeks on Sunday.
        assertTrue(io.edo.db.support.CurrentUser.getPreferences().isSundayFirst());
        java.util.Calendar sunday = java.util.Calendar.getInstance();
        // Two weeks ahead, moved to that week's Sunday at midnight.
        sunday.add(java.util.Calendar.DAY_OF_YEAR, 14);
        sunday.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SUNDAY);
        sunday.set(java.util.Calendar.HOUR_OF_DAY, 0);
        sunday.set(java.util.Calendar.MINUTE, 0);
        sunday.set(java.util.Calendar.SECOND, 0);
        sunday.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Calendar day = (java.util.Calendar) sunday.clone();
        // Each day is checked at 10:00, so the start of the week is reached from mid-day as well.
        day.set(java.util.Calendar.HOUR_OF_DAY, 10);
        for (int i = 0; i < 7; i++) {
            // Sunday through Saturday must all return that same Sunday midnight.
            assertEquals("day " + i, sunday.getTimeInMillis(), new io.edo.utils.MSDate(day.getTimeInMillis()).getFirstDayOfWeek().toMillis());
            day.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }
    }

    @Test
    public void theChosenPlannerViewIsKeptForTheNextStart() {
        io.edo.agenda.TestHost.signIn("rules.view@example.com");
        // Stored before launch; the adapter must read it at start and hold the weekly type.
        new Preferences().put(PagesDaysAdapter.PREF_KEY_VIEW_TYPE, PagesDaysAdapter.PLANNER_VIEW_TYPE_WEEK);
        MainActivity main = io.edo.agenda.TestHost.launch();
        settle("the weekly planner", () -> main.findViewById(R.id.planner_holder).getVisibility() == View.VISIBLE);
        PagesDaysAdapter days = (PagesDaysAdapter) ((PlannerFragment) PlannerJobsTest.tab(main)).mAdapter;
        assertEquals(PagesDaysAdapter.PLANNER_VIEW_TYPE_WEEK, days.mViewType);
    }

    @Test
    public void aFreeAccountGetsOneProjectAndThenThePremiumDialog() {
        MainActivity main = launchSignedIn("rules.count@example.com");
        boolean[] ran = new boolean[1];
        // With a count of 0 against a limit of 1, the action runs at once.
        AgendaUI.runPremiumFeatureWithCount(main, "Projects", 0, 1, () -> ran[0] = true);
        assertTrue(ran[0]);
        ran[0] = false;
        // At 1 of 1, the premium dialog shows instead, and after confirming it the action has
        // still not run.
        AgendaUI.runPremiumFeatureWithCount(main, "Projects", 1, 1, () -> ran[0] = true);
        TestHost.confirm();
        assertFalse(ran[0]);
    }

    @Test
    public void thePageMenuOffersMovingOnlyWithUnfinishedTasksAndNotificationsOnlyForToday() {
        io.edo.agenda.TestHost.signIn("rules.menu@example.com");
        long tomorrow = today() + PlannerJobsTest.DAY;
        // Tomorrow's page holds only a finished task, so it has nothing unfinished to move and is
        // not today's page.
        PlannerJobsTest.taskOn(tomorrow, "Done task", "done");
        PageEditorActivity page = PlannerJobsTest.openPage(new Intent().putExtra("pageDate", tomorrow));
        settle("the page's task", () -> screenText(page).contains("Done task"));
        page.findViewById(R.id.ib_menu).performClick();
        settle("the page menu", () -> screenText(page).contains("Delete"));
        assertFalse(screenText(page).contains("Move unfinished tasks"));
        assertFalse(screenText(page).contains("Add to notifications"));
    }
}
