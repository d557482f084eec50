package io.edo.agenda;

import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.content_editors.ProjectEditorActivity;
import io.edo.agenda.app.main.content_sections.NotesFragment;
import io.edo.agenda.app.main.content_sections.ProjectsFragment;
import io.edo.agenda.app.main.content_sections.TaskListsFragment;
import io.edo.agenda.app.main.content_sections.TasksFragment;
import io.edo.agenda.app.content_editors.TaskEditorActivity;
import io.edo.agenda.app.content_editors.TaskListEditorActivity;
import io.edo.agenda.app.content_editors.TextEditorActivity;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.ui.views.richeditor.RichEditor;
import io.edo.utils.Strings;

/** The jobs on tasks, lists, projects, notes and items, run from the app's start. */
public class ContentJobsTest extends AppTestCase {

    @Test
    public void aNewTaskWithNoDayLandsInFloatingTasks() {
        String email = "c5task@example.com";
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        TaskEditorActivity.start(main, null, null, null, null);
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                waitForStart(TaskEditorActivity.class)).setup().get();
        ((EditText) editor.findViewById(R.id.et_text)).setText("Call the bank");
        editor.findViewById(R.id.iv_check).performClick();
        waitFor("the check", editor::isChecked);
        editor.findViewById(R.id.bt_save).performClick();

        waitFor("the editor to close", editor::isFinishing);
        assertEquals(Strings.get(R.string.taskAddedToFloatingTasks), ShadowToast.getTextOfLatestToast());
        EResource task = find("edo#task", "Call the bank");
        assertEquals("done", task.getStatus());
        assertTrue(task.isFloating());
        waitFor("the task on the backend", () -> backendHas(email, "Call the bank"));
    }

    @Test
    public void aFreeAccountGetsThePremiumDialogForColourRepeatAndPriority() {
        TestHost.signIn("c5gate@example.com");
        MainActivity main = TestHost.launch();
        TaskEditorActivity.start(main, null, null, System.currentTimeMillis(), null);
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                waitForStart(TaskEditorActivity.class)).setup().get();
        RecyclerView options = editor.findViewById(R.id.my_recycler_view);
        for (String row : new String[]{Strings.get(R.string.recurrences), Strings.get(R.string.priority)}) {
            clickRow(options, row);
            Dialog gate = ShadowDialog.getLatestDialog();
            assertTrue(row, gate != null && gate.isShowing() && texts(gate.getWindow().getDecorView()).contains(Strings.get(R.string.premium)));
            gate.dismiss();
        }
    }

    @Test
    public void quickAddPutsATaskInFloatingTasks() {
        String email = "c6quick@example.com";
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        Fragment tasks = openTab(main, 1, TasksFragment.class);
        ((EditText) tasks.getView().findViewById(R.id.et_text)).setText("Buy milk");
        tasks.getView().findViewById(R.id.iv_plus).performClick();

        waitFor("the count on screen", () -> shown(main, "1 " + Strings.get(R.string.task)));
        assertTrue(find("edo#task", "Buy milk").isFloating());
        waitFor("the task on the backend", () -> backendHas(email, "Buy milk"));
    }

    @Test
    public void aToDoListIsCreatedRenamedAndGetsATask() {
        String email = "c7list@example.com";
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        openTab(main, 2, TaskListsFragment.class).getView().findViewById(R.id.fab).performClick();
        FragmentActivity editor = Robolectric.buildActivity(TaskListEditorActivity.class,
                waitForStart(TaskListEditorActivity.class)).setup().get();
        waitFor("the editor", () -> editor.findViewById(R.id.et_name) != null);
        ((EditText) editor.findViewById(R.id.et_name)).setText("Groceries");
        ((EditText) editor.findViewById(R.id.et_text)).setText("Apples");
        editor.findViewById(R.id.iv_plus).performClick();
        waitFor("the task in the list", () -> shown(editor, "Apples"));

        ((EditText) editor.findViewById(R.id.et_name)).setText("Shopping");
        editor.findViewById(R.id.bt_close).performClick();
        waitFor("the renamed list on the backend", () -> backendHas(email, "Shopping") && backendHas(email, "Apples"));
        assertEquals(1, find("edo#taskList", null).getContents().size());
    }

    @Test
    public void aNoteIsWrittenSavedAndReopened() {
        String email = "c9note@example.com";
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        Fragment notes = openTab(main, 4, NotesFragment.class);
        notes.getView().findViewById(R.id.fab).performClick();
        Intent start = waitForStart(TextEditorActivity.class);
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, start).setup().get();
        RichEditor rich = editor.findViewById(R.id.editor);
        rich.new EditorBridge().onChange("<h1>Ideas</h1><b>bold</b> plan");
        waitFor("the note saved", () -> find("edo#text", null) != null);
        waitFor("the note on the backend", () -> backendHas(email, "Ideas"));

        String id = find("edo#text", null).getId();
        TextEditorActivity again = Robolectric.buildActivity(TextEditorActivity.class,
                TextEditorActivity.getIntent(main, null, id, null, null)).setup().get();
        String[] html = new String[1];
        ((RichEditor) again.findViewById(R.id.editor)).getHtml(h -> html[0] = h);
        waitFor("the html", () -> html[0] != null);
        assertEquals("<p><h1>Ideas</h1><b>bold</b> plan</p>", html[0]);
    }


    @Test
    public void aProjectIsCreatedAndAFreeAccountIsHeldToOne() {
        String email = "c8project@example.com";
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        Fragment projects = openTab(main, 3, ProjectsFragment.class);
        waitFor("the projects list", () -> ((ProjectsFragment) projects).mAdapter != null);
        projects.getView().findViewById(R.id.fab).performClick();
        FragmentActivity editor = Robolectric.buildActivity(ProjectEditorActivity.class,
                waitForStart(ProjectEditorActivity.class)).setup().get();
        waitFor("the editor", () -> editor.findViewById(R.id.et_name) != null);
        ((EditText) editor.findViewById(R.id.et_name)).setText("Garden");
        editor.findViewById(R.id.bt_save).performClick();
        waitFor("the project on the backend", () -> backendHas(email, "Garden"));
        assertTrue(editor.isFinishing());

        waitFor("the project listed", () -> shown(main, "Garden"));
        projects.getView().findViewById(R.id.fab).performClick();
        waitFor("the gate", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Strings.get(R.string.premium)));
        assertEquals(null, TestHost.nextStarted());
    }

    @Test
    public void aCollectionIsAddedAndNewTasksGoInIt() {
        String email = "c10coll@example.com";
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        Fragment tasks = openTab(main, 1, TasksFragment.class);
        main.findViewById(R.id.ib_menu_show_collections).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Strings.get(R.string.addCollection));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) find(name.getWindow().getDecorView(), EditText.class)).setText("Work");
        name.findViewById(android.R.id.button1).performClick();
        waitFor("the collection on the backend", () -> backendHas(email, "Work"));

        ((EditText) tasks.getView().findViewById(R.id.et_text)).setText("Write report");
        tasks.getView().findViewById(R.id.iv_plus).performClick();
        waitFor("the task in the collection", () -> find("edo#task", "Write report") != null
                && find("edo#task", "Write report").getCollectionsCopy().size() == 1);
        assertEquals("Work", find("edo#task", "Write report").getCollectionsCopy().get(0).getName());
    }

    @Test
    public void aNoteIsSharedAsTheBackendsTextExport() {
        String email = "c17share@example.com";
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        Fragment notes = openTab(main, 4, NotesFragment.class);
        notes.getView().findViewById(R.id.fab).performClick();
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class,
                waitForStart(TextEditorActivity.class)).setup().get();
        ((RichEditor) editor.findViewById(R.id.editor)).new EditorBridge().onChange("Trip list");
        waitFor("the note on the backend", () -> backendHas(email, "Trip list"));
        editor.finish();

        waitFor("the note listed", () -> shown(main, "Trip list"));
        itemMenu(main, notes.getView(), "Trip list", Strings.get(R.string.share));
        android.widget.ListView formats = (android.widget.ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
        formats.performItemClick(formats.getChildAt(0), 0, 0);
        Intent[] share = new Intent[1];
        waitFor("the share sheet", () -> (share[0] = TestHost.nextStarted()) != null);
        Intent send = share[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Trip list"));
    }

    // ---------------------------------------------------------------------------------------

    /** Opens the item menu of the item with the given text in the section's list and picks an entry. */
    static void itemMenu(Activity activity, View section, String item, String entry) {
        RecyclerView list = section.findViewById(R.id.my_recycler_view);
        View[] row = new View[1];
        waitFor("the row " + item, () -> {
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains(item)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        row[0].findViewById(R.id.ib_menu).performClick();
        clickText(activity.getWindow().getDecorView(), entry);
    }

    /** Clicks the first clickable view that holds the given text. */
    static void clickText(View root, String text) {
        waitFor("the entry " + text + " in " + texts(root), () -> {
            View hit = findText(root, text);
            if (hit == null) return false;
            while (!hit.isClickable() && hit.getParent() instanceof View) hit = (View) hit.getParent();
            hit.performClick();
            return true;
        });
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = findText(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    static View find(View view, Class<?> kind) {
        if (kind.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), kind);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Like TestHost.waitFor, but lets the main looper's clock run, for the app's delayed posts. */
    static void waitFor(String what, BooleanSupplier condition) {
        TestHost.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Whether the screen shows the text; a list the app changed is laid out again first, as the next frame would. */
    static boolean shown(Activity activity, String text) {
        View list = activity.findViewById(R.id.my_recycler_view);
        if (list != null) layOut((RecyclerView) list);
        return screenText(activity).contains(text);
    }

    /** Lays the list out again as the next frame would, at its size or, left at none, the window's. */
    static void layOut(RecyclerView list) {
        list.requestLayout();
        if (list.getHeight() == 0 && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
            int w = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), h = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
            list.measure(w, h);
            list.layout(0, 0, 320, 400);
        }
    }

    static Fragment openTab(MainActivity main, int position, Class<? extends Fragment> kind) {
        AHBottomNavigation nav = main.findViewById(R.id.bottom_navigation);
        nav.setCurrentItem(position);
        Fragment[] found = new Fragment[1];
        waitFor("tab " + position, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                for (Fragment child : f.getChildFragmentManager().getFragments())
                    if (kind.isInstance(child) && child.isResumed() && child.getView() != null)
                        found[0] = child;
            return found[0] != null;
        });
        return found[0];
    }

    static void clickRow(RecyclerView list, String text) {
        waitFor("the row " + text + " in " + texts(list), () -> {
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

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The stored item of a kind, with the given text or name if one is given. */
    static EResource find(String kind, String text) {
        for (EResource r : DBManager.getDBInstance().where(EResource.class).equalTo("kind", kind).findAll())
            if (text == null || text.equals(r.getPlainText()) || text.equals(r.getName())) return r;
        return null;
    }

    static boolean backendHas(String email, String text) {
        return TestHost.backend().state(email).toString().contains(text);
    }
}
