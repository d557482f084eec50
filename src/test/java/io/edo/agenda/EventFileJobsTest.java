package io.edo.agenda;

import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.waitFor;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.content_editors.EventEditorActivity;
import io.edo.agenda.app.content_editors.EventInfoActivity;
import io.edo.agenda.app.content_editors.TaskEditorActivity;
import io.edo.agenda.app.section_settings.CalendarsPickerActivity;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.files.FilesGridActivity;
import io.edo.edomobile.gallery.GalleryActivity;

/** Jobs C12 (events) and C14 (attachments, files, gallery) as a user runs them. */
public class EventFileJobsTest extends AppTestCase {

    @Test
    public void anEventIsCreatedInAChosenCalendarShownOpenedEditedAndDeleted() {
        String email = "event-life@example.com";
        TestHost.signIn(email);
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity main = home.get();

        // the chat box's "event" entry starts the editor for the day
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        EventEditorActivity.start(main, day.getTimeInMillis(), null);
        EventEditorActivity editor = Robolectric.buildActivity(EventEditorActivity.class,
                waitForStart(EventEditorActivity.class)).setup().get();

        // the calendar row opens the picker; the user picks their calendar
        clickText(editor, "Calendar");
        CalendarsPickerActivity picker = Robolectric.buildActivity(CalendarsPickerActivity.class,
                waitForStart(CalendarsPickerActivity.class)).setup().get();
        String calendarName = "event-life";
        waitFor("the calendars", () -> find(picker.getWindow().getDecorView(), calendarName) != null);
        clickText(picker, calendarName);
        assertTrue(picker.isFinishing());

        ((EditText) editor.findViewById(R.id.et_text)).setText("Dentist");
        editor.findViewById(R.id.bt_save).performClick();
        waitFor("the new event on the backend", () -> event(email, "Dentist") != null);
        waitFor("the editor to close", editor::isFinishing);
        JsonObject sent = event(email, "Dentist");
        assertEquals(calendarId(email), sent.getAsJsonArray("positions").get(0).getAsJsonObject().get("pId").getAsString());

        // the planner shows it; a tap opens its info
        advance(1000);
        waitFor("the event in the planner", () -> find(main.getWindow().getDecorView(), "Dentist") != null);
        clickText(main, "Dentist");
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class,
                waitForStart(EventInfoActivity.class)).setup().get();
        advance(1000);
        assertTrue(screenText(info), screenText(info).contains(calendarName));
        clickText(info, "Open with");
        Intent calendarApp = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, calendarApp.getAction());

        // edit: the info FAB opens the editor on the event
        info.findViewById(R.id.fab).performClick();
        EventEditorActivity edit = Robolectric.buildActivity(EventEditorActivity.class,
                waitForStart(EventEditorActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.et_text)).setText("Dentist at 10");
        edit.findViewById(R.id.bt_save).performClick();
        waitFor("the change on the backend", () -> event(email, "Dentist at 10") != null);

        // delete: the editor's menu
        home.pause().stop().restart().start().resume();
        waitFor("the edited event locally", () -> {
            advance(100);
            return find(main.getWindow().getDecorView(), "Dentist at 10") != null;
        });
        clickText(main, "Dentist at 10");
        EventInfoActivity info2 = Robolectric.buildActivity(EventInfoActivity.class,
                waitForStart(EventInfoActivity.class)).setup().get();
        info2.findViewById(R.id.fab).performClick();
        EventEditorActivity edit2 = Robolectric.buildActivity(EventEditorActivity.class,
                waitForStart(EventEditorActivity.class)).setup().get();
        edit2.findViewById(R.id.bt_menu).performClick();
        clickPopup(edit2, "Delete");
        confirmDialog();
        waitFor("the event gone from the backend", () -> event(email, "Dentist at 10") == null);
        waitFor("the editor to close", edit2::isFinishing);
    }


    @Test
    public void aPickedFileIsAttachedUploadedShownDownloadedAndRemovedLocally() throws Exception {
        String email = "attach-file@example.com";
        TestHost.signIn(email);
        TestHost.launch();

        // a new task: the user types its title and presses the attach button
        TaskEditorActivity editor = openTask(newTask("Report"));
        editor.findViewById(R.id.ib_attach).performClick();

        // the file picker (the host's part) answers with a downloaded document
        File pdf = new File(editor.getFilesDir(), "report.pdf");
        byte[] bytes = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        Files.write(pdf.toPath(), bytes);
        Intent picked = new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.providers.downloads.documents", "raw:" + pdf.getPath()));
        shadowOf(editor).callOnActivityResult(7555, Activity.RESULT_OK, picked);

        // attached, uploaded with the file's bytes, shown in the files grid
        waitFor("the upload", () -> {
            EResource f = attachment(editor);
            return f != null && bytes.length == length(TestHost.backend().fileBytes(email, f.getId()));
        });
        String fileId = attachment(editor).getId();
        waitFor("the download url", () -> attachment(editor).isUploaded());
        FilesGridActivity grid = Robolectric.buildActivity(FilesGridActivity.class,
                waitForStart(FilesGridActivity.class)).setup().get();
        RecyclerView cells = grid.findViewById(R.id.my_recycler_view);
        waitFor("the file cell", () -> cells.getChildCount() == 1);

        // a tap shows it full screen in the gallery
        cells.getChildAt(0).performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                waitForStart(GalleryActivity.class)).setup().get();
        advance(1000);
        assertTrue(screenText(gallery), screenText(gallery).contains("1/1"));

        // remove the local copy, then download it again
        gallery.findViewById(R.id.ib_menu).performClick();
        clickPopup(gallery, "Remove from local storage");
        confirmDialog();
        waitFor("the local copy gone", () -> !file(fileId).isStored());
        gallery.findViewById(R.id.ib_menu).performClick();
        clickPopup(gallery, "Download");
        waitFor("the download", () -> file(fileId).isStored());
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(file(fileId).getLocalUri()).toPath())));
    }

    @Test
    public void aCameraScanIsAttachedAsAPictureForHandwritingAnalysis() throws Exception {
        String email = "attach-scan@example.com";
        TestHost.signIn(email);
        TaskEditorActivity editor = openTask(newTask("Whiteboard"));
        editor.findViewById(R.id.ib_attach).performClick();

        // the scanner's processing screen (the host's part here) answers with the processed picture
        File jpg = new File(editor.getFilesDir(), "scan.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        shadowOf(editor).callOnActivityResult(BaseActivity.PICK_PROCESSED_PICTURE, Activity.RESULT_OK,
                new Intent().putExtra("imagePath", jpg.getPath()));

        waitFor("the upload", () -> attachment(editor) != null
                && TestHost.backend().fileBytes(email, attachment(editor).getId()) != null);
        assertEquals("handwritten", attachment(editor).realmGet$analysis());
    }

    @Test
    public void aDeviceCalendarEventIsReadFromTheProviderAndOpensInMaps() {
        long begin = startOfToday() + 15 * 3600000L;
        DeviceCalendar.row("instances", "_id", 7L, "event_id", 42L, "calendar_id", 3L, "title", "Team lunch",
                "begin", begin, "end", begin + 3600000L, "allDay", 0, "calendar_color", 0xFF00AA00, "eventColor", 0);
        DeviceCalendar.row("events", "_id", 42L, "calendar_id", 3L, "title", "Team lunch", "dtstart", begin,
                "dtend", begin + 3600000L, "allDay", 0, "eventLocation", "Via Roma 1, Milano",
                "calendar_color", 0xFF00AA00, "eventColor", 0, "hasAttendeeData", 1, "organizer", "ann@example.com");
        DeviceCalendar.row("attendees", "_id", 1L, "event_id", 42L, "attendeeEmail", "ann@example.com",
                "attendeeName", "Ann", "attendeeType", 1, "attendeeStatus", 1);
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);

        TestHost.signIn("device-calendar@example.com");
        MainActivity main = TestHost.launch();
        waitFor("the device event in the planner", () -> {
            advance(100);
            return find(main.getWindow().getDecorView(), "Team lunch") != null;
        });
        clickText(main, "Team lunch");
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class,
                waitForStart(EventInfoActivity.class)).setup().get();
        advance(1000);
        String shown = screenText(info);
        assertTrue(shown, shown.contains("Via Roma 1, Milano") && shown.contains("Ann"));
        clickText(info, "Via Roma 1, Milano");
        assertEquals("geo", TestHost.nextStarted().getData().getScheme());
    }

    @Test
    public void withoutAConnectionTheEventEditorDoesNotOpenAndTheOfflineDialogShows() {
        TestHost.signIn("event-offline@example.com");
        MainActivity main = TestHost.launch();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        while (TestHost.nextStarted() != null) {
            // what the launch started
        }

        EventEditorActivity.start(main, System.currentTimeMillis(), null);
        waitFor("the offline dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, TestHost.nextStarted());
    }

    @Test
    public void deletingAllOccurrencesOfARecurringEventRemovesTheSeries() {
        String email = "event-series@example.com";
        TestHost.signIn(email);
        long start = startOfToday() + 9 * 3600000L;
        TestHost.backend().inject(email, "{\"e\":\"insert\",\"ek\":\"edo#event\",\"entity\":{\"_id\":\"5f0000000000000000000abc\","
                + "\"kind\":\"edo#event\",\"name\":\"Standup\",\"startDate\":" + start + ",\"endDate\":" + (start + 900000L)
                + ",\"recurrence\":\"RRULE:FREQ=DAILY\"}}");
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity main = home.get();
        boolean[] synced = new boolean[1];
        io.edo.agenda.app.App.syncAllCalendarData(main, response -> synced[0] = true);
        waitFor("the calendar sync", () -> synced[0]);
        home.pause().stop().restart().start().resume();
        waitFor("the series in the planner", () -> {
            advance(100);
            return find(main.getWindow().getDecorView(), "Standup") != null;
        });
        clickText(main, "Standup");
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class,
                waitForStart(EventInfoActivity.class)).setup().get();
        info.findViewById(R.id.fab).performClick();
        EventEditorActivity editor = Robolectric.buildActivity(EventEditorActivity.class,
                waitForStart(EventEditorActivity.class)).setup().get();
        editor.findViewById(R.id.bt_menu).performClick();
        clickPopup(editor, "Delete");
        waitFor("the choice", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete all occurrences") != null);
        android.widget.ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(find(choices, "Delete all occurrences"), 1, 1);
        confirmDialog();
        waitFor("the series gone from the backend", () -> event(email, "Standup") == null);
    }

    @org.junit.After
    public void forgetTheDeviceCalendar() {
        DeviceCalendar.TABLES.clear();
        io.edo.db.EEventDAO.resetCheckedDays(true);
        io.edo.db.EEventDAO.deviceEventsCache.clear();
    }

    // ---- helpers ----

    static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The device's calendar provider, as the device would fill it: rows by table (last path segment). */
    public static class DeviceCalendar extends ContentProvider {
        static final java.util.Map<String, java.util.List<java.util.Map<String, Object>>> TABLES = new java.util.HashMap<>();

        static void row(String table, Object... pairs) {
            java.util.Map<String, Object> row = new java.util.HashMap<>();
            for (int i = 0; i < pairs.length; i += 2) {
                row.put((String) pairs[i], pairs[i + 1]);
            }
            TABLES.computeIfAbsent(table, t -> new java.util.ArrayList<>()).add(row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String table = uri.getPathSegments().get(0);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (java.util.Map<String, Object> row : TABLES.getOrDefault(table, java.util.Collections.emptyList())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A new task saved from the task editor, as the user types and saves it. */
    static String newTask(String title) {
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                new Intent().putExtra(TaskEditorActivity.EXTRA_CONTENT_JSON, (String) null)).setup().get();
        ((EditText) editor.findViewById(R.id.et_text)).setText(title);
        editor.findViewById(R.id.bt_save).performClick();
        waitFor("the task", () -> DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#task").findFirst() != null);
        return DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#task").findFirst().getId();
    }

    static TaskEditorActivity openTask(String id) {
        return Robolectric.buildActivity(TaskEditorActivity.class,
                new Intent().putExtra(TaskEditorActivity.EXTRA_CONTENT_ID, id)).setup().get();
    }

    static EResource attachment(TaskEditorActivity editor) {
        EResource task = DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#task").findFirst();
        return task == null || task.getAttachments() == null || task.getAttachments().isEmpty() ? null : task.getAttachments().get(0);
    }

    static EResource file(String id) {
        return DBManager.getDBInstance().where(EResource.class).equalTo("_id", id).findFirst();
    }

    static int length(byte[] b) {
        return b == null ? -1 : b.length;
    }

    /** Lets the app's delayed main-thread work (posted with a delay) run. */
    static void advance(long millis) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    static JsonObject event(String email, String name) {
        for (JsonElement r : TestHost.backend().state(email).getAsJsonArray("resources")) {
            JsonObject o = r.getAsJsonObject();
            if ("edo#event".equals(str(o, "kind")) && name.equals(str(o, "name")) && !"deleted".equals(str(o, "status"))) {
                return o;
            }
        }
        return null;
    }

    static String calendarId(String email) {
        for (JsonElement r : TestHost.backend().state(email).getAsJsonArray("resources")) {
            JsonObject o = r.getAsJsonObject();
            if ("edo#calendar".equals(str(o, "kind"))) {
                return str(o, "_id");
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The shown TextView with exactly this text, or null. */
    static TextView find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the row (the nearest clickable view) that shows this text. */
    static void clickText(Activity activity, String text) {
        clickIn(activity.getWindow().getDecorView(), text);
    }

    static void clickIn(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        TestHost.waitFor("the click", () -> true);
    }

    /** Presses the positive button of the dialog the app shows. */
    static void confirmDialog() {
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks an entry of the popup menu the app shows over the activity. */
    static void clickPopup(Activity activity, String text) {
        waitFor("the menu", () -> find(activity.getWindow().getDecorView(), text) != null);
        clickIn(activity.getWindow().getDecorView(), text);
    }
}
