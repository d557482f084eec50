/*
 * Drives each account and session job through the app's real screens under Robolectric, against
 * the backend replacement that TestHost starts. Each test checks the outcome in three places: the
 * screen, the local database through DBManager, and the backend's state for the account. A test
 * either goes through the login pages or starts from signedInMain, which signs in without screens
 * and opens MainActivity with its drawer. The helpers at the end act as a user would: openDrawer
 * presses the toolbar's image buttons, clickRow scrolls lists to a label and clicks its row, and
 * googleAnswers answers the two activity results of Google sign-in. Every wait goes through
 * TestHost.waitFor or settle, which run the main looper, so results from background threads are
 * seen without fixed delays.
 */
package io.edo.agenda;

import static io.edo.agenda.AppStartTest.openLoginPage;
import static io.edo.agenda.AppStartTest.page;
import static io.edo.agenda.AppStartTest.type;
import static io.edo.agenda.TestHost.backend;
import static io.edo.agenda.TestHost.dialog;
import static io.edo.agenda.TestHost.find;
import static io.edo.agenda.TestHost.frame;
import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.settle;
import static io.edo.agenda.TestHost.texts;
import static io.edo.agenda.TestHost.waitFor;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.login.LoginActivity;
import io.edo.agenda.app.login.tour.TourActivity;
import io.edo.api.edo.EAuthManager;
import io.edo.db.EContainer;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.utils.Preferences;

/** The account and session jobs (JOBS.md §2 B), each from where a user starts it. */
public class AccountJobsTest extends AppTestCase {

    /** B1 + B4: a known user signs in, the tour loads the data, its accept button opens the main screen. */
    @Test
    public void signingInLoadsTheDataInTheTourAndOpensTheMainScreen() {
        // The account has to exist on the backend replacement before the form is sent; the
        // 9-character password is above the 8-character minimum that AccountRulesTest checks.
        backend().createAccount("b1@example.com", "Bea One", "password1");
        // The index picks the login page: this test uses 1 to sign in, while other tests use 0 for
        // the Google button and 2 to sign up.
        LoginActivity login = openLoginPage(1);
        type(login, R.id.et_email, "b1@example.com");
        type(login, R.id.et_password, "password1");
        page(login).findViewById(R.id.bt_login).performClick();

        // The app only asks for the tour; the test builds the activity from the intent the app
        // sent, so the tour runs with the extras the app chose.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, waitForStart(TourActivity.class)).setup().get();
        View accept = tour.findViewById(R.id.ib_back);
        // R.id.ib_back acts as the tour's accept button, and the test takes its being shown as the
        // sign that the first data load has ended.
        waitFor("the first data to arrive", accept::isShown);
        assertEquals("b1@example.com", CurrentUser.getEmailAddress());
        assertEquals(5, ((ViewPager) tour.findViewById(R.id.pager)).getAdapter().getCount());
        // A calendar resource in the local database proves the load wrote data, not just that the
        // button appeared.
        assertNotNull(DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#calendar").findFirst());
        accept.performClick();

        // Accepting finishes the tour and asks for MainActivity, which is built from that intent
        // just as the tour was.
        assertTrue(tour.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, waitForStart(MainActivity.class)).setup().get();
        // The user's address shows in the drawer, and find skips views that are not visible, so
        // the drawer must be open before the search.
        openDrawer(main);
        waitFor("the signed-in main screen", () -> find(main.getWindow().getDecorView(), "b1@example.com") != null);
    }

    /** B3: Google sign-in; the test plays the account picker and Google's sign-in screen, the app does the rest. */
    @Test
    public void signingInWithGoogleReachesTheBackendAndTheTour() {
        LoginActivity login = openLoginPage(0);
        page(login).findViewById(R.id.signInButton_google).performClick();
        // The login activity is passed because it started the account picker for a result, so the
        // answers must be delivered to it.
        googleAnswers(login, "gina@example.com", "Gina Google");

        Intent tour = waitForStart(TourActivity.class);
        // The initialization extra set to true means this tour does the first data load, unlike
        // the tour that Tips opens.
        assertTrue(tour.getBooleanExtra(TourActivity.EXTRA_IS_INITIALIZATION, false));
        assertTrue(CurrentUser.isAuthenticated());
        assertEquals("gina@example.com", CurrentUser.getEmailAddress());
        // One session on the backend shows that the Google sign-in opened exactly one server
        // session.
        assertEquals(1, backend().state("gina@example.com").get("sessions").getAsInt());
    }

    /** B4 from the drawer: Tips opens the tour as a viewer, with no data load, and its button only closes it. */
    @Test
    public void tipsFromTheDrawerShowTheTourWithoutInitialization() {
        MainActivity main = signedInMain("b4@example.com");
        clickRow(main, "Tips");
        Intent intent = waitForStart(TourActivity.class);
        // The default here is true, so the check passes only when the extra is present and false;
        // a missing extra fails it.
        assertFalse(intent.getBooleanExtra(TourActivity.EXTRA_IS_INITIALIZATION, true));
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
        // Without initialization there is nothing to wait for, so the button is already shown.
        assertTrue(tour.findViewById(R.id.ib_back).isShown());
        tour.findViewById(R.id.ib_back).performClick();
        assertTrue(tour.isFinishing());
        // waitForStart already took the tour's intent off the queue, so null means closing the
        // viewer asked for no further activity.
        assertNull(TestHost.nextStarted());
    }

    /** B5: the drawer's Sync drops and refetches pages, home and calendars, and brings today's events. */
    @Test
    public void syncFromTheDrawerBringsWhatAnotherClientAdded() {
        MainActivity main = signedInMain("b5@example.com");
        // Pages are keyed by the day value from EResource.convertToPageDate, so the same number is
        // used to insert today's page and to find it after the sync.
        long today = EResource.convertToPageDate(System.currentTimeMillis());
        // inject records a change on the backend as another client would make it; here it is an
        // insert of today's page holding one task.
        backend().inject("b5@example.com", "{\"e\":\"insert\",\"ek\":\"edo#page\",\"entity\":{\"kind\":\"edo#page\",\"date\":"
                + today + ",\"contents\":[{\"kind\":\"edo#task\",\"name\":\"Buy milk\"}]}}");
        // 3600000 and 7200000 ms place the event one and two hours after now.
        backend().inject("b5@example.com", "{\"e\":\"insert\",\"ek\":\"edo#event\",\"entity\":{\"kind\":\"edo#event\","
                + "\"name\":\"Dentist\",\"startDate\":" + (System.currentTimeMillis() + 3600000L) + ",\"endDate\":"
                + (System.currentTimeMillis() + 7200000L) + "}}");

        clickRow(main, "Sync");
        // The wait holds only when both the event and today's page are stored, so a sync that
        // brought only one of them would time out.
        waitFor("the synced data", () -> DBManager.getDBInstance().where(EResource.class).equalTo("name", "Dentist").findFirst() != null
                && DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#page").equalTo("date", today).findFirst() != null);
        // The home container must be back after the sync, since the sync drops it along with the
        // pages and calendars.
        assertNotNull(DBManager.getDBInstance().where(EContainer.class).equalTo("kind", "edo#home").findFirst());
    }

    /** B6: Settings' Log out ends the session on the server, wipes the local data and opens the sign-in screen. */
    @Test
    public void loggingOutFromSettingsWipesTheDataAndOpensSignIn() {
        MainActivity main = signedInMain("b6@example.com");
        // Log out is a row of the Settings list, so the second clickRow searches the lists now on
        // the same activity.
        clickRow(main, "Settings");
        clickRow(main, "Log out");
        // Log out asks first; the positive button confirms, and clickDialogButton idles the main
        // looper so the click's work runs.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitForStart(LoginActivity.class);
        assertFalse(CurrentUser.isAuthenticated());
        // The first data load stored containers, so finding none shows the wipe happened.
        assertNull(DBManager.getDBInstance().where(EContainer.class).findFirst());
        // Zero sessions on the backend shows the server was told, not just the app's own state
        // cleared.
        assertEquals(0, backend().state("b6@example.com").get("sessions").getAsInt());
    }

    /** B6: a session the server revoked (403) logs the user out at the next request. */
    @Test
    public void aRevokedSessionLogsTheUserOut() {
        MainActivity main = signedInMain("b6r@example.com");
        // After revokeSessions the backend refuses the session, and the Sync below makes the
        // request that meets the refusal.
        backend().revokeSessions("b6r@example.com");
        clickRow(main, "Sync");

        waitForStart(LoginActivity.class);
        assertFalse(CurrentUser.isAuthenticated());
        // A revoked session ends in the same wipe as a chosen logout.
        assertNull(DBManager.getDBInstance().where(EContainer.class).findFirst());
    }

    /** B6: a stale access token (401) is refreshed and the request goes through; the session stays. */
    @Test
    public void aStaleAccessTokenIsRefreshedAndTheSessionKept() {
        MainActivity main = signedInMain("b6t@example.com");
        // The token is read before it expires, so the test can show a refresh by the stored value
        // changing.
        String before = new Preferences().getString(EAuthManager.PREF_ACCESS_TOKEN, null);
        backend().expireAccessTokens("b6t@example.com");
        long today = EResource.convertToPageDate(System.currentTimeMillis());
        // The new page gives Sync something to bring, and it can only arrive through a request
        // made after the token was refreshed.
        backend().inject("b6t@example.com", "{\"e\":\"insert\",\"ek\":\"edo#page\",\"entity\":{\"kind\":\"edo#page\",\"date\":" + today + "}}");
        clickRow(main, "Sync");

        waitFor("the synced page", () -> DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#page").findFirst() != null);
        assertTrue(CurrentUser.isAuthenticated());
        assertNotEquals(before, new Preferences().getString(EAuthManager.PREF_ACCESS_TOKEN, null));
        // Still one session: the access token was renewed inside the same session rather than by
        // signing in again.
        assertEquals(1, backend().state("b6t@example.com").get("sessions").getAsInt());
    }

    /** B7: an unverified account is asked to confirm its address; Resend makes the server send the mail again. */
    @Test
    public void anUnverifiedUserIsRemindedAndCanResendTheConfirmation() {
        MainActivity main = signedInMain("b7@example.com");
        // The account was created by TestHost.signIn and never verified, so the reminder appears
        // on its own; texts reads every text view in the dialog, shown or not.
        assertTrue(String.join("\n", texts(dialog().getWindow().getDecorView())).contains("Confirm your email address"));
        // In this dialog the negative button is the one that resends the mail.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The count is polled because the resend runs in the background; exactly 1 means one mail
        // for one click.
        waitFor("the resent mail", () -> backend().state("b7@example.com").get("confirmationMails").getAsInt() == 1);
    }

    /** B8: the drawer's Sync Google Calendar links the account's Google calendar, which then shows in the drawer. */
    @Test
    public void connectingGoogleCalendarShowsItsCalendarInTheDrawer() {
        MainActivity main = signedInMain("b8@example.com");
        clickRow(main, "Sync Google Calendar");
        // The main activity is passed here because the drawer row started the picker from it.
        googleAnswers(main, "b8@example.com", "Bo Eight");

        // A calendar resource of type google in the local database shows the linked calendar was
        // fetched.
        waitFor("the Google calendar", () -> DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#calendar")
                .equalTo("type", "google").findFirst() != null);
        // On the backend, the first entry of the account's services must be of type google.
        assertEquals("google", backend().state("b8@example.com").getAsJsonArray("services").get(0).getAsJsonObject().get("type").getAsString());
        openDrawer(main);
        // The drawer's list can be longer than the screen, so scrollTo scrolls it until the
        // calendar's label shows.
        waitFor("the calendar row", () -> scrollTo(main, "Google: b8@example.com") != null);
    }

    // ---------------------------------------------------------------- helpers

    static MainActivity signedInMain(String email) {
        // TestHost.signIn creates the account, logs in through the app's own login and waits for
        // the first data load, so MainActivity starts as it would for a returning user.
        TestHost.signIn(email);
        MainActivity main = TestHost.launch();
        openDrawer(main);
        // Waiting for the address in the opened drawer makes every caller start from a main screen
        // that shows the signed-in user.
        waitFor("the main screen", () -> find(main.getWindow().getDecorView(), email) != null);
        return main;
    }

    /** The host's part of Google sign-in: the account picker's answer, then the sign-in screen's account. */
    static void googleAnswers(Activity activity, String email, String name) {
        ShadowActivity shadow = shadowOf(activity);
        // The first activity started for a result is the account picker, and its answer carries
        // only the chosen account name.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertNotNull("no account picker", picker);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // The app asks for Google's sign-in screen only after it has handled the picker's answer,
        // so the test peeks until that request is queued and then takes it.
        waitFor("the sign-in screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        GoogleSignInAccount account;
        try {
            // The account is built from JSON with the given email and name, an auth code made from
            // the email, and an expiry one hour ahead in seconds, that is, milliseconds divided by
            // 1000 plus 3600.
            account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"" + email + "\",\"displayName\":\"" + name
                    + "\",\"serverAuthCode\":\"code-" + email + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                    + "\",\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[\"email\",\"profile\"]}");
        } catch (org.json.JSONException e) {
            // Bad JSON here is a fault in the test, so it is raised as an assertion failure.
            throw new AssertionError(e);
        }
        // The sign-in screen's request is answered with the account under the extra key
        // googleSignInAccount.
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }

    /** Opens the drawer as the user does, with the toolbar's menu button. */
    static void openDrawer(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Every ImageButton among the toolbar's direct children is clicked; the menu button is
        // expected to be one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides over several frames: each try moves the looper clock 100 ms and frame
        // calls computeScroll down the tree, until the drawer reports open at its start edge.
        settle("the drawer to open", () -> {
            frame(main.drawer);
            return main.drawer.isDrawerOpen(androidx.core.view.GravityCompat.START);
        });
    }

    /** The view showing the text, scrolling the lists (drawer, settings) down as a user would; null when none. */
    static View scrollTo(Activity activity, String text) {
        // What is already on screen is checked first; the lists are scrolled only when nothing was
        // found.
        View found = find(activity.getWindow().getDecorView(), text);
        for (RecyclerView list : lists(activity.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            // A list is skipped once the text is found, when it has no adapter, or when it has
            // more than 40 items.
            if (found != null || list.getAdapter() == null || list.getAdapter().getItemCount() > 40) {
                continue; // not the planner's endless days
            }
            // From the top, at most 30 steps of 100 px cover up to 3000 px; the loop ends early
            // once the list cannot scroll further down.
            list.scrollToPosition(0);
            for (int i = 0; found == null && i < 30 && list.canScrollVertically(1); i++) {
                list.scrollBy(0, 100);
                found = find(list, text);
            }
        }
        return found;
    }

    /**
     * Adds every RecyclerView under the view to out, depth first, and returns out. A
     * RecyclerView's own children are not searched, and groups that are GONE are skipped.
     */
    static java.util.List<RecyclerView> lists(View view, java.util.List<RecyclerView> out) {
        if (view instanceof RecyclerView) {
            out.add((RecyclerView) view);
        } else if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Clicks the list row (drawer or settings) that shows the label. */
    static void clickRow(Activity activity, String label) {
        // scrollTo is called again after the wait because the supplier cannot hand back the view
        // it found.
        waitFor("a row " + label, () -> scrollTo(activity, label) != null);
        View row = scrollTo(activity, label);
        // The found view is a text inside a row; climbing until the parent is a RecyclerView
        // reaches the row itself, so the label must lie inside a RecyclerView.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /**
     * Clicks a button of the last shown dialog, chosen by a DialogInterface constant such as
     * BUTTON_POSITIVE, then idles the main looper so the click's work runs before the test checks.
     */
    static void clickDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
