package io.edo.agenda;

import static io.edo.agenda.TestHost.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.SearchFragment;
import io.edo.agenda.app.content_editors.InputBoxActivity;
import io.edo.agenda.app.content_editors.PageEditorActivity;
import io.edo.agenda.app.main.MainTabBarFragment;
import io.edo.agenda.app.main.content_sections.NotesFragment;
import io.edo.agenda.app.main.content_sections.TasksFragment;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.adapters.PagesDaysAdapter;
import io.edo.db.EResource;
import io.edo.db.ETasks;
import io.edo.db.support.DBManager;
import io.edo.utils.Preferences;

/** Issue 14 jobs: the main screen, the planner, a day's page, quick add, the page menu, calendars, search, sync. */
public class PlannerJobsTest extends AppTestCase {

    static long today() {
        return EResource.convertToPageDate(System.currentTimeMillis());
    }

    /** Runs the main looper's clock forward (posted and delayed work) until the condition holds. */
    static void settle(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** A task put on today's page by the app's own page code, as when the user adds it. */
    static void taskOnToday(String text) {
        taskOnToday(text, null);
    }

    static void taskOnToday(String text, String status) {
        boolean[] done = new boolean[1];
        DBManager.sync(db -> new EPageDAO().addContentToPage(db, ETasks.create(null, text, status, null, null), today(),
                response -> done[0] = true));
        settle("the task to reach the backend", () -> done[0]);
    }

    static EResource todayPage() {
        DBManager.getDBInstance().refresh();
        return (EResource) new EPageDAO().findPage(DBManager.getDBInstance(), today()).findFirst();
    }

    /** Clicks the clickable view that holds a text view with exactly this text. */
    static boolean clickText(View root, String text) {
        View found = find(root, text);
        while (found != null && !found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        return found != null && found.performClick();
    }

    /** The last view (in drawing order: the topmost) that shows exactly this text. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** What each drawn frame does to sliding views (drawers, sheets): they move on. */
    static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) frame(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Picks an entry of the chat box's pickers sheet; the sheet hands it on once it has slid away. */
    static void pickPicker(Activity activity, String title) {
        activity.findViewById(R.id.ib_chat_picker).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        settle("the pickers " + title, () -> {
            frame(root);
            return find(root, title) != null && find(root, title).isShown();
        });
        assertTrue(title, clickText(root, title));
        settle("the pickers sheet to slide away", () -> {
            frame(root);
            return !sheet.isShowing();
        });
    }

    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** Picks an entry of the popup menu the app shows over the activity. */
    static void pickMenu(Activity activity, String title) {
        View root = activity.getWindow().getDecorView();
        settle("the menu entry " + title, () -> find(root, title) != null);
        assertTrue(title, clickText(root, title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static androidx.appcompat.app.AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing() ? (androidx.appcompat.app.AlertDialog) d : null;
    }

    static MainActivity launchSignedIn(String email) {
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        settle("the planner's days", () -> screenText(main).contains(new io.edo.utils.MSDate().toString("EEEE")));
        return main;
    }

    static Fragment tab(MainActivity main) {
        MainTabBarFragment bar = (MainTabBarFragment) main.getSupportFragmentManager().findFragmentById(R.id.ll_main_content);
        return bar.getChildFragmentManager().findFragmentById(R.id.ll_home_fragments_container);
    }

    static PageEditorActivity openPage(Intent intent) {
        PageEditorActivity page = Robolectric.buildActivity(PageEditorActivity.class, intent).setup().get();
        settle("the page", () -> page.getSupportFragmentManager().getFragments().size() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its lists start observing 500 ms after resume
        return page;
    }

    // ---------------------------------------------------------------------------------- C1

    @Test
    public void drawerRowsAndTabsSwitchWhatShows() {
        MainActivity main = launchSignedIn("c1.shell@example.com");
        View drawerList = main.findViewById(R.id.item_list);
        StringBuilder rows = new StringBuilder();
        for (io.edo.agenda.ui.adapters.SideNavAdapter.SideNavItem item : main.sideNavAdapter.sideNavItems) rows.append(item.title).append('|');
        assertTrue(rows.toString(), rows.toString().startsWith("Search|Home|Sync|Sync Google Calendar|Web app|Upgrade to Premium"));

        com.aurelhubert.ahbottomnavigation.AHBottomNavigation bar = main.findViewById(R.id.bottom_navigation);
        bar.setCurrentItem(1);
        settle("the tasks tab", () -> tab(main) instanceof TasksFragment);
        bar.setCurrentItem(4);
        settle("the notes tab", () -> tab(main) instanceof NotesFragment);

        assertTrue(clickText(drawerList, "Search"));
        settle("the search screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.ll_main_content) instanceof SearchFragment);
    }

    // ---------------------------------------------------------------------------------- C2

    @Test
    public void plannerShowsDaysWithItemsSwitchesViewsAndOpensADay() {
        TestHost.signIn("c2.planner@example.com");
        taskOnToday("Buy milk");
        MainActivity main = TestHost.launch();
        settle("today's task in the journal", () -> screenText(main).contains("Buy milk"));

        PagesDaysAdapter days = (PagesDaysAdapter) ((io.edo.agenda.app.main.planner.PlannerFragment) tab(main)).mAdapter;
        View todayRow = find(main.findViewById(R.id.my_recycler_view), "Buy milk");
        while (todayRow.getParent() != main.findViewById(R.id.my_recycler_view)) todayRow = (View) todayRow.getParent();
        todayRow.performClick();
        Intent open = TestHost.waitForStart(PageEditorActivity.class);
        assertEquals(today(), open.getLongExtra("pageDate", 0));

        todayRow.performLongClick();
        settle("the page menu", () -> find(main.getWindow().getDecorView(), "Delete") != null);

        main.findViewById(R.id.bt_switch).performClick();
        pickMenu(main, "Weekly");
        settle("the weekly planner", () -> main.findViewById(R.id.planner_holder).getVisibility() == View.VISIBLE);
        assertEquals(PagesDaysAdapter.PLANNER_VIEW_TYPE_WEEK, new Preferences().getInt(PagesDaysAdapter.PREF_KEY_VIEW_TYPE, -1));
        main.findViewById(R.id.bt_switch).performClick();
        pickMenu(main, "Monthly");
        settle("the monthly planner", () -> new Preferences().getInt(PagesDaysAdapter.PREF_KEY_VIEW_TYPE, -1) == PagesDaysAdapter.PLANNER_VIEW_TYPE_MONTH);
        main.findViewById(R.id.fl_todayButton).performClick();
        main.findViewById(R.id.bt_switch).performClick();
        pickMenu(main, "Journal");
        settle("the journal again", () -> main.findViewById(R.id.planner_holder).getVisibility() == View.GONE
                && screenText(main).contains("Buy milk"));
        assertEquals(PagesDaysAdapter.PLANNER_VIEW_TYPE_JOURNAL, days.mViewType);
    }

    // ---------------------------------------------------------------------------------- C3

    @Test
    public void aDaysPageShowsItsItemsTakesNewOnesAndOpensItsTimeline() {
        TestHost.signIn("c3.page@example.com");
        taskOnToday("Call Ann");
        PageEditorActivity page = openPage(new Intent().putExtra("pageDate", today()));
        settle("the page's task", () -> screenText(page).contains("Call Ann"));

        page.findViewById(R.id.ib_chat_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) page.findViewById(R.id.et_chat)).setText("A thought");
        page.findViewById(R.id.ib_chat_send).performClick();
        settle("the new text in the page", () -> todayPage().getContents().size() == 2);
        settle("the new text on the page", () -> screenText(page).contains("A thought"));

        page.findViewById(R.id.ib_menu).performClick();
        pickMenu(page, "Timetable");
        androidx.drawerlayout.widget.DrawerLayout timeline = page.findViewById(R.id.drawer_layout);
        settle("the timeline", () -> {
            timeline.computeScroll(); // what each drawn frame does: the drawer slides in
            return timeline.isDrawerOpen(android.view.Gravity.END);
        });
    }

    // ---------------------------------------------------------------------------------- C4

    @Test
    public void theInputBoxAddsATaskToToday() {
        MainActivity main = launchSignedIn("c4.input@example.com");
        main.findViewById(R.id.bt_input).performClick();
        InputBoxActivity box = Robolectric.buildActivity(InputBoxActivity.class, TestHost.waitForStart(InputBoxActivity.class)).setup().get();
        ((TextView) box.findViewById(R.id.et_text)).setText("Pay rent");
        box.findViewById(R.id.bt_save).performClick();
        settle("the task on today's page", () -> todayPage() != null && todayPage().getTasks().size() == 1);
        assertEquals("Pay rent", todayPage().getTasks().get(0).getText());
        settle("the task in the journal", () -> screenText(main).contains("Pay rent"));
    }

    // ---------------------------------------------------------------------------------- C18

    @Test
    public void thePageMenuHidesCompletedAddsTodayToNotificationsSyncsAndDeletesThePage() {
        TestHost.signIn("c18.menu@example.com");
        taskOnToday("Open task");
        taskOnToday("Finished task", "done");
        PageEditorActivity page = openPage(new Intent().putExtra("pageDate", today()));
        settle("the page's tasks", () -> screenText(page).contains("Finished task"));

        page.findViewById(R.id.ib_menu).performClick();
        pickMenu(page, "Hide completed tasks");
        assertTrue(new Preferences().getBoolean("hideCompleted", false));

        page.findViewById(R.id.ib_menu).performClick();
        pickMenu(page, "Add to notifications");
        assertTrue(new Preferences().getBoolean(io.edo.agenda.ui.utils.PageMenu.PREF_ADD_TODAY_TO_NOTIFICATION, false));

        page.findViewById(R.id.ib_menu).performClick();
        pickMenu(page, "Sync");
        settle("the synced page", () -> screenText(page).contains("Open task"));

        page.findViewById(R.id.ib_menu).performClick();
        pickMenu(page, "Delete");
        settle("the delete question", () -> dialog() != null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle("the page to close", page::isFinishing);
        assertTrue(todayPage() == null);
        settle("the page gone from the backend", () -> !TestHost.backend().state("c18.menu@example.com").toString().contains("Open task"));
    }

    // ---------------------------------------------------------------------------------- C13, C15, C16

    /** Clicks the drawer row with this title, scrolling the drawer list to it first. */
    static void drawerRow(MainActivity main, String title) {
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.item_list);
        int at = -1;
        for (int i = 0; i < main.sideNavAdapter.sideNavItems.size(); i++) {
            if (title.equals(main.sideNavAdapter.sideNavItems.get(i).title)) at = i;
        }
        assertTrue(title, at >= 0);
        list.scrollToPosition(at);
        settle("the drawer row " + title, () -> find(list, title) != null);
        assertTrue(clickText(list, title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCalendarIsHiddenAndShownFromTheDrawer() {
        MainActivity main = launchSignedIn("c13.calendars@example.com");
        io.edo.agenda.ui.adapters.SideNavAdapter.CheckItem calendar = null;
        for (io.edo.agenda.ui.adapters.SideNavAdapter.SideNavItem item : main.sideNavAdapter.sideNavItems) {
            if (item instanceof io.edo.agenda.ui.adapters.SideNavAdapter.CheckItem) calendar = (io.edo.agenda.ui.adapters.SideNavAdapter.CheckItem) item;
        }
        assertNotNull("a calendar row", calendar);
        String id = calendar.id;
        drawerRow(main, calendar.title);
        settle("the calendar hidden", () -> new io.edo.db.ECalendarDAO().findAllHidden().contains(id));
        drawerRow(main, calendar.title);
        settle("the calendar shown", () -> !new io.edo.db.ECalendarDAO().findAllHidden().contains(id));
    }

    @Test
    public void searchFindsATaskAndOpensItsDay() {
        TestHost.signIn("c15.search@example.com");
        taskOnToday("Water the plants");
        MainActivity main = TestHost.launch();
        settle("the planner", () -> screenText(main).contains("Water the plants"));
        drawerRow(main, "Search");
        settle("the search screen", () -> main.findViewById(R.id.et_search) != null);
        ((TextView) main.findViewById(R.id.et_search)).setText("plants");
        settle("the result", () -> find(main.findViewById(R.id.ll_main_content), "Water the plants") != null);
        View row = find(main.findViewById(R.id.ll_main_content), "Water the plants");
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView)
                ((SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.ll_main_content)).mRecyclerView;
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        assertEquals(today(), TestHost.waitForStart(PageEditorActivity.class).getLongExtra("pageDate", 0));
    }

    @Test
    public void theDrawersSyncAndThePagesPullToRefreshFetchWhatChangedElsewhere() {
        String email = "c16.sync@example.com";
        MainActivity main = launchSignedIn(email);
        long tomorrow = today() + 24L * 3600 * 1000;
        TestHost.backend().inject(email, "{\"e\":\"insert\",\"ek\":\"edo#page\",\"entity\":{\"_id\":\"5f00000000000000000000a1\","
                + "\"kind\":\"edo#page\",\"date\":" + tomorrow + "}}");
        drawerRow(main, "Sync");
        settle("the page made elsewhere", () -> {
            DBManager.getDBInstance().refresh();
            return new EPageDAO().findPage(DBManager.getDBInstance(), tomorrow).findFirst() != null;
        });

        PageEditorActivity page = openPage(new Intent().putExtra("pageDate", tomorrow));
        io.edo.agenda.app.content_editors.PageEditorFragment editor =
                (io.edo.agenda.app.content_editors.PageEditorFragment) page.getSupportFragmentManager().getFragments().get(0);
        assertTrue(editor.mSwipeRefreshLayout.isEnabled());
        editor.mSwipeRefreshLayout.setRefreshing(true); // the user pulls the list down
        editor.onRefresh();
        settle("the refresh to end", () -> !editor.mSwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void thePickersAddALinkOpenTheEditorsAndKeepTheFreePlansLimits() {
        MainActivity main = launchSignedIn("c4.pickers@example.com");

        pickPicker(main, "New note");
        settle("the premium dialog", () -> dialog() != null);
        assertTrue(screenText(main) + text(dialog().getWindow().getDecorView()), text(dialog().getWindow().getDecorView()).contains("upgrade to Premium"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = TestHost.nextStarted()) != null) {
            assertTrue(next.toString(), !next.getComponent().getClassName().endsWith("TextEditorActivity"));
        }

        pickPicker(main, "New project");
        settle("the project editor", () -> {
            Intent started = TestHost.nextStarted();
            return started != null && started.getComponent().getClassName().endsWith("ProjectEditorActivity");
        });

        pickPicker(main, "Link");
        Intent[] box = new Intent[1];
        settle("the link box", () -> {
            Intent started = TestHost.nextStarted();
            if (started != null && started.getComponent().getClassName().endsWith("InputBoxActivity")) box[0] = started;
            return box[0] != null;
        });
        assertEquals("edo#link", box[0].getStringExtra(InputBoxActivity.EXTRA_KIND));
        InputBoxActivity link = Robolectric.buildActivity(InputBoxActivity.class, box[0]).setup().get();
        ((TextView) link.findViewById(R.id.et_text)).setText("https://example.org/plan");
        link.findViewById(R.id.bt_save).performClick();
        settle("the link on today's page", () -> todayPage() != null
                && todayPage().getContents().where().equalTo("kind", "edo#link").count() == 1);
    }
}
