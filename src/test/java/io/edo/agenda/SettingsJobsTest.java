/*
 * Drives the settings screen and the pages around it by tapping, as a signed-in user of the
 * backend replacement would. Each test then checks the result on that backend's copy of the
 * account, on the screen, in toasts or in the intents the app asked to start. Most tests begin
 * with openSettings or openFeedback, which sign in, launch the main activity and open Settings
 * from the drawer. The static helpers at the end find rows by their text, scrolling the settings
 * list, and wait for dialogs and popups. They also take started intents off Robolectric's queue.
 * All waiting goes through TestHost's waitFor and settle, which run the main looper until a
 * condition holds. Dialog and toast checks read only the latest one shown.
 */
package io.edo.agenda;

import static io.edo.agenda.TestHost.click;
import static io.edo.agenda.TestHost.find;
import static io.edo.agenda.TestHost.layOut;
import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.settle;
import static io.edo.agenda.TestHost.texts;
import static io.edo.agenda.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.content_editors.TaskEditorActivity;
import io.edo.agenda.app.section_settings.SettingsFragment;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.db.support.CurrentUser;
import io.edo.edomobile.CustomColorPickerActivity;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;
import io.edo.ui.views.calendar.planner.views.PlannerMonthViewWrapper;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;

/** The settings, info and subscription jobs, from the app's start, as a signed-in user. */
public class SettingsJobsTest extends AppTestCase {

    @Test
    public void settingsRowsSaveTheFormatsAndWeekStartToTheAccount() {
        String email = "d1@example.com";
        MainActivity main = openSettings(email);
        // each row sends the whole user in its own request (a user fetched just before may carry older values), so each
        // change is checked on the account as it is made
        row(main, "Date format");
        // pref gives "" for a preference the account lacks, so this poll stays false instead of
        // throwing until the request lands.
        waitFor("the date format on the account", () -> pref(email, "dateFormat").equals("dmy"));
        // settle rather than waitFor, because settle also moves the looper clock on, so a redraw
        // the row posts with a delay still gets to run.
        settle("the row to show the new format", () -> shows(main, new MSDate().toString()));
        row(main, "Time format");
        waitFor("the time format on the account", () -> pref(email, "timeFormat").equals("24h"));
        row(main, "Week starts on");
        waitFor("the week start on the account", () -> pref(email, "weekStartsOnMonday").equals("true"));
        settle("the row to show Monday", () -> shows(main, "Monday"));
        drawer(main, "Home");
        // The switch button and then the "Monthly" choice change the home planner to its month
        // view, where day labels show the week start.
        main.findViewById(R.id.bt_switch).performClick();
        click(main, "Monthly");
        String monday = PlannerFormatter.INSTANCE.getDayOfWeekNameShort(1);
        String sunday = PlannerFormatter.INSTANCE.getDayOfWeekNameShort(7);
        List<String> month = new ArrayList<>();
        // On a poll before the month view exists, the list is cleared and then gets the emptied
        // list itself added back, so it stays empty and the check is false.
        settle("the month's day labels", () -> {
            PlannerMonthViewWrapper view = find(main.getWindow().getDecorView(), PlannerMonthViewWrapper.class);
            month.clear();
            month.addAll(view == null ? month : texts(view));
            return month.contains(monday) && month.contains(sunday);
        });
        // indexOf takes the first occurrence of each label, so with the week starting on Monday,
        // Monday's short name must come before Sunday's in view order.
        assertTrue(month.toString(), month.indexOf(monday) < month.indexOf(sunday));

        drawer(main, "Settings");
        row(main, "Notification settings");
        // started drops any other intents queued before the notification-settings one, so earlier
        // starts cannot make this lookup fail.
        Intent settings = started(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        assertEquals("io.edo.agenda", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void manageExternalCalendarsListsTheLinkedAccountAndRemovesIt() throws Exception {
        MainActivity main = openSettings("d2@example.com");
        // The link is made directly on the backend, outside the app, so the dialog can only list
        // it by reading the account from the server.
        linkGoogleCalendarElsewhere();
        row(main, "Manage external calendars");
        // The first dialog lists the linked account under its email; tapping it leads to the
        // removal question.
        click(dialogWith("d2@example.com"), "d2@example.com");
        click(dialogWith("Do you want to remove this calendar?"), "OK");
        // Removal counts only once the backend's services array for the account is empty.
        waitFor("the service removed", () -> TestHost.backend().state("d2@example.com").getAsJsonArray("services").size() == 0);
    }

    @Test
    public void languageIsStoredAndShownInTheRow() {
        MainActivity main = openSettings("d3@example.com");
        row(main, "Language");
        View item = find(dialogWith("Italiano"), "Italiano");
        // find returns the text view itself; the loop climbs to the AdapterView's direct child,
        // because performItemClick and getPositionForView work on the list's children.
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
        assertEquals("it", SettingsFragment.getSelectedLanguageKey());
        assertEquals("Language Changed Restart Application", ShadowToast.getTextOfLatestToast());
        settle("the row to show the language", () -> shows(main, "Italiano"));
    }

    @Test
    public void themeIsBehindThePremiumGateForAFreeAccount() {
        MainActivity main = openSettings("d4@example.com");
        // Read before the tap, so the test can show that closing the premium gate left the theme
        // as it was.
        String theme = CurrentUser.getColorTheme();
        // The row's title carries the premium marker, so it is built with the same AgendaUI call
        // the screen uses.
        row(main, AgendaUI.getPremiumFeatureString(R.string.theme));
        click(dialogWith(Strings.get(R.string.premium)), "OK");
        settle("the gate closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(theme, CurrentUser.getColorTheme());
        assertTrue(shows(main, "Light"));
    }

    @Test
    public void aPaperPlanCodeIsRefusedAndTheAppSaysSo() {
        MainActivity main = openSettings("d5@example.com");
        row(main, "Pair with your paper agenda");
        View dialog = dialogWith("OK");
        // The code goes into the first EditText found in the pairing dialog.
        find(dialog, EditText.class).setText("PAPER-1234");
        click(dialog, "OK");
        settle("the refusal", () -> screenText(main).contains("Invalid activation code"));
        assertTrue(!CurrentUser.hasPaperPlan());
    }

    @Test
    public void inviteOpensTheShareSheetWithTheLink() {
        MainActivity main = openSettings("d6@example.com");
        row(main, "Invite friends");
        // The chooser carries the real send intent inside EXTRA_INTENT, so that is the intent
        // checked.
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://invite.example/welcome", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackIsSentToTheBackend() {
        MainActivity main = openFeedback("d7@example.com", "The planner is lovely");
        // a request the server fails says so and keeps the text
        TestHost.backend().setDown(true, 500);
        main.findViewById(R.id.bt_send).performClick();
        waitFor("the failure", () -> toastShows("Something went wrong. Please retry."));
        TestHost.backend().setDown(false);
        // After the failure the typed text must still be in the field so the user can retry.
        assertEquals("The planner is lovely", ((EditText) main.findViewById(R.id.et_text)).getText().toString());

        main.findViewById(R.id.bt_send).performClick();
        waitFor("the feedback on the backend", () -> TestHost.backend().feedback().toString().contains("The planner is lovely"));
        waitFor("the thanks", () -> toastShows("Feedback sent. Thank you!"));
        // The field is emptied only after a successful send.
        assertEquals("", ((EditText) main.findViewById(R.id.et_text)).getText().toString());
    }

    @Test
    public void theSupportBackupDumpsTheResourcesAndMailsThemToSupport() throws Exception {
        MainActivity main = openFeedback("d7backup@example.com", "Notes lost eabkp");
        // a permission request another test's screen left open would keep the library from asking again
        org.robolectric.util.ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
        // With the permission already granted, the storage request resolves without a system
        // dialog the test would have to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public folders lie in external storage (the file provider shares from there)
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // A long press on send starts the support backup instead of sending feedback; it then asks
        // two confirmations in turn.
        main.findViewById(R.id.bt_send).performLongClick();
        click(dialogWith("WARNING"), "OK");
        click(dialogWith("BEFORE PRESS OK"), "OK");

        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The typed "Notes lost eabkp" arrives as "Notes lost " followed by the fixed line, so the
        // last word is taken out of the message body.
        assertEquals("Notes lost \n\nCheck the attached file...", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The dump is read back from Downloads under the public folder set above.
        File dump = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ABKP.ei");
        String text = new String(Files.readAllBytes(dump.toPath()), "UTF-8");
        assertTrue(text, text.contains("d7backup@example.com") && text.contains("Resources ("));
    }

    @Test
    public void infoOpensTheLegalPages() {
        MainActivity main = openSettings("d8@example.com");
        row(main, "Info");
        // The info page counts as open once its privacy button exists.
        settle("the info page", () -> main.findViewById(R.id.bt_privacy) != null);
        click(main, "Privacy policy");
        WebView page = main.findViewById(R.id.wv);
        // Both links load into the same WebView; its shadow records the last URL passed to it.
        assertEquals("https://calendar-app.example/legal/privacy", shadowOf(page).getLastLoadedUrl());
        click(main, "Terms of use");
        assertEquals("https://calendar-app.example/legal/terms", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void webAppAndVoiceCommandPagesOpenFromTheDrawer() {
        MainActivity main = openSettings("d9@example.com");
        drawer(main, "Web app");
        // The web app page must have both its logo and its text actually shown, not merely laid
        // out.
        settle("the web app page", () -> main.findViewById(R.id.iv_logo) != null && main.findViewById(R.id.iv_logo).isShown());
        assertTrue(main.findViewById(R.id.tv_text).isShown());
        drawer(main, "Google Assistant");
        settle("the voice commands", () -> screenText(main).contains("Make a note: buy milk"));
        assertTrue(screenText(main).contains("Say to Google Assistant:"));
    }

    @Test
    public void customColoursAreBehindThePremiumGateForAFreeAccount() {
        TestHost.signIn("d11@example.com");
        View gate = customColourGate(TestHost.launch());
        assertTrue(texts(gate).contains(Strings.get(R.string.trialOverPremiumFeatureAlert)));
        click(gate, "OK");
        // TestHost.started looks at every queued start, so no color picker may have been asked for
        // at all.
        assertTrue(!TestHost.started(CustomColorPickerActivity.class));
        // No custom colour was stored on the user's preferences.
        assertEquals(0, CurrentUser.getPreferences().getUserColors().length);
    }

    @Test
    public void premiumScreenShowsTheStorePricesAndAnUnpaidPurchaseGrantsNothing() {
        MainActivity main = openSettings("e1@example.com");
        row(main, "Upgrade to Premium");
        // Robolectric only records startActivity, so the subscription screen is built here from
        // the intent the settings row asked to start.
        SubscriptionActivity sub = Robolectric.buildActivity(SubscriptionActivity.class,
                TestHost.waitForStart(SubscriptionActivity.class)).setup().get();
        settle("the prices", () -> screenText(sub).contains("$0.99/Month"));
        assertTrue(screenText(sub).contains("$0.99/Year"));
        assertTrue(screenText(sub).contains("Unlimited projects"));
        click(sub, "Monthly subscription");
        // Tapping a plan without a completed payment leaves the screen open and grants neither the
        // local premium plan nor a change on the backend.
        assertTrue(!sub.isFinishing());
        assertTrue(!CurrentUser.hasPremiumPlan());
        assertEquals("free", TestHost.backend().state("e1@example.com").getAsJsonObject("user").get("plan").getAsString());
    }

    @Test
    public void unsubscribeAnsweredForAFreeAccount() {
        MainActivity main = openSettings("e2@example.com");
        // Unsubscribe is called on the fragment itself, so no row needs to be found for it.
        settings(main).unsubscribe();
        click(dialogWith("OK"), "OK");
        waitFor("the answer", () -> toastShows("You have unsubscribed"));
        assertTrue(!CurrentUser.hasPremiumPlan());
    }

    /**
     * Taps the colour row of a new task's editor and the picker's slot for a first custom colour;
     * returns the dialog that slot opens.
     */
    public static View customColourGate(MainActivity main) {
        TaskEditorActivity.start(main, null, null, System.currentTimeMillis(), null);
        // The editor is built from the intent its own start method queued, as for the subscription
        // screen.
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                TestHost.waitForStart(TaskEditorActivity.class)).setup().get();
        click(editor, Strings.get(R.string.selectColor));
        // The colour chooser is a popup window, not a dialog, so it is searched among the window
        // manager's views.
        RecyclerView grid = find(popupWith(editor, Strings.get(R.string.color)), RecyclerView.class);
        // five preset colours and "none" come before the custom slots
        settle("the colour grid", () -> {
            // layOut gives a grid that has no size a 320 by 400 one, so holders get bound;
            // position 6 is then the first custom slot after the six fixed entries.
            layOut(grid);
            return grid.findViewHolderForAdapterPosition(6) != null;
        });
        grid.findViewHolderForAdapterPosition(6).itemView.performClick();
        return dialogWith(Strings.get(R.string.premium));
    }

    /** The intent with this action the app asked to start since the last look (others, e.g. permission screens, skipped). */
    static Intent started(String action) {
        // Each nextStarted call takes the intent off the queue, so intents before the match are
        // lost, and a second call for the same action needs a new start.
        for (Intent next = TestHost.nextStarted(); next != null; next = TestHost.nextStarted()) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        throw new AssertionError("nothing started with " + action);
    }

    /** A Google Calendar linked from another device of the account (the backend's own sign-in endpoint). */
    static void linkGoogleCalendarElsewhere() throws Exception {
        // The link is posted with the app's current access token, as a sign-in on another device
        // of the same account would be.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(TestHost.backend().url() + "/auth/service/google").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Bearer " + io.edo.api.edo.EAuthManager.getAccessToken());
        http.getOutputStream().write("{\"authentication_code\":\"code\",\"scope\":\"calendar.read\"}".getBytes());
        assertEquals(200, http.getResponseCode());
    }

    /** The shown dialog or sheet that holds the text, once it shows. */
    static View dialogWith(String text) {
        // Only the most recent dialog is searched; an older dialog still showing beneath it is
        // never matched.
        settle("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static boolean toastShows(String text) {
        Toast toast = ShadowToast.getLatestToast();
        // A toast with its own view is read from that view's texts; a plain text toast is read
        // through ShadowToast.
        return toast != null && (toast.getView() != null ? texts(toast.getView()).contains(text)
                : text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String pref(String email, String name) {
        com.google.gson.JsonElement value = TestHost.backend().state(email).getAsJsonObject("user")
                .getAsJsonObject("preferences").get(name);
        return value == null ? "" : value.getAsString();
    }

    static SettingsFragment settings(MainActivity main) {
        // The settings fragment is whatever sits in the main content container; the cast fails if
        // another screen is shown there.
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.ll_main_content);
    }

    /** Opens the settings screen from the drawer, as a user would. */
    static MainActivity openSettings(String email) {
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        drawer(main, "Settings");
        // The settings list counts as loaded once its first row's title shows.
        settle("the settings list", () -> screenText(main).contains("Date format"));
        return main;
    }

    static MainActivity openFeedback(String email, String text) {
        MainActivity main = openSettings(email);
        row(main, "Feedback");
        // The feedback screen counts as open once its text field exists; the text is set only
        // after that.
        settle("the feedback screen", () -> main.findViewById(R.id.et_text) != null);
        ((EditText) main.findViewById(R.id.et_text)).setText(text);
        return main;
    }

    /** Opens the drawer, as the toolbar's menu button does, and clicks its row. */
    static void drawer(MainActivity main, String row) {
        // Opened without animation, so the drawer's list can be tapped at once without running
        // frames.
        main.drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        tap(main.findViewById(R.id.item_list), row);
    }

    /** Clicks the settings row with this title. */
    static void row(MainActivity main, String title) {
        tap(settings(main).mRecyclerView, title);
    }

    static boolean shows(MainActivity main, String text) {
        return shows(settings(main).mRecyclerView, text);
    }

    static void tap(RecyclerView list, String text) {
        // Waits until scrolling through the list turns the row up, then clicks it.
        settle("the row " + text, () -> shows(list, text));
        click(list, text);
    }

    /** Whether the list shows the text, scrolling it through as a user would. */
    static boolean shows(RecyclerView list, String text) {
        // Scrolls one position at a time from the top until the text is shown or the end is
        // reached. For example, for a row at position 12 of 20, scrolling stops once position 12
        // is laid out. If the list has no adapter, no scrolling happens.
        for (int i = 0; find(list, text) == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Each step waits for the scroll's layout pass, so find looks at the rows of the new
            // position.
            settle("the list at row " + i, () -> !list.isLayoutRequested());
        }
        return find(list, text) != null;
    }

    /** The popup window (over the activity) that shows the text, once it shows. */
    static View popupWith(android.app.Activity activity, String text) {
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager());
        // A one-element array lets the lambda hand back the view it found.
        View[] found = new View[1];
        settle("a popup with " + text, () -> {
            java.util.List<View> views = windows.getViews();
            // Windows are searched from the last one added backwards, so the newest popup with the
            // text wins over older ones.
            for (int i = views.size() - 1; found[0] == null && i >= 0; i--) {
                found[0] = find(views.get(i), text) != null ? views.get(i) : null;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
