package io.edo.agenda;

import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.AdapterView;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.Toast;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.section_settings.SettingsFragment;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.db.support.CurrentUser;

/** The settings, info and subscription jobs, from the app's start, as a signed-in user. */
public class SettingsJobsTest extends AppTestCase {

    @Test
    public void manageExternalCalendarsListsTheLinkedAccountAndRemovesIt() throws Exception {
        MainActivity main = openSettings("d2@example.com");
        linkGoogleCalendarElsewhere();
        click(main, "Manage external calendars");
        View sheet = waitForDialog("d2@example.com");
        click(sheet, "d2@example.com");
        click(waitForDialog("Do you want to remove this calendar?"), "OK");
        waitFor("the service removed", () -> TestHost.backend().state("d2@example.com").getAsJsonArray("services").size() == 0);
    }

    @Test
    public void languageIsStoredAndShownInTheRow() {
        MainActivity main = openSettings("d3@example.com");
        click(main, "Language");
        click(waitForDialog("Italiano"), "Italiano");
        assertEquals("it", SettingsFragment.getSelectedLanguageKey());
        assertEquals("Language Changed Restart Application", ShadowToast.getTextOfLatestToast());
        waitFor("the row to show the language", () -> scrollTo(main, "Italiano") != null);
    }

    @Test
    public void themeIsBehindThePremiumGateForAFreeAccount() {
        MainActivity main = openSettings("d4@example.com");
        String theme = CurrentUser.getColorTheme();
        click(main, AgendaUI.getPremiumFeatureString(R.string.theme));
        click(waitForDialog("OK"), "OK");
        frame();
        assertEquals(theme, CurrentUser.getColorTheme());
        assertTrue(screenText(main).contains("Light"));
    }

    @Test
    public void aPaperPlanCodeIsRefusedAndTheAppSaysSo() {
        MainActivity main = openSettings("d5@example.com");
        click(main, "Pair with your paper agenda");
        View dialog = waitForDialog("OK");
        ((EditText) find(dialog, EditText.class)).setText("PAPER-1234");
        click(dialog, "OK");
        waitFor("the refusal", () -> screenText(main).contains("Invalid activation code"));
        assertTrue(!CurrentUser.hasPaperPlan());
    }

    @Test
    public void inviteOpensTheShareSheetWithTheLink() {
        MainActivity main = openSettings("d6@example.com");
        click(main, "Invite friends");
        Intent chooser = TestHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://invite.example/welcome", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackIsSentToTheBackend() {
        MainActivity main = openSettings("d7@example.com");
        click(main, "Feedback");
        waitFor("the feedback screen", () -> main.findViewById(R.id.et_text) != null);
        ((EditText) main.findViewById(R.id.et_text)).setText("The planner is lovely");
        main.findViewById(R.id.bt_send).performClick();
        waitFor("the feedback on the backend", () -> TestHost.backend().feedback().toString().contains("The planner is lovely"));
        waitFor("the thanks", () -> "Feedback sent. Thank you!".equals(toastText()));
        assertEquals("", ((EditText) main.findViewById(R.id.et_text)).getText().toString());
    }

    @Test
    public void infoOpensTheLegalPages() {
        MainActivity main = openSettings("d8@example.com");
        click(main, "Info");
        main.findViewById(R.id.bt_privacy).performClick();
        WebView page = main.findViewById(R.id.wv);
        assertEquals("https://calendar-app.example/legal/privacy", shadowOf(page).getLastLoadedUrl());
        main.findViewById(R.id.bt_terms).performClick();
        assertEquals("https://calendar-app.example/legal/terms", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void webAppAndVoiceCommandPagesOpenFromTheDrawer() {
        MainActivity main = openSettings("d9@example.com");
        drawer(main, "Web app");
        assertTrue(main.findViewById(R.id.iv_logo).isShown());
        assertTrue(main.findViewById(R.id.tv_text).isShown());
        drawer(main, "Google Assistant");
        waitFor("the voice commands", () -> screenText(main).contains("Make a note: buy milk"));
        assertTrue(screenText(main).contains("Say to Google Assistant:"));
    }

    @Test
    public void premiumScreenShowsTheStorePricesAndAnUnpaidPurchaseGrantsNothing() {
        MainActivity main = openSettings("e1@example.com");
        click(main, "Upgrade to Premium");
        SubscriptionActivity sub = Robolectric.buildActivity(SubscriptionActivity.class,
                TestHost.waitForStart(SubscriptionActivity.class)).setup().get();
        waitFor("the prices", () -> screenText(sub).contains("$0.99/Month"));
        assertTrue(screenText(sub).contains("$0.99/Year"));
        assertTrue(screenText(sub).contains("Unlimited projects"));
        click(sub, "Monthly subscription");
        assertTrue(!sub.isFinishing());
        assertTrue(!CurrentUser.hasPremiumPlan());
        assertEquals("free", TestHost.backend().state("e1@example.com").getAsJsonObject("user").get("plan").getAsString());
    }

    @Test
    public void unsubscribeAnsweredForAFreeAccount() {
        MainActivity main = openSettings("e2@example.com");
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.ll_main_content);
        settings.unsubscribe();
        click(waitForDialog("OK"), "OK");
        waitFor("the answer", () -> "You have unsubscribed".equals(toastText()));
        assertTrue(!CurrentUser.hasPremiumPlan());
    }

    /** A Google Calendar linked from another device of the account (the backend's own sign-in endpoint). */
    static void linkGoogleCalendarElsewhere() throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(TestHost.backend().url() + "/auth/service/google").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Bearer " + io.edo.api.edo.EAuthManager.getAccessToken());
        http.getOutputStream().write("{\"authentication_code\":\"code\",\"scope\":\"calendar.read\"}".getBytes());
        assertEquals(200, http.getResponseCode());
    }

    static View waitForDialog(String text) {
        waitFor("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast();
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText()).trim();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(all.length() > 0 ? "\n" : "").append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString().trim();
    }

    static View find(View view, Class<?> cls) {
        if (cls.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String pref(String email, String name) {
        com.google.gson.JsonElement value = prefs(email).get(name);
        return value == null ? "" : value.getAsString();
    }

    static com.google.gson.JsonObject prefs(String email) {
        return TestHost.backend().state(email).getAsJsonObject("user").getAsJsonObject("preferences");
    }

    /** Opens the settings screen from the drawer, as a user would. */
    static MainActivity openSettings(String email) {
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        drawer(main, "Settings");
        waitFor("the settings list", () -> screenText(main).contains("Date format"));
        return main;
    }

    /** Opens the drawer, as the toolbar's menu button does, and clicks its row. */
    static void drawer(MainActivity main, String row) {
        main.drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        click(main, row);
    }

    /** Clicks the clickable view that holds the (first shown) text, scrolling lists to it as a user would. */
    static void click(Activity activity, String text) {
        View view = scrollTo(activity, text);
        assertTrue("no \"" + text + "\" on\n" + screenText(activity), view != null);
        press(view);
    }

    /** Clicks the text in a dialog or sheet. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no \"" + text + "\" in\n" + texts(root), view != null);
        press(view);
    }

    static void press(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                frame();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        frame();
    }

    static View scrollTo(Activity activity, String text) {
        frame();
        View view = find(activity.getWindow().getDecorView(), text);
        for (int pass = 0; view == null && pass < 2; pass++) {
            for (RecyclerView list : lists(activity.getWindow().getDecorView(), new ArrayList<>())) {
                for (int i = 0; view == null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                    list.scrollToPosition(i);
                    frame();
                    view = find(activity.getWindow().getDecorView(), text);
                }
            }
        }
        return view;
    }

    /** Lets the next frames draw (layout, animations). */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static List<RecyclerView> lists(View view, List<RecyclerView> found) {
        if (view.getVisibility() == View.VISIBLE && view instanceof RecyclerView) {
            found.add((RecyclerView) view);
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
