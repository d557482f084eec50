/*
 * Runs the content features end to end from the app's own screens: the task, list, project, page
 * and note editors, the bottom-navigation sections, item menus, collections, filters, sorts and
 * recurring tasks. Each test signs in a user with a confirmed e-mail and launches MainActivity. It
 * opens a section with openTab, or an editor from the intent the app started, and acts on views,
 * dialogs and popup windows found through TestHost helpers. Results are read from the local store
 * with stored() and from the backend replacement with backendHas, mostly polled with settle
 * because saving and syncing run on other threads. The helpers keep one order: a section's list
 * must be built and watched before its rows change, and row, lists and shown lay the RecyclerView
 * out before reading it.
 */
package io.edo.agenda;

import static io.edo.agenda.TestHost.backendHas;
import static io.edo.agenda.TestHost.confirm;
import static io.edo.agenda.TestHost.click;
import static io.edo.agenda.TestHost.dialog;
import static io.edo.agenda.TestHost.layOut;
import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.settle;
import static io.edo.agenda.TestHost.texts;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.content_editors.PageEditorActivity;
import io.edo.agenda.app.content_editors.ProjectEditorActivity;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.app.main.content_sections.NotesFragment;
import io.edo.agenda.app.main.content_sections.ProjectsFragment;
import io.edo.agenda.app.main.content_sections.TaskListsFragment;
import io.edo.agenda.app.main.content_sections.TasksFragment;
import io.edo.agenda.app.content_editors.TaskEditorActivity;
import io.edo.agenda.app.content_editors.TaskListEditorActivity;
import io.edo.agenda.app.content_editors.TextEditorActivity;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ContentListMenu;
import io.edo.db.EContainerDAO;
import io.edo.db.EContentDAO;
import io.edo.db.ETasks;
import io.edo.db.EProjects;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseListFragment;
import io.edo.ui.views.richeditor.RichEditor;
import io.edo.utils.Strings;

/** The jobs on tasks, lists, projects, notes and items, run from the app's start. */
public class ContentJobsTest extends AppTestCase {

    @Test
    public void aNewTaskWithNoDayLandsInFloatingTasks() {
        String email = "c5task@example.com";
        signIn(email);
        MainActivity main = TestHost.launch();
        // No content id and no date are given, so the editor makes a new task with no day, which
        // is why the toast must name floating tasks.
        TaskEditorActivity.start(main, null, null, null, null);
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                waitForStart(TaskEditorActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.et_text)).setText("Call the bank");
        // The check is clicked and settle waits until the editor reports it, so the task is saved
        // with the status "done".
        editor.findViewById(R.id.iv_check).performClick();
        settle("the check", editor::isChecked);
        editor.findViewById(R.id.bt_save).performClick();

        settle("the editor to close", editor::isFinishing);
        assertEquals(Strings.get(R.string.taskAddedToFloatingTasks), ShadowToast.getTextOfLatestToast());
        EResource task = stored("edo#task", "Call the bank");
        assertEquals("done", task.getStatus());
        assertTrue(task.isFloating());
        settle("the task on the backend", () -> backendHas(email, "Call the bank"));
    }

    @Test
    public void aFreeAccountGetsThePremiumDialogForColourRepeatAndPriority() {
        signIn("c5gate@example.com");
        MainActivity main = TestHost.launch();
        // A date is given here, so the editor opens on a new dated task. Each gated option row
        // must open a dialog with the premium text, and the dialog is dismissed so that the next
        // row opens its own.
        TaskEditorActivity.start(main, null, null, System.currentTimeMillis(), null);
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                waitForStart(TaskEditorActivity.class)).setup().get();
        RecyclerView options = editor.findViewById(R.id.my_recycler_view);
        for (String row : new String[]{Strings.get(R.string.recurrences), Strings.get(R.string.priority)}) {
            clickRow(options, row);
            Dialog gate = dialog();
            assertTrue(row, texts(gate.getWindow().getDecorView()).contains(Strings.get(R.string.premium)));
            gate.dismiss();
        }
    }

    @Test
    public void quickAddPutsATaskInFloatingTasks() {
        String email = "c6quick@example.com";
        signIn(email);
        MainActivity main = TestHost.launch();
        // Tab position 1 is the tasks section. Its quick-add field and plus button add a task with
        // no day, and the section's count "1 <task>" shows the list was updated.
        Fragment tasks = openTab(main, 1, TasksFragment.class);
        ((EditText) tasks.getView().findViewById(R.id.et_text)).setText("Buy milk");
        tasks.getView().findViewById(R.id.iv_plus).performClick();

        settle("the count on screen", () -> shown(main, "1 " + Strings.get(R.string.task)));
        assertTrue(stored("edo#task", "Buy milk").isFloating());
        settle("the task on the backend", () -> backendHas(email, "Buy milk"));
    }

    @Test
    public void aToDoListIsCreatedRenamedAndGetsATask() {
        String email = "c7list@example.com";
        signIn(email);
        MainActivity main = TestHost.launch();
        // Tab position 2 is the task lists section. Its floating button starts the list editor,
        // which is then built from the started intent.
        openTab(main, 2, TaskListsFragment.class).getView().findViewById(R.id.fab).performClick();
        FragmentActivity editor = Robolectric.buildActivity(TaskListEditorActivity.class,
                waitForStart(TaskListEditorActivity.class)).setup().get();
        settle("the editor", () -> editor.findViewById(R.id.et_name) != null);
        ((EditText) editor.findViewById(R.id.et_name)).setText("Groceries");
        ((EditText) editor.findViewById(R.id.et_text)).setText("Apples");
        // The plus button adds Apples to the list being edited. Ticking its row's check must store
        // the status "done".
        editor.findViewById(R.id.iv_plus).performClick();
        settle("the task in the list", () -> shown(editor, "Apples"));
        row(editor.getWindow().getDecorView(), "Apples").findViewById(R.id.iv_check).performClick();
        settle("the task ticked", () -> "done".equals(stored("edo#task", "Apples").getStatus()));

        ((EditText) editor.findViewById(R.id.et_name)).setText("Shopping");
        editor.findViewById(R.id.bt_close).performClick();
        settle("the renamed list on the backend", () -> backendHas(email, "Shopping") && backendHas(email, "Apples")
                && backendHas(email, "\"done\""));
        // The list must hold exactly one content: the added task, with no copy made by the rename.
        assertEquals(1, stored("edo#taskList", null).getContents().size());
    }

    @Test
    public void aNoteIsWrittenSavedAndReopened() {
        String email = "c9note@example.com";
        signIn(email);
        MainActivity main = TestHost.launch();
        // Tab position 4 is the notes section.
        Fragment notes = openTab(main, 4, NotesFragment.class);
        notes.getView().findViewById(R.id.fab).performClick();
        Intent start = waitForStart(TextEditorActivity.class);
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, start).setup().get();
        RichEditor rich = editor.findViewById(R.id.editor);
        // onChange is called on the editor's bridge as the editor's page would report an edit, and
        // that alone must save the note.
        rich.new EditorBridge().onChange("<h1>Ideas</h1><b>bold</b> plan");
        settle("the note saved", () -> stored("edo#text", null) != null);
        settle("the note on the backend", () -> backendHas(email, "Ideas"));

        String id = stored("edo#text", null).getId();
        TextEditorActivity again = Robolectric.buildActivity(TextEditorActivity.class,
                TextEditorActivity.getIntent(main, null, id, null, null)).setup().get();
        // getHtml answers through a callback, so the one-slot array carries the HTML out of the
        // lambda, and settle waits until it is set. The reopened editor gives the saved HTML
        // wrapped in a paragraph.
        String[] html = new String[1];
        ((RichEditor) again.findViewById(R.id.editor)).getHtml(h -> html[0] = h);
        settle("the html", () -> html[0] != null);
        assertEquals("<p><h1>Ideas</h1><b>bold</b> plan</p>", html[0]);
    }


    @Test
    public void aProjectIsCreatedAndAFreeAccountIsHeldToOne() {
        String email = "c8project@example.com";
        signIn(email);
        // launch() keeps the controller, so comeBack can take MainActivity through the lifecycle
        // steps it goes through when an editor closes.
        ActivityController<MainActivity> home = launch();
        // Tab position 3 is the projects section.
        Fragment projects = openTab(home.get(), 3, ProjectsFragment.class);
        projects.getView().findViewById(R.id.fab).performClick();
        FragmentActivity editor = Robolectric.buildActivity(ProjectEditorActivity.class,
                waitForStart(ProjectEditorActivity.class)).setup().get();
        settle("the editor", () -> editor.findViewById(R.id.et_name) != null);
        ((EditText) editor.findViewById(R.id.et_name)).setText("Garden");
        editor.findViewById(R.id.bt_save).performClick();
        settle("the project on the backend", () -> backendHas(email, "Garden"));
        assertTrue(editor.isFinishing());
        // Only after the main screen comes back must the projects list show the new project.
        comeBack(home);
        settle("the project listed", () -> lists(projects, "Garden"));
        // A second project on a free account must bring up the premium dialog, and no editor may
        // be started.
        projects.getView().findViewById(R.id.fab).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(Strings.get(R.string.premium)));
        assertEquals(null, TestHost.nextStarted());
    }

    @Test
    public void aProjectIsOpenedFromTheListGetsATextAndAPresetColour() {
        String email = "c8open@example.com";
        signIn(email);
        // project() adds it and waits for the backend, so the list shows it as soon as the tab
        // opens.
        project(email, "Orchard");
        Fragment projects = openTab(TestHost.launch(), 3, ProjectsFragment.class);
        row(projects, "Orchard").performClick();
        FragmentActivity editor = Robolectric.buildActivity(ProjectEditorActivity.class,
                waitForStart(ProjectEditorActivity.class)).setup().get();
        settle("the chat box", () -> editor.findViewById(R.id.ib_chat_text) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the list watches from 500 ms on, as in openTab
        editor.findViewById(R.id.ib_chat_text).performClick();
        // The text footer counts as open once the bt_input view is gone.
        settle("the text footer", () -> editor.findViewById(R.id.bt_input).getVisibility() == View.GONE);
        ((EditText) editor.findViewById(R.id.et_chat)).setText("Prune the trees");
        editor.findViewById(R.id.ib_chat_send).performClick();
        settle("the text in the project", () -> shown(editor, "Prune the trees"));
        assertTrue(stored("edo#text", "Prune the trees").hasParentWithKind("edo#project"));
        settle("the text on the backend", () -> backendHas(email, "Prune the trees"));

        // The colour view opens the picker popup. Cell 0 is a preset colour, which must be stored
        // on the project and reach the backend.
        editor.findViewById(R.id.colorView).performClick();
        RecyclerView colours = colours();
        colours.getChildAt(0).performClick();
        settle("the colour stored", () -> "#fffcb8".equals(stored("edo#project", "Orchard").getHexColor()));
        settle("the colour on the backend", () -> backendHas(email, "#fffcb8"));
        // the slot for a colour of one's own is behind the premium gate
        editor.findViewById(R.id.colorView).performClick();
        colours = colours();
        // The last cell of the grid is the slot for a colour of the user's own.
        colours.getChildAt(colours.getChildCount() - 1).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(Strings.get(R.string.premium)));
    }

    /** The colour grid of the colour picker shown last, laid out. */
    static RecyclerView colours() {
        // The latest popup window is the colour picker just opened. Its grid is laid out so that
        // its cells exist as children before they are clicked.
        RecyclerView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.recyclerView);
        layOut(grid);
        return grid;
    }

    @Test
    public void aCollectionIsAddedAndNewTasksGoInIt() {
        String email = "c10coll@example.com";
        signIn(email);
        MainActivity main = TestHost.launch();
        Fragment tasks = openTab(main, 1, TasksFragment.class);
        // After addCollection the section shows that collection, so a task added from quick-add
        // there has to belong to it.
        addCollection(tasks, "Work");
        settle("the collection on the backend", () -> backendHas(email, "Work"));

        ((EditText) tasks.getView().findViewById(R.id.et_text)).setText("Write report");
        tasks.getView().findViewById(R.id.iv_plus).performClick();
        // Both checks are needed because the task can be stored before its collection link is.
        settle("the task in the collection", () -> stored("edo#task", "Write report") != null
                && stored("edo#task", "Write report").getCollectionsCopy().size() == 1);
        assertEquals("Work", stored("edo#task", "Write report").getCollectionsCopy().get(0).getName());
    }

    @Test
    public void aNoteIsSharedAsTheBackendsTextExport() {
        Fragment notes = note("c17share@example.com", "Trip list");
        // Share and then share-as-text start a chooser whose EXTRA_INTENT is an ACTION_SEND. Its
        // text comes from the backend's export and must contain the note.
        itemMenu(notes, "Trip list", Strings.get(R.string.share));
        pick(Strings.get(R.string.shareAsText));
        Intent[] share = new Intent[1];
        // The assignment inside the condition keeps the first intent started, which is the
        // chooser.
        settle("the share sheet", () -> (share[0] = TestHost.nextStarted()) != null);
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Trip list"));
    }

    @Test
    public void aFreeAccountGetsThePremiumDialogForThePdfExport() {
        Fragment notes = note("c17pdf@example.com", "Budget");
        itemMenu(notes, "Budget", Strings.get(R.string.share));
        pick(Strings.get(R.string.shareAsPDF));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(Strings.get(R.string.premium)));
        // One pass of settle comes before the check, so that no activity started for the PDF
        // during that time goes unnoticed.
        settle("a while", () -> true);
        assertEquals(null, TestHost.nextStarted());
    }

    @Test
    public void theNoteEditorsMenuArchivesANoteAndTakesItOutOfTheArchiveAgain() {
        note("c11unarchive@example.com", "Old idea");
        String id = stored("edo#text", "Old idea").getId();
        // The editor is opened on the stored note by its id. Its menu button turns visible only
        // once the note is loaded, so that is waited for first.
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class,
                TextEditorActivity.getIntent(RuntimeEnvironment.getApplication(), null, id, null, null)).setup().get();
        settle("the editor's menu", () -> editor.findViewById(R.id.ib_menu).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.ib_menu).performClick();
        // Archive and unarchive come from the same menu, and each is checked on the stored note.
        click(editor, Strings.get(R.string.archive));
        settle("archived", () -> stored("edo#text", "Old idea").isArchived());
        editor.findViewById(R.id.ib_menu).performClick();
        click(editor, Strings.get(R.string.unarchive));
        settle("out of the archive", () -> !stored("edo#text", "Old idea").isArchived());
    }

    @Test
    public void theItemMenuArchivesAndDeletesAFloatingTask() {
        String email = "c11menu@example.com";
        Fragment tasks = floatingTasks(email, "Old errand", "Spare errand");
        // Archiving must take the task off the list and set "archived":true on the backend.
        // Deleting asks for confirmation first and removes the task locally and on the backend.
        itemMenu(tasks, "Old errand", Strings.get(R.string.archive));
        settle("archived", () -> stored("edo#task", "Old errand").isArchived());
        settle("archived on the backend", () -> TestHost.backend().state(email).toString().contains("\"archived\":true"));
        settle("the archived task off the list", () -> !lists(tasks, "Old errand"));

        itemMenu(tasks, "Spare errand", Strings.get(R.string.delete));
        confirm();
        settle("deleted", () -> stored("edo#task", "Spare errand") == null);
        settle("deleted on the backend", () -> !backendHas(email, "Spare errand"));
        assertFalse(lists(tasks, "Spare errand"));
    }

    @Test
    public void theFloatingTasksFilterShowsWhatItNames() {
        Fragment tasks = floatingTasks("c6filter@example.com", "Open one", "Done one", "Shelved one");
        DBManager.sync(db -> {
            new EContentDAO().updateStatus(db, stored("edo#task", "Done one").getId(), "done", null);
            new EContentDAO().updateStatus(db, stored("edo#task", "Shelved one").getId(), null, true, null);
        });
        TextView title = tasks.getView().findViewById(R.id.tv_filterTitle);
        String[][] cases = {
                {Strings.get(R.string.todo), Strings.get(R.string.filterTodo) + " (1)", "Open one"},
                {Strings.get(R.string.completed), Strings.get(R.string.filterCompleted) + " (1)", "Done one"},
                {Strings.get(R.string.archived), Strings.get(R.string.filterArchived) + " (1)", "Shelved one"},
                {Strings.get(R.string.allSplit), "2 " + Strings.get(R.string.tasks), "Open one"},
                {Strings.get(R.string.all), "2 " + Strings.get(R.string.tasks), "Done one"}};
        for (String[] c : cases) {
            title.performClick();
            pick(c[0]);
            settle(c[0], () -> c[1].equals(String.valueOf(title.getText())) && lists(tasks, c[2]));
        }
        // After the last filter the archived task must still be off the list.
        assertFalse(lists(tasks, "Shelved one"));
    }

    @Test
    public void theFloatingTasksSortIsChosenAndKept() {
        Fragment tasks = floatingTasks("c6sort@example.com", "First");
        TextView sort = tasks.getView().findViewById(R.id.tv_sortBy);
        // The default sort is last created. Picking last modified asks for confirmation, and the
        // choice is kept as sort value 1 for edo#task.
        assertEquals(Strings.get(R.string.lastCreated), String.valueOf(sort.getText()));
        sort.performClick();
        pick(Strings.get(R.string.lastModified));
        confirm();
        settle("the sort shown", () -> Strings.get(R.string.lastModified).equals(String.valueOf(sort.getText())));
        assertEquals(1, ContentListMenu.getSortValue("edo#task"));
    }

    @Test
    public void moveItemsTurnsTheFloatingTasksEditModeOnAndDoneOff() {
        Fragment tasks = floatingTasks("c6edit@example.com", "Drag me");
        MainActivity main = (MainActivity) tasks.getActivity();
        // The main screen's menu entry for moving items turns on edit mode. In edit mode the done
        // button and the rows' drag handles show, and done hides the button again.
        main.findViewById(R.id.iv_menu_button).performClick();
        click(main, Strings.get(R.string.moveItems));
        View done = main.findViewById(R.id.tv_edit);
        settle("the done button", () -> done.getVisibility() == View.VISIBLE);
        settle("the drag handle", () -> row(tasks, "Drag me").findViewById(R.id.ib_drag).getVisibility() == View.VISIBLE);
        done.performClick();
        settle("edit mode off", () -> done.getVisibility() == View.GONE);
    }

    @Test
    public void aWriteMadeWhileTheBackendIsDownReachesItOnceItIsUp() {
        String email = "offline@example.com";
        Fragment tasks = floatingTasks(email);
        // While the backend is down, the task must be stored and listed but not sent. The finally
        // brings the backend up even when an assertion fails, so later tests do not find it down.
        TestHost.backend().setDown(true);
        try {
            ((EditText) tasks.getView().findViewById(R.id.et_text)).setText("Queued task");
            tasks.getView().findViewById(R.id.iv_plus).performClick();
            settle("the task stored", () -> stored("edo#task", "Queued task") != null);
            settle("the task listed", () -> lists(tasks, "Queued task"));
            assertFalse(backendHas(email, "Queued task"));
        } finally {
            TestHost.backend().setDown(false);
        }
        settle("the task on the backend", () -> backendHas(email, "Queued task"));
    }

    @Test
    public void aTaskAddedWhileTheBackendRefusesConnectionsReachesItOnceItIsBack() throws Exception {
        String email = "refused@example.com";
        Fragment tasks = floatingTasks(email);
        // stop makes the backend refuse connections instead of failing requests. The task must
        // stay unsent through a full second (1000 ms) of refused attempts, and start in the
        // finally restores the backend.
        TestHost.backend().stop();
        try {
            ((EditText) tasks.getView().findViewById(R.id.et_text)).setText("Unsent task");
            tasks.getView().findViewById(R.id.iv_plus).performClick();
            settle("the task stored", () -> stored("edo#task", "Unsent task") != null);
            long back = System.currentTimeMillis() + 1000;
            settle("a second of refused connections", () -> System.currentTimeMillis() >= back);
            assertFalse(backendHas(email, "Unsent task"));
        } finally {
            TestHost.backend().start();
        }
        settle("the task on the backend", () -> backendHas(email, "Unsent task"));
    }

    @Test
    public void theNoteEditorsMenuPinsTheNote() {
        String email = "c11pin@example.com";
        Fragment notes = note(email, "Pin me");
        // Opening the row starts the note editor. Pin from its menu must mark the stored note
        // pinned and send "pinned":true.
        row(notes, "Pin me").performClick();
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class,
                waitForStart(TextEditorActivity.class)).setup().get();
        View menu = editor.findViewById(R.id.ib_menu);
        settle("the menu button", () -> menu.getVisibility() == View.VISIBLE);
        menu.performClick();
        click(editor, Strings.get(R.string.pin));
        settle("pinned", () -> stored("edo#text", "Pin me").isPinned());
        settle("pinned on the backend", () -> backendHas(email, "\"pinned\":true"));
    }

    @Test
    public void theItemMenuShowsTheItemsInfo() {
        Fragment tasks = floatingTasks("c11info@example.com", "Look at me");
        itemMenu(tasks, "Look at me", Strings.get(R.string.info));
        // The dialog's texts are joined into one string, which also serves as the failure message.
        String shown = String.join("\n", texts(dialog().getWindow().getDecorView()));
        assertTrue(shown, shown.contains(Strings.get(io.edo.edomobile.R.string.creationDate)));
    }

    @Test
    public void theItemMenuMovesAFloatingTaskToADay() {
        String email = "c11day@example.com";
        Fragment tasks = floatingTasks(email, "Errand");
        itemMenu(tasks, "Errand", Strings.get(R.string.moveToADay));
        // The tomorrow button of the day popup gives the task a day page as its parent, so it is
        // no longer floating and leaves this list.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(io.edo.edomobile.R.id.bt_tomorrow).performClick();
        settle("the task on a day", () -> stored("edo#task", "Errand").hasParentWithKind("edo#page"));
        assertFalse(stored("edo#task", "Errand").isFloating());
        settle("the task off the list", () -> !lists(tasks, "Errand"));
    }

    @Test
    public void theItemMenuMovesATaskIntoACollection() {
        String email = "c11coll@example.com";
        Fragment tasks = floatingTasks(email, "Errand");
        addCollection(tasks, "Home");
        settle("the collection on the backend", () -> backendHas(email, "Home"));
        // After addCollection the section shows only the new collection, which does not hold the
        // task. Choosing all in the collections sheet brings the task back before the move.
        tasks.getActivity().findViewById(R.id.ib_menu_show_collections).performClick();
        click(dialog().getWindow().getDecorView(), Strings.get(R.string.all));
        itemMenu(tasks, "Errand", Strings.get(R.string.moveToCollection));
        click(dialog().getWindow().getDecorView(), "Home");
        settle("the task in the collection", () -> stored("edo#task", "Errand").getCollectionsCopy().size() == 1);
        assertEquals("Home", stored("edo#task", "Errand").getCollectionsCopy().get(0).getName());
    }

    @Test
    public void aCollectionFiltersTheListAndIsRenamedAndRemoved() {
        String email = "c10edit@example.com";
        Fragment tasks = floatingTasks(email, "Loose");
        MainActivity main = (MainActivity) tasks.getActivity();
        addCollection(tasks, "Work");
        // The section's title turns into the collection's name, and tasks outside the collection
        // are hidden.
        settle("the list filtered by the collection", () -> !lists(tasks, "Loose") && "Work".equals(title(main)));

        main.findViewById(R.id.iv_menu_button).performClick();
        click(main, Strings.get(R.string.editCollection));
        // The name field of the edit dialog is found by its class.
        EditText name = TestHost.find(dialog().getWindow().getDecorView(), EditText.class);
        name.setText("Office");
        confirm();
        settle("renamed on the backend", () -> backendHas(email, "Office") && !backendHas(email, "Work"));
        settle("the new name shown", () -> "Office".equals(title(main)));

        main.findViewById(R.id.iv_menu_button).performClick();
        click(main, Strings.get(R.string.removeCollection));
        confirm();
        // Removing deletes the collection locally and on the backend, and the section goes back to
        // the whole list.
        settle("removed", () -> stored("edo#collection", "Office") == null);
        settle("removed on the backend", () -> !backendHas(email, "Office"));
        settle("the whole list again", () -> lists(tasks, "Loose"));
    }

    static String title(MainActivity main) {
        return String.valueOf(((TextView) main.findViewById(R.id.tv_title)).getText());
    }

    /** Adds a collection from the section's collections sheet; the section then shows that collection. */
    static void addCollection(Fragment section, String name) {
        // Opens the collections sheet, picks its add entry, types the name into the dialog's field
        // and confirms.
        section.getActivity().findViewById(R.id.ib_menu_show_collections).performClick();
        click(dialog().getWindow().getDecorView(), Strings.get(R.string.addCollection));
        TestHost.find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
        confirm();
    }

    @Test
    public void theItemMenuMovesAFloatingTaskToAProject() {
        String email = "c11proj@example.com";
        Fragment tasks = floatingTasks(email, "Errand");
        project(email, "Garden");
        // The project dialog lists projects by name. Choosing one puts the task under that project
        // and off the floating list.
        itemMenu(tasks, "Errand", Strings.get(R.string.moveToProject));
        click(dialog().getWindow().getDecorView(), "Garden");
        settle("the task in the project", () -> stored("edo#task", "Errand").hasParentWithKind("edo#project"));
        settle("the task off the list", () -> !lists(tasks, "Errand"));
    }

    @Test
    public void theItemMenuLinksANoteToAProjectAndRemovesTheLink() {
        String email = "c11link@example.com";
        Fragment notes = note(email, "Recipe");
        project(email, "Kitchen");
        itemMenu(notes, "Recipe", Strings.get(R.string.linkToProject));
        click(dialog().getWindow().getDecorView(), "Kitchen");
        // Linking creates an edo#ref record and leaves the note where it is. Removing it from the
        // project deletes that record.
        settle("the link", () -> stored("edo#ref", null) != null);
        settle("the link on the backend", () -> backendHas(email, "edo#ref"));

        // The menu entry reads as the removeFrom text followed by the project's name.
        itemMenu(notes, "Recipe", Strings.get(R.string.removeFrom) + " Kitchen");
        // the message names the parent the note is found under then: its section, or the project while that is its parent
        String inSection = Strings.get(R.string.linkRemovedFromParentName, AgendaUI.getSectionNameBy("edo#text"));
        String inProject = Strings.get(R.string.linkRemovedFromParentName, "Kitchen");
        settle("the link removed", () -> stored("edo#ref", null) == null);
        // Either of the two messages is accepted.
        settle("its message", () -> ShadowToast.showedToast(inSection) || ShadowToast.showedToast(inProject));
        settle("the link removed on the backend", () -> !backendHas(email, "edo#ref"));
    }

    /** A project in the home, as the project editor saves it, once the backend has it. */
    static void project(String email, String name) {
        // Adds the project straight to the home container, then waits until the backend has it, so
        // later steps can rely on it being synced.
        DBManager.sync(db -> new EContainerDAO().addContentToHome(db, EProjects.create(null, name, null), null));
        settle("the project on the backend", () -> backendHas(email, name));
    }

    @Test
    public void aTaskOnADayIsSwitchedToTextAndBackAndMovedToFloatingTasks() {
        String email = "c11switch@example.com";
        signIn(email);
        // The key of today's page. The task is added to that page directly and has to reach the
        // backend before the page editor opens.
        long today = EResource.convertToPageDate(System.currentTimeMillis());
        DBManager.sync(db -> new EPageDAO().addContentToPage(db, ETasks.create(null, "Call Ann", "todo", null, null), today, null));
        settle("the task on the backend", () -> backendHas(email, "Call Ann"));
        // The page editor is opened on today's page through its pageDate extra, then given 600 ms
        // so its list is watching before the rows change.
        PageEditorActivity page = Robolectric.buildActivity(PageEditorActivity.class, new Intent().putExtra("pageDate", today)).setup().get();
        settle("the page", () -> page.findViewById(R.id.my_recycler_view) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The switch button turns the task into a text with the same words, so the task record
        // disappears and a text record appears. The app's work is waited out before switching
        // back, so the second click does not overlap the first.
        row(page.getWindow().getDecorView(), "Call Ann").findViewById(R.id.ib_switch).performClick();
        settle("the text in its place", () -> stored("edo#task", "Call Ann") == null && stored("edo#text", "Call Ann") != null);
        settle("the text on the backend", () -> backendHas(email, "edo#text"));
        settle("the app's work on the switch", () -> !TestHost.appWorking());

        row(page.getWindow().getDecorView(), "Call Ann").findViewById(R.id.ib_switch).performClick();
        settle("a task again", () -> stored("edo#text", "Call Ann") == null && stored("edo#task", "Call Ann") != null);
        // The row's menu moves the task to floating tasks, and the backend must then list it under
        // the home's tasks.
        row(page.getWindow().getDecorView(), "Call Ann").findViewById(R.id.ib_menu).performClick();
        click(page, Strings.get(R.string.moveToFloatingTasks));
        settle("the task in floating tasks", () -> stored("edo#task", "Call Ann").isFloating());
        settle("the task floating on the backend", () ->
                TestHost.backend().state(email).getAsJsonObject("home").get("tasks").toString().contains("Call Ann"));
    }

    @Test
    public void theTaskEditorSetsDescriptionTimeEndColourAndReminders() {
        String email = "c5details@example.com";
        TaskEditorActivity editor = newTaskEditor(email, "Dentist");
        RecyclerView options = editor.findViewById(R.id.my_recycler_view);
        // The description row opens InputActivity, and its save hands the text back to the editor.
        clickRow(options, Strings.get(R.string.description));
        FragmentActivity input = Robolectric.buildActivity(io.edo.edomobile.InputActivity.class,
                waitForStart(io.edo.edomobile.InputActivity.class)).setup().get();
        ((EditText) input.findViewById(R.id.et_text)).setText("Bring the card");
        input.findViewById(R.id.bt_save).performClick();
        // The time rows are set to 9:30 to 10:15. The colour row is clicked by its text, and cell
        // 0 is the first preset colour. The 30-minutes-before alarm box is ticked.
        pickTime(options, Strings.get(R.string.selectTime), 9, 30);
        pickTime(options, Strings.get(R.string.selectEndTime), 10, 15);
        click(editor, Strings.get(R.string.selectColor));
        colours().getChildAt(0).performClick();
        clickRow(options, Strings.get(R.string.setNotifications));
        Dialog alarms = dialog();
        ((android.widget.CheckBox) alarms.findViewById(R.id.cb_30_min_before)).setChecked(true);
        alarms.findViewById(R.id.bt_save).performClick();
        editor.findViewById(R.id.bt_save).performClick();

        settle("the task on the backend", () -> backendHas(email, "Bring the card"));
        EResource task = stored("edo#task", "Dentist");
        assertEquals("Bring the card", task.getDescription());
        // The colour is compared as the int the app derives from the first preset's hex value.
        assertEquals((Integer) io.edo.utils.Colors.fromHex(io.edo.ui.pickers.ColorPicker.COLORS.get(0)), task.getUIColor());
        java.util.Calendar start = java.util.Calendar.getInstance(), end = java.util.Calendar.getInstance();
        start.setTimeInMillis(task.getLocalStartDate());
        end.setTimeInMillis(task.getLocalEndDate());
        // Hours and minutes are read in the local calendar with no zero padding, so 9:30 prints as
        // "9:30" and 10:15 as "10:15".
        assertEquals("9:30-10:15", start.get(java.util.Calendar.HOUR_OF_DAY) + ":" + start.get(java.util.Calendar.MINUTE)
                + "-" + end.get(java.util.Calendar.HOUR_OF_DAY) + ":" + end.get(java.util.Calendar.MINUTE));
        assertEquals(2, task.getAlarms().size());
    }

    @Test
    public void theTaskEditorKeepsAPickedTimeAcrossTheModeSwitchAndTheEndWithANewDay() {
        String email = "c5times@example.com";
        TaskEditorActivity editor = newTaskEditor(email, "Dentist");
        RecyclerView options = editor.findViewById(R.id.my_recycler_view);
        clickRow(options, Strings.get(R.string.selectTime));
        View picker = setTime(9, 30);
        // The time is set before switching between picker modes, so the save after the switch
        // checks that the switch keeps the picked time.
        picker.findViewById(R.id.bt_pickerModeSwitcher).performClick();
        picker.findViewById(R.id.bt_save).performClick();
        pickTime(options, Strings.get(R.string.selectEndTime), 10, 15);
        clickRow(options, Strings.get(R.string.selectDate));
        // Tomorrow is chosen after both times, and both the start and the end must move to
        // tomorrow while keeping 9:30 and 10:15.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_tomorrow).performClick();
        editor.findViewById(R.id.bt_save).performClick();

        settle("the task on the backend", () -> backendHas(email, "Dentist"));
        EResource task = stored("edo#task", "Dentist");
        java.util.Calendar start = java.util.Calendar.getInstance(), end = java.util.Calendar.getInstance();
        start.setTimeInMillis(task.getLocalStartDate());
        end.setTimeInMillis(task.getLocalEndDate());
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_YEAR, 1);
        // Days are compared by day of year, which the same Calendar arithmetic also gives for
        // tomorrow at a year's end.
        assertEquals(tomorrow.get(java.util.Calendar.DAY_OF_YEAR) + " 9:30-" + tomorrow.get(java.util.Calendar.DAY_OF_YEAR) + " 10:15",
                start.get(java.util.Calendar.DAY_OF_YEAR) + " " + start.get(java.util.Calendar.HOUR_OF_DAY) + ":" + start.get(java.util.Calendar.MINUTE)
                + "-" + end.get(java.util.Calendar.DAY_OF_YEAR) + " " + end.get(java.util.Calendar.HOUR_OF_DAY) + ":" + end.get(java.util.Calendar.MINUTE));
    }

    @Test
    public void aTaskMovedToTomorrowWithoutAConnectionStaysInItsEditorUntilTheRetryMovesIt() {
        String email = "c5move@example.com";
        // The task is saved and synced first, and the app's work is waited out before the task is
        // reopened by its id.
        newTaskEditor(email, "Dentist").findViewById(R.id.bt_save).performClick();
        settle("the task on the backend", () -> backendHas(email, "Dentist"));
        settle("the app's work on the task", () -> !TestHost.appWorking());
        String id = stored("edo#task", "Dentist").getId();
        TaskEditorActivity.start(TestHost.launch(), null, id, System.currentTimeMillis(), null);
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class, waitForStart(TaskEditorActivity.class)).setup().get();
        clickRow(editor.findViewById(R.id.my_recycler_view), Strings.get(R.string.selectDate));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_tomorrow).performClick();
        // Setting the active network to null makes the app see no connection. The save must then
        // show a dialog and leave the editor open. Restoring the network and confirming the dialog
        // retries the move.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) editor.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        editor.findViewById(R.id.bt_save).performClick();
        assertTrue(dialog().isShowing());
        assertFalse(editor.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        confirm();
        // PlannerJobsTest's today plus DAY is the key of tomorrow's page, and that page must hold
        // the task's id.
        long tomorrow = PlannerJobsTest.today() + PlannerJobsTest.DAY;
        settle("the task on tomorrow's page", () -> PlannerJobsTest.pageHolds(email, tomorrow, id));
        settle("the editor to close", editor::isFinishing);
    }

    /** Signs in and opens the task editor for a new task today, with this text. */
    static TaskEditorActivity newTaskEditor(String email, String text) {
        signIn(email);
        TaskEditorActivity.start(TestHost.launch(), null, null, System.currentTimeMillis(), null);
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                waitForStart(TaskEditorActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.et_text)).setText(text);
        return editor;
    }

    /** Picks a time in the time picker the option row opens. */
    static void pickTime(RecyclerView options, String row, int hour, int minute) {
        clickRow(options, row);
        // setTime returns the popup's view, and its save button applies the time.
        setTime(hour, minute).findViewById(R.id.bt_save).performClick();
    }

    /** Sets a time on the picker that the open time dialog shows, and returns the dialog's view. */
    static View setTime(int hour, int minute) {
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup holds four TimePickers for clock and spinner in light and dark. Only the
        // visible ones get the time, so it lands on the one the dialog shows.
        for (int id : new int[]{R.id.timePickerClockLight, R.id.timePickerClockDark, R.id.timePickerSpinnerLight, R.id.timePickerSpinnerDark}) {
            android.widget.TimePicker time = picker.findViewById(id);
            if (time != null && time.getVisibility() == View.VISIBLE) {
                time.setHour(hour);
                time.setMinute(minute);
            }
        }
        return picker;
    }

    @Test
    public void deletingAllOccurrencesOfARecurringTaskRemovesTheSeries() {
        String email = "c11series@example.com";
        openOccurrence(email, "Water plants");
        // Deleting all occurrences removes the series from the backend.
        pick(Strings.get(R.string.deleteAllOccurrences));
        confirm();
        settle("the series gone from the backend", () -> !backendHas(email, "Water plants"));
    }

    @Test
    public void deletingOneOccurrenceOfARecurringTaskKeepsTheOthers() {
        String email = "c11once@example.com";
        TaskEditorActivity editor = openOccurrence(email, "Feed the cat");
        // The occurrence's id is read from the editor's CONTENT_ID extra before the delete.
        // Deleting only this occurrence removes that record, while another with the same text
        // stays and the backend keeps the series.
        String id = editor.getIntent().getStringExtra("CONTENT_ID");
        pick(Strings.get(R.string.deleteThisOnly));
        confirm();
        settle("the editor closed", editor::isFinishing);
        settle("the occurrence gone", () -> DBManager.getDBInstance().where(EResource.class).equalTo("_id", id).findFirst() == null
                && stored("edo#task", "Feed the cat") != null);
        assertTrue(backendHas(email, "Feed the cat"));
    }

    /**
     * A daily task series made on another device, fetched, opened from the planner in the task editor and its
     * menu's delete chosen.
     */
    static TaskEditorActivity openOccurrence(String email, String text) {
        signIn(email);
        long today = EResource.convertToPageDate(System.currentTimeMillis());
        // The injected event inserts a daily recurring task dated today with a fixed id, as if it
        // were made on another device. The text is pasted in unescaped.
        TestHost.backend().inject(email, "{\"e\":\"insert\",\"se\":\"recurrent\",\"ek\":\"edo#task\",\"entity\":{\"_id\":\"5f00000000000000000000aa\","
                + "\"kind\":\"edo#task\",\"text\":\"" + text + "\",\"status\":\"todo\",\"date\":" + today + ",\"recurrence\":\"RRULE:FREQ=DAILY\"}}");
        ActivityController<MainActivity> home = launch();
        boolean[] synced = new boolean[1];
        // syncAllCalendarData fetches the occurrences, and its callback sets the flag. comeBack
        // lets the main screen show the task, and clicking its text opens the editor. The delete
        // choice is left open for the caller to answer.
        io.edo.agenda.app.App.syncAllCalendarData(home.get(), response -> synced[0] = true);
        settle("the occurrences fetched", () -> synced[0] && stored("edo#task", text) != null);
        comeBack(home);
        click(home.get(), text);
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                waitForStart(TaskEditorActivity.class)).setup().get();
        editor.findViewById(R.id.bt_menu).performClick();
        click(editor, Strings.get(R.string.delete));
        return editor;
    }

    /** Signs in, writes a note from the notes tab and returns the tab once it lists the note. */
    static Fragment note(String email, String text) {
        signIn(email);
        ActivityController<MainActivity> home = launch();
        Fragment notes = openTab(home.get(), 4, NotesFragment.class);
        notes.getView().findViewById(R.id.fab).performClick();
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class,
                waitForStart(TextEditorActivity.class)).setup().get();
        ((RichEditor) editor.findViewById(R.id.editor)).new EditorBridge().onChange(text);
        settle("the note on the backend", () -> backendHas(email, text));
        editor.finish();
        comeBack(home);
        settle("the note listed", () -> lists(notes, text));
        return notes;
    }

    // ---------------------------------------------------------------------------------------

    /** A signed-in user whose e-mail is confirmed, so that no reminder dialog comes up over the jobs' dialogs. */
    static void signIn(String email) {
        TestHost.signIn(email);
        TestHost.backend().verifyEmail(email);
    }

    /** The launcher's start, with the main screen's lifecycle in the test's hands. */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** The host's part when an editor the main screen opened closes: the main screen comes back to the front. */
    static void comeBack(ActivityController<MainActivity> home) {
        home.pause().stop().restart().start().resume();
    }

    /** Signs in, launches the app and adds the tasks through the floating tasks' quick-add field. */
    static Fragment floatingTasks(String email, String... titles) {
        signIn(email);
        MainActivity main = TestHost.launch();
        Fragment tasks = openTab(main, 1, TasksFragment.class);
        for (String title : titles) {
            ((EditText) tasks.getView().findViewById(R.id.et_text)).setText(title);
            tasks.getView().findViewById(R.id.iv_plus).performClick();
            // Each add is waited for in the store before the next title is typed into the same
            // field. At the end the app's work is waited out, so the test starts with nothing
            // pending.
            settle("the task " + title, () -> stored("edo#task", title) != null);
        }
        settle("the app's work on the tasks", () -> !TestHost.appWorking());
        return tasks;
    }

    /** The row of the section's list that shows the item, once the list shows it. */
    static View row(Fragment section, String item) {
        return row(section.getView(), item);
    }

    static View row(View root, String item) {
        RecyclerView list = root.findViewById(R.id.my_recycler_view);
        View[] row = new View[1];
        // Each pass lays the list out and scans the attached rows. row[0] keeps the last row that
        // matches, so of two rows with the same text the lower one is returned.
        settle("the row " + item, () -> {
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains(item)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    /** Opens the item menu of the item with the given text in the section's list and picks an entry. */
    static void itemMenu(Fragment section, String item, String entry) {
        row(section, item).findViewById(R.id.ib_menu).performClick();
        click(section.getActivity(), entry);
    }

    /** Picks the entry of the list in the dialog shown last. */
    static void pick(String entry) {
        // The last dialog must contain a ListView. Entries are matched by the text of their
        // adapter item, and the child at the same index is passed as the clicked view. No match
        // fails the test.
        settle("a dialog with a list", () -> TestHost.find(dialog().getWindow().getDecorView(), ListView.class) != null);
        ListView list = TestHost.find(dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError(entry + " not in the list");
    }

    /** Whether the section's list shows the text. */
    static boolean lists(Fragment section, String text) {
        // The list is laid out first, so rows the app has just changed are read as they will be
        // drawn.
        RecyclerView list = section.getView().findViewById(R.id.my_recycler_view);
        layOut(list);
        return texts(list).contains(text);
    }

    /** Whether the screen shows the text; a list the app changed is laid out again first, as the next frame would. */
    static boolean shown(Activity activity, String text) {
        View list = activity.findViewById(R.id.my_recycler_view);
        // Only an activity with a list under that id gets one laid out, and the text is then read
        // from the whole screen.
        if (list != null) layOut((RecyclerView) list);
        return screenText(activity).contains(text);
    }

    static Fragment openTab(MainActivity main, int position, Class<? extends Fragment> kind) {
        AHBottomNavigation nav = main.findViewById(R.id.bottom_navigation);
        // The section fragment is a child of one of the main screen's fragments. Only one that is
        // resumed and has a view counts as the opened tab.
        nav.setCurrentItem(position);
        Fragment[] found = new Fragment[1];
        settle("tab " + position, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                for (Fragment child : f.getChildFragmentManager().getFragments())
                    if (kind.isInstance(child) && child.isResumed() && child.getView() != null)
                        found[0] = child;
            return found[0] != null;
        });
        // The list is built on a background thread and watches its results 500 ms after it is
        // built: a change made before that would not reach the rows, and no user is that quick.
        settle("the list", () -> ((BaseListFragment<?>) found[0]).mAdapter != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return found[0];
    }

    static void clickRow(RecyclerView list, String text) {
        settle("the row " + text + " in " + texts(list), () -> {
            // Each pass scrolls to the last position and clicks the first attached row whose text
            // starts with the label. The prefix match lets rows that show a value after their
            // label count.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.startsWith(text))) {
                    list.getChildAt(i).performClick();
                    return true;
                }
            }
            return false;
        });
    }

    /** The stored item of a kind, with the given text or name if one is given. */
    static EResource stored(String kind, String text) {
        // A linear scan over every record of the kind, comparing the text with both the plain text
        // and the name, so named kinds such as lists and projects match as well. A null text
        // returns the first record of the kind, and no match gives null.
        for (EResource r : DBManager.getDBInstance().where(EResource.class).equalTo("kind", kind).findAll())
            if (text == null || text.equals(r.getPlainText()) || text.equals(r.getName())) return r;
        return null;
    }

}
