/*
 * Tests the app's entry points from other apps and its home-screen widgets under Robolectric, with
 * each test signing in its own account on the test backend. The share tests build
 * DataImportActivity with a SEND intent, then press done or pick a project and confirm the dialog.
 * They then poll until both the backend and the local Realm hold the shared item. The widget tests
 * place providers through ShadowAppWidgetManager. They read the list rows by building
 * ListViewRemoteService with the intent a launcher would bind. They replay a row tap as a
 * broadcast filled in from that row's click response. closeTheSocket runs both before and after
 * every test.
 */
package io.edo.agenda;

import static io.edo.agenda.BackgroundJobsTest.app;
import static io.edo.agenda.TestHost.backend;
import static io.edo.agenda.TestHost.signIn;
import static io.edo.agenda.TestHost.waitFor;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import io.edo.utils.MSDate;
import android.appwidget.AppWidgetProvider;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import io.edo.agenda.app.DataImportActivity;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.VoiceReceiverActivity;
import io.edo.agenda.app.content_editors.InputBoxActivity;
import io.edo.agenda.app.content_editors.TextEditorActivity;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.widgets.JournalWidgetProvider;
import io.edo.agenda.widgets.ListViewRemoteService;
import io.edo.agenda.widgets.MonthlyWidgetProvider;
import io.edo.agenda.widgets.NotesWidgetProvider;
import io.edo.agenda.widgets.MinimalJournalWidgetProvider;
import io.edo.agenda.widgets.MinimalNotesWidgetProvider;
import io.edo.agenda.widgets.MinimalProjectsWidgetProvider;
import io.edo.agenda.widgets.MinimalTaskListsWidgetProvider;
import io.edo.agenda.widgets.ProjectsWidgetProvider;
import io.edo.agenda.widgets.TaskListsWidgetProvider;
import io.edo.agenda.app.content_editors.ProjectEditorActivity;
import io.edo.agenda.app.content_editors.TaskListEditorActivity;
import io.edo.db.ETaskLists;
import io.edo.agenda.widgets.configurators.WidgetMonthlyConfigureActivity;
import io.edo.db.EContainerDAO;
import io.edo.db.EProjects;
import io.edo.db.EResource;
import io.edo.db.ETextContents;
import io.edo.db.support.DBManager;
import io.edo.utils.Preferences;

/** Entry points from other apps (share, voice) and the home-screen widgets. */
public class WidgetJobsTest extends AppTestCase {

    /**
     * Both annotations make this run around every test, so no test starts or ends with the socket
     * of another test open. It reuses BackgroundJobsTest's closing code through a throwaway
     * instance of that class.
     */
    @org.junit.Before
    @org.junit.After
    public void closeTheSocket() {
        new BackgroundJobsTest().closeTheSocket();
    }

    /**
     * A shadow of the manager for this app, used to place widgets and to read the view each one
     * currently renders.
     */
    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** The latest dialog when it is a question or message (not the saving progress), else null. */
    static AlertDialog latestDialog() {
        // The instanceof check also gives null when no dialog has been shown yet. Only the
        // androidx AlertDialog type passes the check.
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    static void idle() {
        // Runs the tasks the main looper already holds without moving the clock, so posted work
        // such as click handlers and receivers finishes. Delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DataImportActivity share(Intent intent) {
        // When the system resolves an implicit share it adds CATEGORY_DEFAULT, so the intent is
        // given the same category here. setup() takes the activity through create, start and
        // resume.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return Robolectric.buildActivity(DataImportActivity.class, intent).setup().get();
    }

    static void confirm(AlertDialog dialog) {
        // The caller must pass a dialog that is showing, because a null dialog fails here. Idling
        // afterwards lets the work posted by the click run before the caller starts waiting.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static EResource localText(String part) {
        // Gives the first local resource whose text contains part, or null. Tests compare it
        // against a page's or project's contents.
        return DBManager.getDBInstance().where(EResource.class).contains("text", part).findFirst();
    }

    @Test
    public void sharedTextGoesToTheChosenDay() {
        signIn("f1@example.com");
        DataImportActivity importer = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Ideas for the garden"));
        // No project was picked, so the text goes to a day, and the assertions below expect
        // today's page.
        importer.btDone.performClick();
        idle();
        confirm(latestDialog());
        waitFor("the text on the backend", () -> TestHost.backendHas("f1@example.com", "Ideas for the garden"));
        // The message view is looked up on every poll because the dialog shown can change between
        // polls. Only a dialog whose message mentions Today ends the wait.
        waitFor("the added-to message", () -> latestDialog() != null && ((TextView) latestDialog().findViewById(android.R.id.message)) != null
                && String.valueOf(((TextView) latestDialog().findViewById(android.R.id.message)).getText()).contains("Today"));
        // convertToPageDate turns the current time into the date key that pages are stored under,
        // and findPage queries by that key.
        EResource page = new EPageDAO().findPage(DBManager.getDBInstance(), EResource.convertToPageDate(System.currentTimeMillis())).findFirst();
        assertNotNull(page);
        assertTrue(page.getContents().contains(localText("Ideas for the garden")));
    }

    @Test
    public void aSharedTextFileOfAnotherAppKeepsItsLines() {
        signIn("f1f@example.com");
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.net.Uri notes = android.net.Uri.parse("content://notes.example/shared/shopping.txt");
        // Robolectric's resolver calls this supplier when the importer opens the uri. Each call
        // gets a new stream, which always starts at the first byte.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(notes,
                () -> new java.io.ByteArrayInputStream("Eggs\nMilk\n".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        DataImportActivity importer = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, notes));
        importer.btDone.performClick();
        idle();
        confirm(latestDialog());
        // The imported file is found by its kind, edo#file, and the first such record is taken.
        waitFor("the local file", () -> DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#file").findFirst() != null);
        String id = DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#file").findFirst().getId();
        // The stored bytes must match exactly, including the line break after each line.
        assertEquals("Eggs\nMilk\n", BackgroundJobsTest.localContent(id));
    }

    @Test
    public void aSharedLinkGoesToTheChosenProject() {
        signIn("f1p@example.com");
        DBManager.sync(db -> new EContainerDAO().addContentToHome(db, EProjects.create(null, "Holiday", null), null));
        // The share starts only after the backend holds the project.
        waitFor("the project on the backend", () -> TestHost.backendHas("f1p@example.com", "Holiday"));
        DataImportActivity importer = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Flights https://example.org/flights"));
        importer.btProjectPicker.performClick();
        // Robolectric runs no layout pass on its own, so without this measure and layout the list
        // would have no children and getChildAt(0) would be null.
        importer.recyclerView.measure(0, 0);
        importer.recyclerView.layout(0, 0, 1000, 2000);
        // The first row is taken as the Holiday project, the only project this account creates.
        importer.recyclerView.getChildAt(0).performClick();
        idle();
        confirm(latestDialog());
        waitFor("the link on the backend", () -> TestHost.backendHas("f1p@example.com", "https://example.org/flights"));
        EResource project = DBManager.getDBInstance().where(EResource.class).equalTo("name", "Holiday").findFirst();
        // Polled, because the link reaches the project's contents only after the confirmed import
        // has run.
        waitFor("the link in the project", () -> project.getContents().size() == 1);
        // The URL in the shared text makes the stored item a link, not plain text.
        assertEquals("edo#link", project.getContents().get(0).getKind());
    }

    @Test
    public void theVoiceCreateNoteIntentAddsANoteToToday() {
        signIn("f2@example.com");
        // The intent has the shape of an assistant's create-note action: the NAME extra carries
        // the title and EXTRA_TEXT carries the body.
        VoiceReceiverActivity voice = Robolectric.buildActivity(VoiceReceiverActivity.class,
                new Intent("com.google.android.gms.actions.CREATE_NOTE").setType("text/plain")
                        .putExtra("com.google.android.gms.actions.extra.NAME", "Shopping")
                        .putExtra(Intent.EXTRA_TEXT, "milk and eggs")).setup().get();
        // The check looks for the title, a blank line, then the body. The Java literal holds
        // backslash-n pairs, not newline characters.
        waitFor("the note on the backend", () -> TestHost.backendHas("f2@example.com", "Shopping\\n\\nmilk and eggs"));
        waitForStart(MainActivity.class);
        // The receiver hands off to MainActivity and finishes itself.
        assertTrue(voice.isFinishing());
    }

    @Test
    public void theMonthlyWidgetOfAFreeAccountShowsTrialOverWithThePremiumButton() {
        signIn("f4@example.com");
        // The given layout is only the initial view. The wait below looks for the provider's own
        // trial-over view.
        int id = widgets().createWidget(MonthlyWidgetProvider.class, R.layout.widget_trial_over);
        // The account is on the free plan, so the widget is expected to show the premium button.
        waitFor("the trial-over layout", () -> widgets().getViewFor(id).findViewById(R.id.bt_premium) != null);
        View view = widgets().getViewFor(id);
        // On failure, the message lists every text in the widget view.
        assertTrue(String.join("\n", TestHost.texts(view)), ((TextView) view.findViewById(R.id.tv_trialOver)).getText().length() > 0);
        view.findViewById(R.id.bt_premium).performClick();
        waitForStart(SubscriptionActivity.class);
    }

    @Test
    public void theMonthlyWidgetsConfigureScreenSavesTheBackground() {
        signIn("f5@example.com");
        int id = widgets().createWidget(MonthlyWidgetProvider.class, R.layout.widget_trial_over);
        // The widget id is passed the same way a launcher passes it when it opens a configure
        // screen.
        ActivityController<WidgetMonthlyConfigureActivity> controller = Robolectric.buildActivity(WidgetMonthlyConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        WidgetMonthlyConfigureActivity configure = controller.get();
        ((SeekBar) configure.findViewById(R.id.config_bg_seekbar)).setProgress(80);
        configure.findViewById(R.id.config_save).performClick();

        // The result is RESULT_OK together with the same widget id, which a launcher needs in
        // order to keep a widget it just configured.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.isFinishing());
        // The default of 0 would give alpha 0, so the test fails if nothing was saved.
        int saved = new Preferences().getInt(MonthlyWidgetProvider.PREF_BG_COLOR, 0);
        assertEquals(204, android.graphics.Color.alpha(saved));
    }

    /** The rows the widget's list shows, as the launcher gets them from the widget's service. */
    static List<RemoteViews> rows(Intent intent) {
        // The service is built and given the same intent that later asks for the factory, as a
        // launcher does.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ListViewRemoteService.class, intent)
                .create().get().onGetViewFactory(intent);
        // Loads the data before the count is asked for, the same order a launcher uses.
        factory.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i));
        }
        return rows;
    }

    static String rowText(RemoteViews row) {
        // Applying the row into a throwaway FrameLayout inflates real views whose texts can be
        // collected. The trailing newline keeps rows apart when listText joins them.
        return String.join("\n", TestHost.texts(row.apply(app(), new FrameLayout(app())))) + "\n";
    }

    /**
     * The intent the launcher binds the widget's list service with (the widget's remote adapter intent: its id,
     * kind and theme; Robolectric's list view keeps no remote adapter to read it from).
     */
    static Intent listIntent(int widgetId, String kind, int theme) {
        // The theme extra is 0 for the full widgets and 1 for the minimal ones, as the table in
        // the eight-widget test shows.
        return new Intent(app(), ListViewRemoteService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("kind", kind).putExtra("theme", theme);
    }

    static String listText(int widgetId, String kind, int theme) {
        StringBuilder all = new StringBuilder();
        for (RemoteViews row : rows(listIntent(widgetId, kind, theme))) {
            all.append(rowText(row));
        }
        return all.toString();
    }

    @Test
    public void theEightListWidgetsListTheirItemsAndTheFullOnesAddButtonsOpenTheirEditors() {
        signIn("f3@example.com");
        // The note, project and task list are added to home in one sync transaction. The task from
        // addTask is expected on the journal list.
        DBManager.sync(db -> {
            new EContainerDAO().addContentToHome(db, ETextContents.create(null, "Recipe for bread", null, null), null);
            new EContainerDAO().addContentToHome(db, EProjects.create(null, "Holiday", null), null);
            new EContainerDAO().addContentToHome(db, ETaskLists.create(null, "Groceries", null), null);
        });
        BackgroundJobsTest.addTask("Call the bank", null, null);
        // Each row holds the provider, the list kind, the theme, a text its list must show, and
        // the editor its add button opens. A null editor marks a minimal widget, whose add button
        // must be hidden.
        Object[][] kinds = {
                {JournalWidgetProvider.class, "edo#page", 0, "Call the bank", InputBoxActivity.class},
                {NotesWidgetProvider.class, "edo#text", 0, "Recipe for bread", TextEditorActivity.class},
                {ProjectsWidgetProvider.class, "edo#project", 0, "Holiday", ProjectEditorActivity.class},
                {TaskListsWidgetProvider.class, "edo#taskList", 0, "Groceries", TaskListEditorActivity.class},
                {MinimalJournalWidgetProvider.class, "edo#page", 1, "Call the bank", null},
                {MinimalNotesWidgetProvider.class, "edo#text", 1, "Recipe for bread", null},
                {MinimalProjectsWidgetProvider.class, "edo#project", 1, "Holiday", null},
                {MinimalTaskListsWidgetProvider.class, "edo#taskList", 1, "Groceries", null}};
        for (Object[] kind : kinds) {
            @SuppressWarnings("unchecked") Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) kind[0];
            int id = widgets().createWidget(provider, R.layout.widget_journal);
            // The list is read through the service with this widget's own id, kind and theme.
            String list = listText(id, (String) kind[1], (Integer) kind[2]);
            assertTrue(provider.getSimpleName() + ": " + list, list.contains((String) kind[3]));
            View add = widgets().getViewFor(id).findViewById(R.id.bt_add);
            if (kind[4] != null) {
                add.performClick();
                // Raw cast from Object. The table puts only activity classes in this column.
                waitForStart((Class<? extends Activity>) kind[4]);
            } else {
                assertTrue(provider.getSimpleName(), !add.isShown());
            }
        }
    }

    /** The fill-in intent the list's row carries for a tap (what the launcher merges into the list's template). */
    static Intent fillIn(RemoteViews row) {
        // Reads the framework's private action list by reflection. A row's click fill-in intent is
        // kept in a SetOnClickResponse action, inside its response. These names belong to the
        // Android SDK that Robolectric runs. The method gives null when the row has no such
        // action.
        for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                return ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        return null;
    }

    /** A tap on the row whose text holds the given part: the list's template (to its provider) filled in by the row. */
    static void tap(Class<?> provider, Intent list, String part) {
        for (RemoteViews row : rows(list)) {
            if (rowText(row).contains(part)) {
                // The template goes to the provider with the list-item action. Intent.fillIn with
                // flags 0 merges in the row's extras and sets only the fields the template leaves
                // empty.
                Intent tap = new Intent(app(), provider).setAction(JournalWidgetProvider.LIST_ITEM_ACTION);
                tap.fillIn(fillIn(row), 0);
                app().sendBroadcast(tap);
                idle();
                // the provider handles taps after its one-second debounce
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
                return;
            }
        }
        // The test fails when no row's text holds the part.
        throw new AssertionError("no row with " + part);
    }

    @Test
    public void tappingADayOpensItTappingATaskTogglesItAndTappingANoteOpensIt() {
        signIn("f3t@example.com");
        BackgroundJobsTest.addTask("Call the bank", null, null);
        DBManager.sync(db -> new EContainerDAO().addContentToHome(db, ETextContents.create(null, "Recipe for bread", null, null), null));
        int journal = widgets().createWidget(JournalWidgetProvider.class, R.layout.widget_journal);
        int notes = widgets().createWidget(NotesWidgetProvider.class, R.layout.widget_journal);

        // The day row is found by the zero-padded day of the month, such as "05". The first row
        // whose text contains it is tapped.
        tap(JournalWidgetProvider.class, listIntent(journal, "edo#page", 0), new MSDate().getDayOfMonthWithZero());
        Intent day = waitForStart(MainActivity.class);
        // MainActivity must receive today's page date key, the same value convertToPageDate gives.
        assertEquals((long) EResource.convertToPageDate(System.currentTimeMillis()), day.getLongExtra(MainActivity.EXTRA_PAGE_DATE, 0));

        tap(JournalWidgetProvider.class, listIntent(journal, "edo#page", 0), "Call the bank");
        // The tap toggles the task. The test first polls for the local done flag, then for the
        // backend status.
        waitFor("the task done", () -> BackgroundJobsTest.resourceNamed("Call the bank").isDone());
        waitFor("done on the backend", () -> "done".equals(BackgroundJobsTest.backendStatus("f3t@example.com", "Call the bank")));

        tap(NotesWidgetProvider.class, listIntent(notes, "edo#text", 0), "Recipe for bread");
        waitForStart(TextEditorActivity.class);
    }

    @Test
    public void placedWidgetsAreRedrawnWhenAChangeArrives() {
        signIn("a10@example.com");
        int id = widgets().createWidget(NotesWidgetProvider.class, R.layout.widget_journal);
        DBManager.sync(db -> new EContainerDAO().addContentToHome(db, ETextContents.create(null, "Packing list", null, null), null));
        // what the editors and the socket's end of work call after a change
        io.edo.agenda.app.App.updateWidgets();
        idle();
        // After the redraw, the day field shows today's zero-padded day of the month.
        assertEquals(new MSDate().getDayOfMonthWithZero(), ((TextView) widgets().getViewFor(id).findViewById(R.id.tv_day)).getText().toString());
        assertTrue(listText(id, "edo#text", 0).contains("Packing list"));
    }
}
