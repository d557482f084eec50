package io.edo.agenda;

import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.waitFor;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.content_editors.EventEditorActivity;
import io.edo.agenda.app.content_editors.EventInfoActivity;
import io.edo.agenda.app.section_settings.CalendarsPickerActivity;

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

    // ---- helpers ----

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
