/*
 * Drives the app's first run under Robolectric and checks the launcher hand-off, sign-up, a
 * refused sign-in and the login pages after the screen is recreated. Each test either builds
 * LoginActivity from the intent the app itself started, taken through waitForStart, or builds it
 * directly and moves its ViewPager to a page. The helpers page, type and openLoginPage reach the
 * widgets of the page the pager currently shows through its fragment. Sign-up and sign-in run
 * against the backend replacement from TestHost. Results are checked on screen, in CurrentUser and
 * in the local database.
 */
package io.edo.agenda;

import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.waitFor;
import static io.edo.agenda.TestHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.edo.agenda.app.login.LoginActivity;
import io.edo.agenda.app.login.tour.TourActivity;
import io.edo.db.EContainer;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;

/** The app's start as a new user: launcher, sign-in screen, sign-up, and a refused sign-in. */
public class AppStartTest extends AppTestCase {

    @Test
    public void aNewUserIsSentFromTheLauncherToTheSignInScreen() {
        // Launching has to end with the app starting LoginActivity by itself. That started intent
        // is replayed to build the activity, so the activity sees the same extras the app gave it.
        TestHost.launch();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, waitForStart(LoginActivity.class)).setup().get();
        // A new user lands on pager page 0, and the create-account button must be visible there.
        // The screen's text is the failure message, so a failure shows what was on screen instead.
        assertEquals(0, login.mViewPager.getCurrentItem());
        assertTrue(screenText(login), login.findViewById(R.id.bt_createAccount).isShown());
    }

    @Test
    public void signingUpStoresTheAccountAndOpensTheTour() {
        // Page 2 is the sign-up form with the full-name field, and page 1 is the sign-in form, as
        // the next test uses it.
        LoginActivity login = openLoginPage(2);
        type(login, R.id.et_fullname, "Ada Lovelace");
        type(login, R.id.et_email, "ada@example.com");
        type(login, R.id.et_password, "analytical");
        page(login).findViewById(R.id.bt_login).performClick();

        // Sign-up has to start the tour flagged as an initialization. The local container of kind
        // edo#home shows that the new account's data was stored.
        Intent tour = waitForStart(TourActivity.class);
        assertTrue(tour.getBooleanExtra(TourActivity.EXTRA_IS_INITIALIZATION, false));
        assertTrue(CurrentUser.isAuthenticated());
        assertEquals("ada@example.com", CurrentUser.getEmailAddress());
        assertNotNull(DBManager.getDBInstance().where(EContainer.class).equalTo("kind", "edo#home").findFirst());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheAppsMessage() {
        // The account exists on the backend first, so the only thing wrong in this sign-in is the
        // password.
        TestHost.backend().createAccount("bob@example.com", "Bob", "rightpassword");
        LoginActivity login = openLoginPage(1);
        type(login, R.id.et_email, "bob@example.com");
        type(login, R.id.et_password, "wrongpassword");
        page(login).findViewById(R.id.bt_login).performClick();

        // The refusal arrives asynchronously, so the screen text is polled until the app's message
        // appears. Only then is the user checked to be still signed out.
        waitFor("the refusal", () -> screenText(login).contains("Wrong email address or password"));
        assertTrue(!CurrentUser.isAuthenticated());
    }

    @Test
    public void theLoginPagesStillLeadToEachOtherAfterTheSystemRecreatesTheScreen() {
        // The pager is moved to page 1 before recreate, so the recreated activity restores a page
        // other than the first. The buttons on the restored pages must still move the pager.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().mViewPager.setCurrentItem(1, false);
        LoginActivity login = controller.recreate().get();
        // The page is set again after recreation, so the clicks below start from the sign-in page
        // whatever page the restore left.
        login.mViewPager.setCurrentItem(1, false);
        waitFor("the sign-in page", () -> page(login) != null);

        page(login).findViewById(R.id.bt_createAccount).performClick();
        assertEquals(2, login.mViewPager.getCurrentItem());
        page(login).findViewById(R.id.bt_signIn).performClick();
        assertEquals(1, login.mViewPager.getCurrentItem());
        // Page 0 has its own create-account button, and it must lead to page 2 just as the one on
        // the sign-in page does.
        login.mViewPager.setCurrentItem(0, false);
        page(login).findViewById(R.id.bt_createAccount).performClick();
        assertEquals(2, login.mViewPager.getCurrentItem());
    }

    /**
     * Returns a set-up LoginActivity that shows the given page. It returns only once that page's
     * fragment has a view, because page() gives null before that and the callers type into the
     * page at once.
     */
    static LoginActivity openLoginPage(int page) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.mViewPager.setCurrentItem(page, false);
        waitFor("the login page", () -> page(login) != null);
        return login;
    }

    /** The view of the page the login pager shows. */
    static View page(LoginActivity login) {
        // The fragment is looked up by the tag under which the pager registers the page at its
        // current position, made from the pager's id and the position. It is null while that
        // fragment or its view does not exist yet.
        androidx.fragment.app.Fragment fragment = login.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + login.mViewPager.getCurrentItem());
        return fragment == null ? null : fragment.getView();
    }

    /**
     * The id must name an EditText on the page now shown. If no page has a view yet, page()
     * returns null and this call fails with a NullPointerException.
     */
    static void type(LoginActivity login, int id, String text) {
        ((EditText) page(login).findViewById(id)).setText(text);
    }
}
