/*
 * Drives the app's event and attachment flows end to end under Robolectric. Each test signs a user
 * in against the test backend, builds activities from the intents the app starts, presses their
 * views, and then checks the backend's stored JSON or the local database. Calendar data reaches
 * the planner in three steps: it is injected as backend events, a calendar sync runs, and the main
 * activity is cycled so it shows again. Results of outside screens (place picker, file picker,
 * scanner) are delivered directly to the waiting activity. The FileProvider cache is cleared
 * before each test, and the in-memory device calendar tables and event caches after each.
 */
package io.edo.agenda;

import static io.edo.agenda.TestHost.confirm;
import static io.edo.agenda.TestHost.click;
import static io.edo.agenda.TestHost.find;
import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.settle;
import static io.edo.agenda.TestHost.texts;
import static io.edo.agenda.TestHost.waitFor;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.edo.agenda.app.App;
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
import io.edo.ui.views.TouchImageView;

/** The event jobs and the attachment, file and gallery jobs as a user runs them. */
public class EventFileJobsTest extends AppTestCase {

    /**
     * Follows one event through create, show, open, edit and delete. The event must reach the
     * backend with the picked calendar's id as its first position, and it must be gone from the
     * backend after the editor's delete.
     */
    @Test
    public void anEventIsCreatedInAChosenCalendarShownOpenedEditedAndDeleted() {
        String email = "event-life@example.com";
        TestHost.signIn(email);
        // The controller is kept, not just the activity, so the main screen can be cycled later to
        // reload the planner.
        ActivityController<MainActivity> home = home();
        MainActivity main = home.get();

        // the chat box's "event" entry starts the editor for the day
        EventEditorActivity editor = newEvent(main);

        // the calendar row opens the picker; the user picks their calendar
        click(editor, "Calendar");
        // open waits until the app starts the picker, then builds that activity from the started
        // intent, because Robolectric records started activities but does not launch them.
        CalendarsPickerActivity picker = open(CalendarsPickerActivity.class);
        // The name equals the part of the email before the @, so the test relies on the signed-in
        // account having a calendar shown under that text.
        String calendarName = "event-life";
        click(picker, calendarName);
        // A writable pick finishes the picker; the read-only and premium cases in another test
        // keep it open instead.
        assertTrue(picker.isFinishing());

        ((EditText) editor.findViewById(R.id.et_text)).setText("Dentist");
        editor.findViewById(R.id.bt_save).performClick();
        // The save reaches the backend asynchronously, so the test polls until a non-deleted event
        // with that name appears.
        waitFor("the new event on the backend", () -> event(email, "Dentist") != null);
        waitFor("the editor to close", editor::isFinishing);
        JsonObject sent = event(email, "Dentist");
        // calendarId returns the first edo#calendar resource on the backend, so this comparison
        // only means something while the user has a single calendar there.
        assertEquals(calendarId(email), sent.getAsJsonArray("positions").get(0).getAsJsonObject().get("pId").getAsString());

        // the planner shows it; a tap opens its info
        click(main, "Dentist");
        EventInfoActivity info = open(EventInfoActivity.class);
        // The calendar row is filled after the screen shows, so the test waits for the name before
        // it presses anything.
        settle("the calendar row", () -> screenText(info).contains(calendarName));
        click(info, "Open with");
        // nextStarted takes the next intent the app started; "Open with" must have handed the
        // event out as a VIEW intent.
        Intent calendarApp = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, calendarApp.getAction());

        // edit: the info FAB opens the editor on the event
        info.findViewById(R.id.fab).performClick();
        EventEditorActivity edit = open(EventEditorActivity.class);
        ((EditText) edit.findViewById(R.id.et_text)).setText("Dentist at 10");
        edit.findViewById(R.id.bt_save).performClick();
        // The rename is found by the new name; the old name is not checked here.
        waitFor("the change on the backend", () -> event(email, "Dentist at 10") != null);

        // delete: the editor's menu
        home.pause().stop().restart().start().resume();
        // Before this call the main activity is cycled through pause, stop, restart, start and
        // resume, so the planner lists the event under its new text.
        EventEditorActivity edit2 = editorFromPlanner(main, "Dentist at 10");
        edit2.findViewById(R.id.bt_menu).performClick();
        click(edit2, "Delete");
        confirm();
        // event() skips resources whose status is "deleted", so a deletion that only marks the
        // resource also counts as gone.
        waitFor("the event gone from the backend", () -> event(email, "Dentist at 10") == null);
        waitFor("the editor to close", edit2::isFinishing);
    }

    /**
     * The place picker's answer is delivered by hand, and the location the editor shows must be
     * saved with the event unchanged.
     */
    @Test
    public void aLocationPickedInThePlacePickerIsSavedWithTheEvent() {
        String email = "event-place@example.com";
        TestHost.signIn(email);
        EventEditorActivity editor = newEvent(home().get());
        ((EditText) editor.findViewById(R.id.et_text)).setText("Lunch");

        // the location row opens the place picker; the picker (the host's part) answers with a place
        click(editor, "Location");
        // Robolectric keeps each startActivityForResult call; the test takes the latest one,
        // checks it is the pick-place action and answers it with a name, an address and
        // coordinates.
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, asked.intent.getAction());
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, "Trattoria Da Mario")
                .putExtra(PlacePicker.EXTRA_ADDRESS, "Via Roma 1, Milano")
                .putExtra(PlacePicker.EXTRA_LATITUDE, 45.46).putExtra(PlacePicker.EXTRA_LONGITUDE, 9.19));
        // The editor joins the place's name and address with a comma and a space, and it saves the
        // same string.
        String place = "Trattoria Da Mario, Via Roma 1, Milano";
        settle("the location row", () -> find(editor.getWindow().getDecorView(), place) != null);

        editor.findViewById(R.id.bt_save).performClick();
        waitFor("the event on the backend", () -> event(email, "Lunch") != null);
        assertEquals(place, str(event(email, "Lunch"), "location"));
    }

    /**
     * The editor is opened from an occurrence in the planner, yet the save must rename the series
     * itself. The renamed event keeps the series id and its daily rule, and no event with the old
     * name remains.
     */
    @Test
    public void editingAnOccurrenceOfARecurringEventChangesTheWholeSeries() {
        String email = "event-series-edit@example.com";
        MainActivity main = plannerWithSeries(email);
        EventEditorActivity editor = editorFromPlanner(main, "Standup");

        ((EditText) editor.findViewById(R.id.et_text)).setText("Daily standup");
        editor.findViewById(R.id.bt_save).performClick();
        waitFor("the series renamed on the backend", () -> event(email, "Daily standup") != null);
        JsonObject series = event(email, "Daily standup");
        assertEquals(SERIES, str(series, "_id"));
        assertEquals("RRULE:FREQ=DAILY", str(series, "recurrence"));
        assertNull(event(email, "Standup"));
    }

    /**
     * "Delete this only" must keep the series resource on the backend and drop only today's
     * occurrence from what a new sync stores.
     */
    @Test
    public void deletingThisOccurrenceOnlyKeepsTheRestOfTheSeries() {
        String email = "event-series-one@example.com";
        MainActivity main = plannerWithSeries(email);
        EventEditorActivity editor = deleteChoice(main, "Delete this only");
        confirm();
        waitFor("the editor to close", editor::isFinishing);

        // the series stays; a new fetch gives every day but today
        assertNotNull(event(email, "Standup"));
        // 9:00 today is the series start set by plannerWithSeries. Occurrence ids are the series
        // id, an underscore and the start in ms, so tomorrow's occurrence is looked up at today +
        // 86400000.
        long today = startOfToday() + 9 * 3600000L;
        boolean[] synced = new boolean[1];
        App.syncAllCalendarData(main, response -> synced[0] = true);
        // Waiting for tomorrow's occurrence as well as the callback makes sure the sync has stored
        // occurrences before today's absence is asserted.
        waitFor("the calendar sync", () -> synced[0] && occurrence(today + 86400000L) != null);
        assertNull(occurrence(today));
    }

    /**
     * With no active network, starting the event editor must show a dialog and start no activity.
     */
    @Test
    public void withoutAConnectionTheEventEditorDoesNotOpenAndTheOfflineDialogShows() {
        TestHost.signIn("event-offline@example.com");
        MainActivity main = TestHost.launch();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Drains every intent the launch started, so the assertion below sees only what the editor
        // start does.
        while (TestHost.nextStarted() != null) {
            // what the launch started
        }

        EventEditorActivity.start(main, System.currentTimeMillis(), null);
        assertTrue(TestHost.dialog().isShowing());
        // null means no intent was started after the drain.
        assertEquals(null, TestHost.nextStarted());
    }

    /**
     * A save attempted offline must leave the editor open behind a dialog. The dialog's confirm,
     * pressed once the network is back, must save the event and close the editor.
     */
    @Test
    public void anEventSavedWithoutAConnectionStaysInItsEditorUntilTheRetrySavesIt() {
        String email = "event-save-offline@example.com";
        TestHost.signIn(email);
        EventEditorActivity editor = newEvent(home().get());
        ((EditText) editor.findViewById(R.id.et_text)).setText("Haircut");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) editor.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the same network info can be restored before the retry.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        editor.findViewById(R.id.bt_save).performClick();
        assertTrue(TestHost.dialog().isShowing());
        // The editor must not finish while the save has not gone through.
        assertFalse(editor.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The network is restored first, so the confirm runs the save while online.
        confirm();
        waitFor("the event on the backend", () -> event(email, "Haircut") != null);
        waitFor("the editor to close", editor::isFinishing);
    }

    /**
     * Choosing "Delete all occurrences" and confirming must remove the series resource from the
     * backend.
     */
    @Test
    public void deletingAllOccurrencesOfARecurringEventRemovesTheSeries() {
        String email = "event-series@example.com";
        MainActivity main = plannerWithSeries(email);
        deleteChoice(main, "Delete all occurrences");
        android.widget.ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // deleteChoice returns once the choice is visible. A dialog list item is chosen through
        // the list view's item click, here at position 1 with id 1.
        choices.performItemClick(find(choices, "Delete all occurrences"), 1, 1);
        confirm();
        waitFor("the series gone from the backend", () -> event(email, "Standup") == null);
    }

    /**
     * Two calendars of one account reach the picker. Picking the one with role auth_to_write must
     * only explain itself, and picking the writable one must show the premium dialog on a free
     * account. Neither pick may reach the editor.
     */
    @Test
    public void aReadOnlyCalendarExplainsItselfAndAnotherWritableOneIsBehindThePremiumGate() {
        String email = "event-calendars@example.com";
        TestHost.signIn(email);
        // The ids are fixed so each calendar can be named by its events in other tests; the role
        // is the only field that differs besides the name.
        calendar(email, "5f00000000000000000c0a01", "Work", "auth_to_write");
        calendar(email, "5f00000000000000000c0a02", "Family", "write");
        // The sync brings both calendars into the app before the picker lists them.
        MainActivity main = syncCalendars(home()).get();

        EventEditorActivity editor = newEvent(main);
        click(editor, "Calendar");
        CalendarsPickerActivity picker = open(CalendarsPickerActivity.class);

        // a calendar that can't be written: the dialog says so, nothing is picked
        click(picker, "Work");
        // The dialog's whole text is the failure message, so a failed check shows what the dialog
        // said.
        assertTrue(dialogText(), dialogText().contains("The calendar Work (ann@gmail.com) is read-only."));
        TestHost.dialog().dismiss();
        // The picker stays open because nothing was picked.
        assertFalse(picker.isFinishing());

        // a writable calendar of another service: a free account gets the premium dialog, and its OK picks nothing
        click(picker, "Family");
        assertTrue(dialogText(), dialogText().contains("This is a Premium feature."));
        confirm();
        TestHost.waitFor("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(picker.isFinishing());
        // The editor's calendar row must not show the refused calendar.
        assertNull(find(editor.getWindow().getDecorView(), "Family"));
    }

    /**
     * Events from other calendars reach the planner through the sync. The info screen's edit
     * button must refuse a read-only calendar's event with an explanation, and must show the
     * premium gate for a writable calendar's event. No editor may open in either case.
     */
    @Test
    public void anEventOfAReadOnlyCalendarIsNotEditedAndOneOfAnotherWritableCalendarIsBehindThePremiumGate() {
        String email = "event-foreign@example.com";
        TestHost.signIn(email);
        calendar(email, "5f00000000000000000c0b01", "Work", "read");
        calendar(email, "5f00000000000000000c0b02", "Family", "write");
        // Events at 14:00 in the read-only calendar and at 16:00 in the writable one, each one
        // hour long.
        foreignEvent(email, "5f00000000000000000c0b01", "Review", 14);
        foreignEvent(email, "5f00000000000000000c0b02", "Picnic", 16);
        ActivityController<MainActivity> home = home();
        syncCalendars(home);

        // read-only: the edit button explains why, and no editor opens
        click(home.get(), "Review");
        EventInfoActivity info = open(EventInfoActivity.class);
        info.findViewById(R.id.fab).performClick();
        assertTrue(dialogText(), dialogText().contains("This event belongs to the read-only calendar Work (ann@gmail.com)."));
        TestHost.dialog().dismiss();
        // started reports whether an EventEditorActivity was started; the refusal must start none.
        assertFalse(TestHost.started(EventEditorActivity.class));

        // writable, but not the app's own calendar: a free account gets the premium dialog, and its OK opens nothing
        click(home.get(), "Picnic");
        EventInfoActivity info2 = open(EventInfoActivity.class);
        info2.findViewById(R.id.fab).performClick();
        assertTrue(dialogText(), dialogText().contains("This is a Premium feature."));
        confirm();
        assertFalse(TestHost.started(EventEditorActivity.class));
        // Confirming the premium dialog leaves the info screen open.
        assertFalse(info2.isFinishing());
    }

    /**
     * A file picked for a task must be attached, uploaded byte for byte and shown in the gallery.
     * After its local copy is removed it must be shown from its web link, and a download must
     * store the same bytes again.
     */
    @Test
    public void aPickedFileIsAttachedUploadedShownDownloadedAndRemovedLocally() throws Exception {
        String email = "attach-file@example.com";
        TestHost.signIn(email);
        TestHost.launch();

        // a new task: the user presses the attach button; the file picker (the host's part) answers
        TaskEditorActivity editor = openTask(newTask("Report"));
        // The exact bytes are compared twice: with the backend's copy after the upload and with
        // the local file after the download.
        byte[] bytes = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        pick(editor, "report.pdf", bytes);

        // attached, uploaded with the file's bytes, shown in the files grid
        waitFor("the upload", () -> {
            EResource f = attachment(editor);
            return f != null && bytes.length == length(TestHost.backend().fileBytes(email, f.getId()));
        });
        String fileId = attachment(editor).getId();
        // isUploaded turning true is the sign the file has its download URL.
        waitFor("the download url", () -> attachment(editor).isUploaded());
        GalleryActivity gallery = gallery();
        // "1/1" means the gallery shows the first of one file.
        settle("the gallery title", () -> screenText(gallery).contains("1/1"));

        // a stored PDF: the page offers to open it with another app
        click(gallery, "Open with");
        // viewer unwraps a chooser, so the check holds with or without one.
        assertEquals(Intent.ACTION_VIEW, viewer().getAction());

        // remove the local copy: the page streams the file's web link in the web viewer (the host loads the page)
        String webLink = "https://localhost/shared/" + fileId;
        // The web link arrives as a backend update on the file entity, so the app has a link to
        // show once the local copy is gone.
        TestHost.backend().inject(email, "{\"e\":\"update\",\"ek\":\"edo#file\",\"entity\":{\"_id\":\"" + fileId
                + "\",\"kind\":\"edo#file\",\"webLink\":\"" + webLink + "\"}}");
        gallery.findViewById(R.id.ib_menu).performClick();
        click(gallery, "Remove from local storage");
        confirm();
        waitFor("the local copy gone", () -> !file(fileId).isStored());
        // The web viewer gets a URL ending in the URL-encoded web link.
        settle("the web viewer", () -> webView(gallery) != null && shadowOf(webView(gallery)).getLastLoadedUrl() != null);
        WebView web = webView(gallery);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(URLEncoder.encode(webLink, "UTF-8")));
        // The viewer stays invisible until the page has loaded.
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Robolectric's WebView loads nothing, so the test reports the end of loading to the
        // page's client itself; the view must then become visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        settle("the page shown", () -> web.getVisibility() == View.VISIBLE);

        // download it again
        gallery.findViewById(R.id.ib_menu).performClick();
        click(gallery, "Download");
        waitFor("the download", () -> file(fileId).isStored());
        // The downloaded file at the stored local URI must hold the original bytes.
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(file(fileId).getLocalUri()).toPath())));
    }

    /**
     * A picture attachment shown in the gallery must zoom on a double tap, which makes it
     * scrollable in both directions.
     */
    @Test
    public void anAttachedPictureZoomsInTheGalleryOnADoubleTap() throws Exception {
        String email = "attach-picture@example.com";
        TestHost.signIn(email);
        TaskEditorActivity editor = openTask(newTask("Whiteboard photo"));
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
        // A 64 by 48 black JPEG made with ImageIO; the content does not matter, only that it
        // decodes as a picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        pick(editor, "board.jpg", jpg.toByteArray());
        waitFor("the upload", () -> attachment(editor) != null && attachment(editor).isUploaded());

        GalleryActivity gallery = gallery();
        TouchImageView image = TestHost.find(gallery.getWindow().getDecorView(), TouchImageView.class);
        // The image must have a drawable, a laid-out width and be shown before touches mean
        // anything.
        settle("the picture", () -> image.getDrawable() != null && image.getWidth() > 0 && image.isShown());
        // Before zooming, the fitted picture cannot scroll right.
        assertFalse(image.canScrollHorizontally(1));
        tap(image, 0);
        // The second tap comes 120 ms after the first, close enough to count as a double tap.
        tap(image, 120);
        assertTrue("zoomed in", image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
    }

    /**
     * A file added from the files grid while offline shows a waiting ring and sends nothing. Once
     * the waiting operations are retried online, the cell's ring must show a value between 1 and
     * 99 at some point and hide at the end.
     */
    @Test
    public void anUploadShowsItsProgressOnTheFilesGridCell() throws Exception {
        String email = "attach-progress@example.com";
        TestHost.signIn(email);
        TaskEditorActivity editor = openTask(newTask("Scans"));
        pick(editor, "first.pdf", "%PDF-1.4 first".getBytes(StandardCharsets.UTF_8));
        waitFor("the first upload", () -> attachment(editor) != null && attachment(editor).isUploaded());
        FilesGridActivity grid = open(FilesGridActivity.class);
        RecyclerView cells = grid.findViewById(R.id.my_recycler_view);
        // The first file's cell must be there before the grid's own attach adds a second.
        settle("the first cell", () -> cells.getChildCount() == 1);

        // offline, the user adds a larger file from the grid: its cell waits (a clock), nothing is sent
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) grid.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        grid.findViewById(R.id.fab).performClick();
        // 512 * 1024 = 524288 zero bytes; the loop below waits for exactly that count on the
        // backend.
        byte[] big = new byte[512 * 1024];
        pickAnswer(grid, "second.pdf", big);
        settle("the second cell", () -> cells.getChildCount() == 2);
        // attachment returns the task's first attachment, which the test takes to be the file just
        // added.
        String second = attachment(editor).getId();
        assertEquals(View.VISIBLE, cells.getChildAt(0).findViewById(R.id.fl_progress).getVisibility());
        // Offline, the backend must hold no bytes for that file yet.
        assertNull(TestHost.backend().fileBytes(email, second));

        // back online, the retry of what waited (as the socket does at the end of its work) sends it;
        // the main thread then takes the progress reports one by one: a cell shows the ring part way
        shadowOf(cm).setActiveNetworkInfo(online);
        // The retry runs off the main thread, so the main looper's queue keeps the progress
        // reports until the test runs them.
        DBManager.async(io.edo.utils.EUtils::retryFailedOperations);
        // One 20-second deadline bounds both loops below.
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms until the backend has the whole file. Nothing on the main thread runs
        // meanwhile.
        while (length(TestHost.backend().fileBytes(email, second)) != big.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        boolean seen = false;
        // Runs queued main-thread tasks one at a time and checks the cells after each. Running
        // them one by one lets an in-between progress value be seen before later tasks change it.
        while (!seen && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                seen = partWay(cells);
            }
        }
        assertTrue("progress on the cell", seen);
        // Once every report has run, the ring must be hidden again.
        settle("the ring gone", () -> cells.getChildAt(0).findViewById(R.id.fl_progress).getVisibility() != View.VISIBLE);
    }

    /**
     * A processed camera picture must be attached to the task, uploaded, and marked for
     * handwriting analysis.
     */
    @Test
    public void aCameraScanIsAttachedAsAPictureForHandwritingAnalysis() throws Exception {
        String email = "attach-scan@example.com";
        TestHost.signIn(email);
        TaskEditorActivity editor = openTask(newTask("Whiteboard"));
        editor.findViewById(R.id.ib_attach).performClick();

        // the scanner's processing screen (the host's part here) answers with the processed picture
        File jpg = new File(editor.getFilesDir(), "scan.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        // The result goes straight to onActivityResult under the processed-picture request code,
        // with the path of the JPEG written just before.
        shadowOf(editor).callOnActivityResult(BaseActivity.PICK_PROCESSED_PICTURE, Activity.RESULT_OK,
                new Intent().putExtra("imagePath", jpg.getPath()));

        waitFor("the upload", () -> attachment(editor) != null
                && TestHost.backend().fileBytes(email, attachment(editor).getId()) != null);
        // The stored attachment's analysis field must read "handwritten".
        assertEquals("handwritten", attachment(editor).realmGet$analysis());
    }

    /**
     * Rows put into the device calendar provider must show in the planner and on the info screen,
     * with location and attendee. Tapping the location must start an intent with a geo URI.
     */
    @Test
    public void aDeviceCalendarEventIsReadFromTheProviderAndOpensInMaps() {
        // 15:00 today; the event lasts one hour.
        long begin = startOfToday() + 15 * 3600000L;
        // Keys are the column names the app's projections ask for; a column missing from a row
        // comes back as null.
        DeviceCalendar.row("instances", "_id", 7L, "event_id", 42L, "calendar_id", 3L, "title", "Team lunch",
                "begin", begin, "end", begin + 3600000L, "allDay", 0, "calendar_color", 0xFF00AA00, "eventColor", 0);
        DeviceCalendar.row("events", "_id", 42L, "calendar_id", 3L, "title", "Team lunch", "dtstart", begin,
                "dtend", begin + 3600000L, "allDay", 0, "eventLocation", "Via Roma 1, Milano",
                "calendar_color", 0xFF00AA00, "eventColor", 0, "hasAttendeeData", 1, "organizer", "ann@example.com");
        DeviceCalendar.row("attendees", "_id", 1L, "event_id", 42L, "attendeeEmail", "ann@example.com",
                "attendeeName", "Ann", "attendeeType", 1, "attendeeStatus", 1);
        // Registering under CalendarContract.AUTHORITY sends the app's calendar queries to
        // DeviceCalendar.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);

        TestHost.signIn("device-calendar@example.com");
        MainActivity main = TestHost.launch();
        click(main, "Team lunch");
        EventInfoActivity info = open(EventInfoActivity.class);
        settle("the location and attendees", () -> screenText(info).contains("Via Roma 1, Milano") && screenText(info).contains("Ann"));
        click(info, "Via Roma 1, Milano");
        // The started intent's data scheme must be geo.
        assertEquals("geo", TestHost.nextStarted().getData().getScheme());
    }

    /** Each test has its own storage folders; FileProvider keeps the first ones it saw in a static cache. */
    @org.junit.Before
    public void forgetTheSharedFolders() throws Exception {
        // sCache is a private static field, so it is made accessible and read with a null instance
        // before its map is cleared.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The tables are static and shared, so they are emptied after each test. The event DAO's
     * checked days and its device events cache are reset too, so nothing read from this test's
     * provider carries into the next.
     */
    @org.junit.After
    public void forgetTheDeviceCalendar() {
        DeviceCalendar.TABLES.clear();
        io.edo.db.EEventDAO.resetCheckedDays(true);
        io.edo.db.EEventDAO.deviceEventsCache.clear();
    }

    // ---- helpers ----

    static final String SERIES = "5f0000000000000000000abc";

    /**
     * setup runs the launcher activity through create, start and resume, so its views are ready to
     * click.
     */
    static ActivityController<MainActivity> home() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /**
     * Blocks until the app starts an activity of that class, then builds and sets up that activity
     * from the started intent.
     */
    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, waitForStart(cls)).setup().get();
    }

    /** The app's calendar sync (the drawer's sync), then the main screen shown again. */
    static ActivityController<MainActivity> syncCalendars(ActivityController<MainActivity> home) {
        // A one-element array lets the callback set the flag from inside the lambda.
        boolean[] synced = new boolean[1];
        App.syncAllCalendarData(home.get(), response -> synced[0] = true);
        waitFor("the calendar sync", () -> synced[0]);
        // Cycling the activity makes it show the synced data; the same controller is returned.
        return home.pause().stop().restart().start().resume();
    }

    /** The editor for a new event at 10:00 today, as the chat box's "event" entry starts it. */
    static EventEditorActivity newEvent(BaseActivity from) {
        // Only the hour and minute are set, so seconds and milliseconds keep the current time's
        // values.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        EventEditorActivity.start(from, day.getTimeInMillis(), null);
        return open(EventEditorActivity.class);
    }

    /** A signed-in user whose planner shows a daily series starting today at 9:00 (made by another client). */
    static MainActivity plannerWithSeries(String email) {
        TestHost.signIn(email);
        // 9:00 today; 900000 ms makes each occurrence 15 minutes long.
        long start = startOfToday() + 9 * 3600000L;
        // The fixed SERIES id is what occurrence() and the edit test compare against.
        TestHost.backend().inject(email, "{\"e\":\"insert\",\"ek\":\"edo#event\",\"entity\":{\"_id\":\"" + SERIES + "\","
                + "\"kind\":\"edo#event\",\"name\":\"Standup\",\"startDate\":" + start + ",\"endDate\":" + (start + 900000L)
                + ",\"recurrence\":\"RRULE:FREQ=DAILY\"}}");
        ActivityController<MainActivity> home = home();
        syncCalendars(home);
        return home.get();
    }

    /** Opens the series' event from the planner and its editor's delete, until the choice offering this entry shows. */
    static EventEditorActivity deleteChoice(MainActivity main, String choice) {
        // The choice is looked up by its text in the latest dialog's views, so it fails to settle
        // if no dialog offers it.
        EventEditorActivity editor = editorFromPlanner(main, "Standup");
        editor.findViewById(R.id.bt_menu).performClick();
        click(editor, "Delete");
        settle("the choice", () -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice) != null);
        return editor;
    }

    /** Taps the event in the planner, then the info screen's edit button: the editor it opens. */
    static EventEditorActivity editorFromPlanner(MainActivity main, String name) {
        // The planner item is found by its visible text, so two events with the same name would be
        // ambiguous.
        click(main, name);
        EventInfoActivity info = open(EventInfoActivity.class);
        info.findViewById(R.id.fab).performClick();
        return open(EventEditorActivity.class);
    }

    /** The stored occurrence of the series starting at that time, or null. */
    static EResource occurrence(long start) {
        // Occurrence ids are SERIES, an underscore and the start in ms; null when none is stored.
        return DBManager.getDBInstance().where(EResource.class).equalTo("_id", SERIES + "_" + start).findFirst();
    }

    /** A calendar of the user's Google account, as the server lists it once synced. */
    static void calendar(String email, String id, String name, String role) {
        // role is the only parameter the app's write rules read in these tests.
        TestHost.backend().inject(email, "{\"e\":\"insert\",\"ek\":\"edo#calendar\",\"entity\":{\"_id\":\"" + id
                + "\",\"kind\":\"edo#calendar\",\"type\":\"google\",\"name\":\"" + name + "\",\"accountName\":\"ann@gmail.com\","
                + "\"role\":\"" + role + "\",\"outsource\":true,\"color\":\"#0b8043\"}}");
    }

    /** An event of that calendar today at the hour, as the calendar's service lists it. */
    static void foreignEvent(String email, String calendarId, String name, int hour) {
        // hour * 3600000 after midnight; the event lasts one hour.
        long start = startOfToday() + hour * 3600000L;
        // No _id is given, so the backend has to assign one; the single position ties the event to
        // the calendar.
        TestHost.backend().inject(email, "{\"e\":\"insert\",\"ek\":\"edo#event\",\"entity\":{\"kind\":\"edo#event\",\"name\":\"" + name
                + "\",\"startDate\":" + start + ",\"endDate\":" + (start + 3600000L) + ",\"outsource\":true,"
                + "\"positions\":[{\"pId\":\"" + calendarId + "\",\"pKind\":\"edo#calendar\"}]}}");
    }

    /** The attach button, then the file picker's answer (the host's part): a downloaded document. */
    static void pick(TaskEditorActivity editor, String name, byte[] bytes) throws Exception {
        editor.findViewById(R.id.ib_attach).performClick();
        // pickAnswer writes the file and delivers the answer to the editor, which waits for it
        // after the attach press.
        pickAnswer(editor, name, bytes);
    }

    static void pickAnswer(Activity picking, String name, byte[] bytes) throws Exception {
        // The file goes in the external Downloads folder, and its path becomes the document id
        // after "raw:".
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File picked = new File(downloads, name);
        Files.write(picked.toPath(), bytes);
        // The result is delivered under request code 7555 with a document URI of the downloads
        // documents authority.
        shadowOf(picking).callOnActivityResult(7555, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.providers.downloads.documents", "raw:" + picked.getPath())));
    }

    /** Whether a cell of the grid shows a transfer part way (a ring between 1 and 99 %). */
    static boolean partWay(RecyclerView cells) {
        // Checks every visible cell. A cell counts only if its progress frame is visible and its
        // ring reads strictly between 0 and 100.
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            com.dd.CircularProgressButton ring = cell.findViewById(R.id.cb_progress);
            if (cell.findViewById(R.id.fl_progress).getVisibility() == View.VISIBLE
                    && ring.getProgress() > 0 && ring.getProgress() < 100) {
                return true;
            }
        }
        return false;
    }

    /** The files grid the editor opened after the attach, and a tap on its first cell: the gallery. */
    static GalleryActivity gallery() {
        // Only one cell must exist, so this helper suits tests with a single attachment.
        FilesGridActivity grid = open(FilesGridActivity.class);
        RecyclerView cells = grid.findViewById(R.id.my_recycler_view);
        settle("the file cell", () -> cells.getChildCount() == 1);
        cells.getChildAt(0).performClick();
        return open(GalleryActivity.class);
    }

    /** The activity the app started to show a file (through the chooser, if any). */
    static Intent viewer() {
        // Fails the test when nothing was started.
        Intent started = TestHost.nextStarted();
        assertNotNull("nothing started", started);
        // A chooser carries the real intent in EXTRA_INTENT; without one the started intent itself
        // is returned.
        Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner != null ? inner : started;
    }

    static WebView webView(Activity activity) {
        // The first WebView in the window, or whatever TestHost.find returns when there is none.
        return TestHost.find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** A finger's tap on the middle of the view, at that many ms after the first. */
    static void tap(View view, long at) {
        // The down and up events share that start time, with the up 30 ms later, so each press is
        // a short tap in the view's centre.
        long t = SystemClock.uptimeMillis() + at;
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0);
        // Events go straight to the view, not through the window, so only its own touch handling
        // sees them.
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    static long startOfToday() {
        // Midnight of the current day in the default time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The device's calendar provider, as the device would fill it: rows by table (last path segment). */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Rows are kept per table in insertion order; the map is static, so rows persist until the
         * after-test hook clears it.
         */
        static final java.util.Map<String, java.util.List<java.util.Map<String, Object>>> TABLES = new java.util.HashMap<>();

        /**
         * pairs alternate column name and value, and their count must be even; an odd count ends
         * with an out-of-bounds access.
         */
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
            // Selection, its arguments and the sort order are not read, so every row of the table
            // is returned in insertion order. An unknown table gives an empty cursor.
            for (java.util.Map<String, Object> row : TABLES.getOrDefault(table, java.util.Collections.emptyList())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Columns not set in the row are null in the cursor.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * onCreate reports success, and the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A new task saved from the task editor, as the user types and saves it. */
    static String newTask(String title) {
        // A null content JSON opens the editor on a new task.
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                new Intent().putExtra(TaskEditorActivity.EXTRA_CONTENT_JSON, (String) null)).setup().get();
        ((EditText) editor.findViewById(R.id.et_text)).setText(title);
        editor.findViewById(R.id.bt_save).performClick();
        // The task is polled in the local database, then the app's pending work must finish before
        // the id is read.
        waitFor("the task", () -> DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#task").findFirst() != null);
        waitFor("the app's work on the task", () -> !TestHost.appWorking());
        // Returns the first task found, so it assumes the user has only this one.
        return DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#task").findFirst().getId();
    }

    static TaskEditorActivity openTask(String id) {
        // EXTRA_CONTENT_ID opens the existing task with that id.
        return Robolectric.buildActivity(TaskEditorActivity.class,
                new Intent().putExtra(TaskEditorActivity.EXTRA_CONTENT_ID, id)).setup().get();
    }

    static EResource attachment(TaskEditorActivity editor) {
        // Reads the first task in the database and returns its first attachment, or null when
        // there is no task or no attachment.
        EResource task = DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#task").findFirst();
        return task == null || task.getAttachments() == null || task.getAttachments().isEmpty() ? null : task.getAttachments().get(0);
    }

    static EResource file(String id) {
        // The stored resource with that id, or null.
        return DBManager.getDBInstance().where(EResource.class).equalTo("_id", id).findFirst();
    }

    static int length(byte[] b) {
        // -1 for null keeps "no bytes yet" distinct from an empty file.
        return b == null ? -1 : b.length;
    }

    static JsonObject event(String email, String name) {
        // Scans the user's backend resources for the first event with that exact name whose status
        // is not "deleted"; returns null when none matches.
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
            // The first calendar in the backend's list is returned; later ones are never seen.
            if ("edo#calendar".equals(str(o, "kind"))) {
                return str(o, "_id");
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        // Null for a missing key or a JSON null, otherwise the element read as a string.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The texts of the dialog the app shows, as one string. */
    static String dialogText() {
        // All text views of the current dialog joined by newlines, so a contains check may match
        // across them.
        return String.join("\n", texts(TestHost.dialog().getWindow().getDecorView()));
    }
}
