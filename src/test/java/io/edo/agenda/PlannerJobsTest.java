/*
 * Drives the app end to end under Robolectric as a signed-in user would: the main screen and
 * drawer, the planner's views, a day's page, quick add, the page menu, hidden calendars, search,
 * sync and the pickers. Static helpers seed data and read state for the tests to check. taskOn
 * writes a task through the app's page code. todayPage and filesOnToday reread the local database,
 * and pageHolds reads the host's fake backend. A step that starts background work is followed by a
 * settle call on a labelled condition before the next step relies on its result. Several helpers
 * are static and package-visible because PlannerRulesTest reuses them.
 */
package io.edo.agenda;

import static io.edo.agenda.TestHost.confirm;
import static io.edo.agenda.TestHost.click;
import static io.edo.agenda.TestHost.dialog;
import static io.edo.agenda.TestHost.find;
import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
import io.edo.ui.views.calendar.planner.fragments.PlannerMonthFragmentsHolder;
import io.edo.ui.views.calendar.planner.fragments.PlannerWeekFragmentsHolder;

/** Jobs: the main screen, the planner, a day's page, quick add, the page menu, calendars, search, sync. */
public class PlannerJobsTest extends AppTestCase {

    /**
     * Today's page key: the current time run through the same page-date conversion the app uses,
     * so it compares equal to pageDate extras and page lookups.
     */
    static long today() {
        return EResource.convertToPageDate(System.currentTimeMillis());
    }

    /** A task put on today's page by the app's own page code, as when the user adds it. */
    static void taskOnToday(String text) {
        // A null status is what the tests use for an open task; the tests pass "done" for a
        // finished one.
        taskOnToday(text, null);
    }

    static void taskOnToday(String text, String status) {
        taskOn(today(), text, status);
    }

    static void taskOn(long pageDate, String text, String status) {
        // A one-element array, because the callback lambda can change an array element but not a
        // captured local.
        boolean[] done = new boolean[1];
        DBManager.sync(db -> new EPageDAO().addContentToPage(db, ETasks.create(null, text, status, null, null), pageDate,
                response -> done[0] = true));
        // Blocks until the page code's response callback has run, so a caller can open screens
        // knowing the task is stored.
        settle("the task to reach the backend", () -> done[0]);
    }

    static EResource todayPage() {
        // Refreshes first so that writes made by the app's background work are visible here.
        // Callers rely on a null result when today has no page, as after the delete.
        DBManager.getDBInstance().refresh();
        return (EResource) new EPageDAO().findPage(DBManager.getDBInstance(), today()).findFirst();
    }

    /** Picks an entry of the chat box's pickers sheet; the sheet hands it on once it has slid away. */
    static void pickPicker(Activity activity, String title) {
        activity.findViewById(R.id.ib_chat_picker).performClick();
        // The sheet the picker button just put up is taken as the latest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        View root = sheet.getWindow().getDecorView();
        settle("the pickers " + title, () -> {
            // Drives a drawn frame on each poll so the sheet's slide-in animation can progress.
            // The check asks for isShown as well as presence, so the entry must actually be
            // visible before it is clicked.
            TestHost.frame(root);
            return find(root, title) != null && find(root, title).isShown();
        });
        click(root, title);
        settle("the pickers sheet to slide away", () -> {
            TestHost.frame(root);
            return !sheet.isShowing();
        });
    }

    static MainActivity launchSignedIn(String email) {
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        // Today's weekday name on screen (the date formatted as "EEEE", such as a full day name)
        // is taken as the sign that the planner's days are drawn.
        settle("the planner's days", () -> screenText(main).contains(new io.edo.utils.MSDate().toString("EEEE")));
        return main;
    }

    static Fragment tab(MainActivity main) {
        // The current tab is nested: the tab bar fragment sits in the activity's main content, and
        // the tab lives in that bar's child fragment manager. The cast fails if another screen,
        // such as search, has replaced the tab bar.
        MainTabBarFragment bar = (MainTabBarFragment) main.getSupportFragmentManager().findFragmentById(R.id.ll_main_content);
        return bar.getChildFragmentManager().findFragmentById(R.id.ll_home_fragments_container);
    }

    static PageEditorActivity openPage(Intent intent) {
        // setup runs create, start and resume; the editor fragment is added afterwards, which is
        // why settle waits for any fragment.
        PageEditorActivity page = Robolectric.buildActivity(PageEditorActivity.class, intent).setup().get();
        settle("the page", () -> page.getSupportFragmentManager().getFragments().size() > 0);
        // One second leaves margin over the 500 ms delay, so content added after this returns
        // reaches the lists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its lists start observing 500 ms after resume
        return page;
    }

    // ---------------------------------------------------------------- the main screen

    @Test
    public void drawerRowsAndTabsSwitchWhatShows() {
        MainActivity main = launchSignedIn("c1.shell@example.com");
        View drawerList = main.findViewById(R.id.item_list);
        StringBuilder rows = new StringBuilder();
        // Joins the drawer titles as "title|" pairs, so startsWith checks both the order and the
        // exact titles of the first six rows.
        for (io.edo.agenda.ui.adapters.SideNavAdapter.SideNavItem item : main.sideNavAdapter.sideNavItems) rows.append(item.title).append('|');
        assertTrue(rows.toString(), rows.toString().startsWith("Search|Home|Sync|Sync Google Calendar|Web app|Upgrade to Premium"));

        com.aurelhubert.ahbottomnavigation.AHBottomNavigation bar = main.findViewById(R.id.bottom_navigation);
        // Tab positions 1 and 4 are the tasks and notes tabs; each switch is asynchronous, hence
        // the settle calls.
        bar.setCurrentItem(1);
        settle("the tasks tab", () -> tab(main) instanceof TasksFragment);
        bar.setCurrentItem(4);
        settle("the notes tab", () -> tab(main) instanceof NotesFragment);

        // The search row replaces the whole main content, so it is checked in the activity's
        // manager rather than through tab().
        click(drawerList, "Search");
        settle("the search screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.ll_main_content) instanceof SearchFragment);
    }

    // ---------------------------------------------------------------- the planner

    @Test
    public void plannerShowsDaysWithItemsSwitchesViewsAndOpensADay() {
        TestHost.signIn("c2.planner@example.com");
        // Seeded before launch so the journal shows the task on its first load.
        taskOnToday("Buy milk");
        MainActivity main = TestHost.launch();
        settle("today's task in the journal", () -> screenText(main).contains("Buy milk"));

        PagesDaysAdapter days = (PagesDaysAdapter) ((io.edo.agenda.app.main.planner.PlannerFragment) tab(main)).mAdapter;
        View todayRow = find(main.findViewById(R.id.my_recycler_view), "Buy milk");
        while (todayRow.getParent() != main.findViewById(R.id.my_recycler_view)) todayRow = (View) todayRow.getParent();
        todayRow.performClick();
        // The page editor is only recorded as started, not built; the intent's pageDate extra must
        // be today's page key.
        Intent open = TestHost.waitForStart(PageEditorActivity.class);
        assertEquals(today(), open.getLongExtra("pageDate", 0));

        // A long click on the same row opens the page menu in the main window.
        todayRow.performLongClick();
        settle("the page menu", () -> find(main.getWindow().getDecorView(), "Delete") != null);

        main.findViewById(R.id.bt_switch).performClick();
        click(main, "Weekly");
        settle("the weekly planner", () -> main.findViewById(R.id.planner_holder).getVisibility() == View.VISIBLE);
        // The chosen view is persisted in preferences, which is how the next start restores it.
        assertEquals(PagesDaysAdapter.PLANNER_VIEW_TYPE_WEEK, new Preferences().getInt(PagesDaysAdapter.PREF_KEY_VIEW_TYPE, -1));
        main.findViewById(R.id.bt_switch).performClick();
        click(main, "Monthly");
        // The monthly view is checked through the preference alone.
        settle("the monthly planner", () -> new Preferences().getInt(PagesDaysAdapter.PREF_KEY_VIEW_TYPE, -1) == PagesDaysAdapter.PLANNER_VIEW_TYPE_MONTH);
        // Today's button is pressed while the monthly view shows; the test checks no result of it.
        main.findViewById(R.id.fl_todayButton).performClick();
        main.findViewById(R.id.bt_switch).performClick();
        click(main, "Journal");
        settle("the journal again", () -> main.findViewById(R.id.planner_holder).getVisibility() == View.GONE
                && screenText(main).contains("Buy milk"));
        // The adapter's own view type must be back to journal, not just the preference.
        assertEquals(PagesDaysAdapter.PLANNER_VIEW_TYPE_JOURNAL, days.mViewType);
    }

    @Test
    public void anEventMadeElsewhereShowsInTheWeeklyAndMonthlyPlanners() {
        String email = "c2.events@example.com";
        TestHost.signIn(email);
        // at 10 on the week's first day, whose cell the weekly grid lays out first
        long start = PlannerWeekFragmentsHolder.getThisWeekDateTime(RuntimeEnvironment.getApplication()).plusHours(10).getMillis();
        // Injects an insert of an hour-long event (end is start plus 3,600,000 ms) into this
        // account's backend data, which the app only learns of through a sync.
        TestHost.backend().inject(email, "{\"e\":\"insert\",\"ek\":\"edo#event\",\"entity\":{\"_id\":\"5f00000000000000000000e1\","
                + "\"kind\":\"edo#event\",\"name\":\"Team standup\",\"allDay\":false,\"startDate\":" + start
                + ",\"endDate\":" + (start + 3600000) + "}}");
        // Set before launch so the planner opens in the weekly view.
        new Preferences().put(PagesDaysAdapter.PREF_KEY_VIEW_TYPE, PagesDaysAdapter.PLANNER_VIEW_TYPE_WEEK);
        MainActivity main = TestHost.launch();
        // The drawer's Sync row pulls the injected event into the app.
        drawerRow(main, "Sync");
        settle("the event in the weekly planner", () -> plannerShows(main, PlannerWeekFragmentsHolder.class, "Team standup"));

        main.findViewById(R.id.bt_switch).performClick();
        click(main, "Monthly");
        settle("the event in the monthly planner", () -> plannerShows(main, PlannerMonthFragmentsHolder.class, "Team standup"));
    }

    /** Whether the planner's calendar view is of this kind and shows the text. */
    static boolean plannerShows(MainActivity main, Class<? extends Fragment> kind, String text) {
        Fragment view = tab(main).getChildFragmentManager().findFragmentById(R.id.planner_holder);
        // Requires the calendar view to be of the given class and to have a view, then searches
        // the joined text of everything in it.
        return kind.isInstance(view) && view.getView() != null && String.join("\n", TestHost.texts(view.getView())).contains(text);
    }

    // ---------------------------------------------------------------- a day's page

    @Test
    public void aDaysPageShowsItsItemsTakesNewOnesAndOpensItsTimeline() {
        TestHost.signIn("c3.page@example.com");
        taskOnToday("Call Ann");
        PageEditorActivity page = openPage(new Intent().putExtra("pageDate", today()));
        settle("the page's task", () -> screenText(page).contains("Call Ann"));

        // Opens the chat box's text entry; idling lets its input field come up before text is
        // typed.
        page.findViewById(R.id.ib_chat_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) page.findViewById(R.id.et_chat)).setText("A thought");
        page.findViewById(R.id.ib_chat_send).performClick();
        // The page first has to hold two contents, the seeded task and the new text, in the local
        // database; only then is the screen checked.
        settle("the new text in the page", () -> todayPage().getContents().size() == 2);
        settle("the new text on the page", () -> screenText(page).contains("A thought"));

        page.findViewById(R.id.ib_menu).performClick();
        click(page, "Timetable");
        // The timeline is the page's end-side drawer.
        androidx.drawerlayout.widget.DrawerLayout timeline = page.findViewById(R.id.drawer_layout);
        settle("the timeline", () -> {
            timeline.computeScroll(); // what each drawn frame does: the drawer slides in
            return timeline.isDrawerOpen(android.view.Gravity.END);
        });
    }

    // ---------------------------------------------------------------- quick add

    @Test
    public void theInputBoxAddsATaskToToday() {
        MainActivity main = launchSignedIn("c4.input@example.com");
        // Pressing the input button only records the start; the test builds the input box itself
        // from the captured intent.
        main.findViewById(R.id.bt_input).performClick();
        InputBoxActivity box = Robolectric.buildActivity(InputBoxActivity.class, TestHost.waitForStart(InputBoxActivity.class)).setup().get();
        ((TextView) box.findViewById(R.id.et_text)).setText("Pay rent");
        box.findViewById(R.id.bt_save).performClick();
        // todayPage() is null until the save creates today's page, hence the null check before
        // counting exactly one task.
        settle("the task on today's page", () -> todayPage() != null && todayPage().getTasks().size() == 1);
        assertEquals("Pay rent", todayPage().getTasks().get(0).getText());
        settle("the task in the journal", () -> screenText(main).contains("Pay rent"));
    }

    // ---------------------------------------------------------------- the page menu

    static final long DAY = 24L * 3600 * 1000;

    /** The root of the window the app put up last (a popup window over the activity). */
    static View topWindow() {
        try {
            // Reads the platform's private list of window roots by reflection. The last root is
            // the window added most recently, such as a popup, which findViewById on the activity
            // cannot reach.
            Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.util.List<View> roots = org.robolectric.util.ReflectionHelpers.getField(windows, "mViews");
            return roots.get(roots.size() - 1);
        } catch (ReflectiveOperationException e) {
            // A missing class, method or field fails the test as an assertion instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    static boolean pageHolds(String email, long pageDate, String text) {
        // Scans this account's resources in the fake backend for a page with exactly this date.
        for (com.google.gson.JsonElement r : TestHost.backend().state(email).getAsJsonArray("resources")) {
            com.google.gson.JsonObject o = r.getAsJsonObject();
            // The has("date") guard skips pages without a date. The text is matched anywhere in
            // the page's JSON, so it finds a task's text wherever the page nests it.
            if ("edo#page".equals(o.get("kind").getAsString()) && o.has("date") && o.get("date").getAsLong() == pageDate
                    && o.toString().contains(text)) return true;
        }
        return false;
    }

    @Test
    public void thePageMenuHidesCompletedAddsTodayToNotificationsSyncsSharesMovesUnfinishedTasksAndDeletesThePage() {
        String email = "c18.menu@example.com";
        TestHost.signIn(email);
        // One open and one finished task, so moving unfinished tasks has something to move and
        // something to leave behind.
        taskOnToday("Open task");
        taskOnToday("Finished task", "done");
        PageEditorActivity page = openPage(new Intent().putExtra("pageDate", today()));
        settle("the page's tasks", () -> screenText(page).contains("Finished task"));

        page.findViewById(R.id.ib_menu).performClick();
        click(page, "Hide completed tasks");
        // The hide choice is stored under the "hideCompleted" preference key.
        assertTrue(new Preferences().getBoolean("hideCompleted", false));

        page.findViewById(R.id.ib_menu).performClick();
        click(page, "Add to notifications");
        // The page is today's, so the menu offers the notifications entry; PlannerRulesTest checks
        // that another day's page does not.
        assertTrue(new Preferences().getBoolean(io.edo.agenda.ui.utils.PageMenu.PREF_ADD_TODAY_TO_NOTIFICATION, false));

        page.findViewById(R.id.ib_menu).performClick();
        click(page, "Sync");
        // After the sync the open task must still be on screen.
        settle("the synced page", () -> screenText(page).contains("Open task"));

        // share: the page as the backend's text export, in the share sheet
        while (TestHost.nextStarted() != null) {
            // what started before
        }
        page.findViewById(R.id.ib_menu).performClick();
        click(page, "Share");
        // The share menu puts up a list of formats; the first one is taken.
        android.widget.ListView formats = find(dialog().getWindow().getDecorView(), android.widget.ListView.class);
        formats.performItemClick(formats.getChildAt(0), 0, 0);
        Intent[] share = new Intent[1];
        settle("the share sheet", () -> (share[0] = TestHost.nextStarted()) != null);
        // The share sheet is a chooser whose EXTRA_INTENT holds the actual send intent carrying
        // the text.
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The open task appears in the export as "[ ] Open task".
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("[ ] Open task"));

        // move unfinished tasks: the date picker's "Tomorrow"
        page.findViewById(R.id.ib_menu).performClick();
        click(page, "Move unfinished tasks to another day");
        // The date picker shows in a popup window, so it is found through topWindow() and not the
        // activity.
        settle("the date picker", () -> find(topWindow(), "Tomorrow") != null);
        click(topWindow(), "Tomorrow");
        // Tomorrow's page key is today's plus one day, for example today + 86,400,000 ms.
        long tomorrow = today() + DAY;
        settle("the open task on tomorrow's page", () -> pageHolds(email, tomorrow, "Open task"));
        // In the backend, only the unfinished task left today's page; the finished one stays.
        assertTrue(!pageHolds(email, today(), "Open task") && pageHolds(email, today(), "Finished task"));
        // The local database must agree: tomorrow's page holds exactly the moved task and today
        // has no undone tasks.
        settle("the open task on tomorrow's local page", () -> {
            DBManager.getDBInstance().refresh();
            EResource next = (EResource) new EPageDAO().findPage(DBManager.getDBInstance(), tomorrow).findFirst();
            return next != null && next.getTasks().size() == 1 && "Open task".equals(next.getTasks().get(0).getText());
        });
        settle("the open task gone from today's local page", () -> io.edo.utils.Lists.size(todayPage().getTasksUndone()) == 0);

        page.findViewById(R.id.ib_menu).performClick();
        click(page, "Delete");
        // Deleting asks for confirmation first, and the page editor closes once it is deleted.
        confirm();
        settle("the page to close", page::isFinishing);
        assertTrue(todayPage() == null);
        // The backend check looks for the finished task, which stayed on today's page until it was
        // deleted.
        settle("the page gone from the backend", () -> !TestHost.backend().state(email).toString().contains("Finished task"));
    }

    // ---------------------------------------------------------------- calendars, search, sync

    /** Clicks the drawer row with this title, scrolling the drawer list to it first. */
    static void drawerRow(MainActivity main, String title) {
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.item_list);
        // If titles repeat, the last matching row is used; a missing title fails the assertion
        // with the title as message.
        int at = -1;
        for (int i = 0; i < main.sideNavAdapter.sideNavItems.size(); i++) {
            if (title.equals(main.sideNavAdapter.sideNavItems.get(i).title)) at = i;
        }
        assertTrue(title, at >= 0);
        // Scrolls first because the list only has views for rows that are laid out, and click
        // searches views.
        list.scrollToPosition(at);
        click(list, title);
    }

    @Test
    public void aCalendarIsHiddenAndShownFromTheDrawer() {
        MainActivity main = launchSignedIn("c13.calendars@example.com");
        // The loop keeps the last check row in the drawer, which is taken as a calendar.
        io.edo.agenda.ui.adapters.SideNavAdapter.CheckItem calendar = null;
        for (io.edo.agenda.ui.adapters.SideNavAdapter.SideNavItem item : main.sideNavAdapter.sideNavItems) {
            if (item instanceof io.edo.agenda.ui.adapters.SideNavAdapter.CheckItem) calendar = (io.edo.agenda.ui.adapters.SideNavAdapter.CheckItem) item;
        }
        assertNotNull("a calendar row", calendar);
        String id = calendar.id;
        // The first click hides the calendar (its id joins the hidden list) and the second shows
        // it again.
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
        // Injects tomorrow's page into this account's backend data, so it reaches the local
        // database only through the drawer's Sync.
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
        // setRefreshing does not call the refresh listener, so the pull's handler is called
        // directly; settle then waits for the refreshing state to end.
        editor.onRefresh();
        settle("the refresh to end", () -> !editor.mSwipeRefreshLayout.isRefreshing());
    }

    /** Waits for the app to start an activity whose class name ends so, dropping the others. */
    static Intent started(String name) {
        Intent[] found = new Intent[1];
        // Each poll takes one started intent and drops it if it does not match, so earlier starts
        // are used up. Once a match is found it is kept.
        settle(name, () -> {
            Intent next = TestHost.nextStarted();
            // The null check on the component skips intents with no explicit component.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith(name)) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void thePickersAddALinkOpenTheEditorsAndKeepTheFreePlansLimits() {
        MainActivity main = launchSignedIn("c4.pickers@example.com");

        // On a free account these two pickers put up an upgrade dialog instead of opening their
        // editors.
        for (String gated : new String[]{"New note", "New to-do list"}) {
            pickPicker(main, gated);
            assertTrue(gated, String.join("\n", TestHost.texts(dialog().getWindow().getDecorView())).contains("upgrade to Premium"));
            confirm();
            Intent next;
            // Drains all recorded starts and fails if either editor was started anyway.
            while ((next = TestHost.nextStarted()) != null) {
                assertTrue(next.toString(), !next.getComponent().getClassName().matches(".*(TextEditor|TaskListEditor)Activity"));
            }
        }

        pickPicker(main, "New project");
        started("ProjectEditorActivity");
        pickPicker(main, "New event");
        started("EventEditorActivity");

        pickPicker(main, "Link");
        // Choosing Link starts the input box with the link kind, which the test then builds and
        // saves like quick add.
        Intent box = started("InputBoxActivity");
        assertEquals("edo#link", box.getStringExtra(InputBoxActivity.EXTRA_KIND));
        InputBoxActivity link = Robolectric.buildActivity(InputBoxActivity.class, box).setup().get();
        ((TextView) link.findViewById(R.id.et_text)).setText("https://example.org/plan");
        link.findViewById(R.id.bt_save).performClick();
        // The link must be saved as exactly one link content on today's page.
        settle("the link on today's page", () -> todayPage() != null
                && todayPage().getContents().where().equalTo("kind", "edo#link").count() == 1);

        // the camera scan needs the paper plan: a free account is asked for a plan code
        while (TestHost.nextStarted() != null) {
            // what started before
        }
        pickPicker(main, "Camera scan");
        // A free account gets the paper-plan dialog and no activity is started.
        assertTrue(String.join("\n", TestHost.texts(dialog().getWindow().getDecorView())).contains("paper plan"));
        assertTrue(TestHost.nextStarted() == null);
    }

    /**
     * The host's picker, started for a result, answers with a document from the downloads. Choosing it takes a user
     * a while: the app's work started before (such as today's page, which the pickers make first) ends meanwhile.
     */
    static void pickedFromDownloads(MainActivity main, java.io.File file) {
        org.robolectric.shadows.ShadowActivity.IntentForResult[] picker = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // Captures the picker started for a result, then waits for the app's earlier work to end
        // before answering.
        settle("the host's picker", () -> (picker[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        settle("the app's work before the pick", () -> !TestHost.appWorking());
        // Answers with a downloads-provider document URI whose id is "raw:" followed by the file's
        // path.
        shadowOf(main).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(android.provider.DocumentsContract
                .buildDocumentUri("com.android.providers.downloads.documents", "raw:" + file.getPath())));
    }

    /** The files on today's page (or pages, while a synced copy and the local one both stand). */
    static long filesOnToday() {
        DBManager.getDBInstance().refresh();
        long files = 0;
        // Adds up the file contents of every page found for today, so a synced copy and the local
        // page are counted together.
        for (Object page : new EPageDAO().findPage(DBManager.getDBInstance(), today()).findAll()) {
            files += ((EResource) page).getContents().where().equalTo("kind", "edo#file").count();
        }
        return files;
    }

    @Test
    public void thePdfAndGalleryPickersPutThePickedFilesOnToday() throws Exception {
        String email = "c4.files@example.com";
        // no permission request of another test's screen stays open; the user has granted what the app asks
        org.robolectric.util.ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permissions are granted before launch, so the app finds them already held.
        MainActivity main = launchSignedIn(email);

        java.io.File pdf = new java.io.File(main.getFilesDir(), "plan.pdf");
        // A small file is enough; the test only compares its byte length.
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 plan".getBytes("UTF-8"));
        pickPicker(main, "PDF");
        pickedFromDownloads(main, pdf);
        settle("the pdf on today's page", () -> filesOnToday() == 1);
        String pdfId = todayPage().getContents().where().equalTo("kind", "edo#file").findFirst().getId();
        // The upload counts as done when the backend holds the file with the same length as the
        // file on disk.
        settle("the pdf on the backend", () -> TestHost.backend().fileBytes(email, pdfId) != null
                && TestHost.backend().fileBytes(email, pdfId).length == pdf.length());

        java.io.File jpg = new java.io.File(main.getFilesDir(), "board.jpg");
        // A tiny 8x8 image written as a JPEG file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        pickPicker(main, "Camera/Gallery");
        // The Camera/Gallery picker first asks which source to use; choosing Gallery leads to the
        // same host picker as the PDF.
        click(dialog().getWindow().getDecorView(), "Gallery");
        pickedFromDownloads(main, jpg);
        // Two files counted means the picture was added alongside the PDF.
        settle("the picture on today's page", () -> filesOnToday() == 2);
    }
}
