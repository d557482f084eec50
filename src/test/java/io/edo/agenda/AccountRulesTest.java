/*
 * Checks the rules and error paths under the account jobs: the sign-in form's checks, server
 * refusals and outages, a failed Google sign-in, messages that follow each other, and the email
 * reminder. Each test works through the login pages or MainActivity as a user would, with the
 * helpers of AppStartTest and TestHost. It then checks both the screen text and the backend
 * replacement's state for the account, which shows that a refusal stopped before any session or
 * account was made.
 */
package io.edo.agenda;

import static io.edo.agenda.AppStartTest.openLoginPage;
import static io.edo.agenda.AppStartTest.page;
import static io.edo.agenda.AppStartTest.type;
import static io.edo.agenda.TestHost.backend;
import static io.edo.agenda.TestHost.screenText;
import static io.edo.agenda.TestHost.settle;
import static io.edo.agenda.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.edo.agenda.app.login.LoginActivity;
import io.edo.db.support.CurrentUser;

/** The rules and error paths the account jobs rest on. */
public class AccountRulesTest extends AppTestCase {

    /** The sign-in form refuses a malformed address and a password under 8 characters before asking the server. */
    @Test
    public void theSignInFormChecksAddressAndPasswordLength() {
        backend().createAccount("rule@example.com", "Rule", "password1");
        LoginActivity login = openLoginPage(1);
        // The address has no dot in its domain part and the password is valid, so only the address
        // check can refuse it.
        type(login, R.id.et_email, "rule@example");
        type(login, R.id.et_password, "password1");
        page(login).findViewById(R.id.bt_login).performClick();
        waitFor("the address refusal", () -> screenText(login).contains("Wrong email address"));

        type(login, R.id.et_email, "rule@example.com");
        // Seven characters, one under the minimum, with a valid address, so only the length check
        // can refuse it.
        type(login, R.id.et_password, "passwor");
        page(login).findViewById(R.id.bt_login).performClick();
        waitFor("the password refusal", () -> screenText(login).contains("Wrong password"));
        // Zero sessions shows that neither refusal reached the server.
        assertEquals(0, backend().state("rule@example.com").get("sessions").getAsInt());
        assertFalse(CurrentUser.isAuthenticated());
    }

    /** A message shown while another is still up waits its turn, even when memory is collected meanwhile. */
    @Test
    public void aMessageShownRightAfterAnotherIsNotLost() {
        LoginActivity login = openLoginPage(1);
        type(login, R.id.et_email, "rule@example");
        // The two bad submissions are sent back to back without waiting, so the second message
        // comes while the first is still shown.
        page(login).findViewById(R.id.bt_login).performClick();
        type(login, R.id.et_email, "rule@example.com");
        type(login, R.id.et_password, "passwor");
        page(login).findViewById(R.id.bt_login).performClick();
        // Calls System.gc until an object held only through a weak reference is cleared, which
        // proves at least one collection ran before the check.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; ) {
            System.gc();
        }
        // settle also moves the looper clock forward, so the first message can run its time and
        // the second one can appear.
        settle("the second message", () -> screenText(login).contains("Wrong password"));
    }

    /** Signing up with an address that has an account is refused with the app's message. */
    @Test
    public void signingUpWithAnAddressInUseIsRefused() {
        backend().createAccount("taken@example.com", "Taken", "password1");
        // Page 2 is the sign-up form, the only one with a full-name field.
        LoginActivity login = openLoginPage(2);
        type(login, R.id.et_fullname, "Someone Else");
        type(login, R.id.et_email, "taken@example.com");
        type(login, R.id.et_password, "password2");
        page(login).findViewById(R.id.bt_login).performClick();

        waitFor("the refusal", () -> screenText(login).contains("This email address is already in use"));
        assertFalse(CurrentUser.isAuthenticated());
    }

    /** With the server down, sign-up says the servers are unreachable; sign-in (503) reads as wrong credentials. */
    @Test
    public void aDownServerIsReportedAndNobodyIsSignedIn() {
        backend().createAccount("down@example.com", "Down", "password1");
        // The server is down only inside the try block; the finally block brings it back, so a
        // failed wait cannot leave it down for later tests.
        backend().setDown(true);
        try {
            LoginActivity signUp = openLoginPage(2);
            type(signUp, R.id.et_email, "new.down@example.com");
            type(signUp, R.id.et_password, "password1");
            page(signUp).findViewById(R.id.bt_login).performClick();
            waitFor("the sign-up error", () -> screenText(signUp).contains("Servers not reachable"));

            LoginActivity signIn = openLoginPage(1);
            type(signIn, R.id.et_email, "down@example.com");
            type(signIn, R.id.et_password, "password1");
            page(signIn).findViewById(R.id.bt_login).performClick();
            // Sign-in reports a down server with the wrong-credentials message, so the test looks
            // for that exact text.
            waitFor("the sign-in error", () -> screenText(signIn).contains("Wrong email address or password"));
        } finally {
            backend().setDown(false);
        }
        assertFalse(CurrentUser.isAuthenticated());
        // A null state means the failed sign-up never created the account on the backend.
        assertNull(backend().state("new.down@example.com"));
    }

    /** A Google sign-in that Google's screen reports as failed signs nobody in and says so. */
    @Test
    public void aFailedGoogleSignInSignsNobodyIn() {
        LoginActivity login = openLoginPage(0);
        page(login).findViewById(R.id.signInButton_google).performClick();
        ShadowActivity shadow = shadowOf(login);
        // The account picker is answered normally, so the failure comes only from the next screen.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "nobody@example.com"));
        waitFor("the sign-in screen", () -> shadow.peekNextStartedActivityForResult() != null);
        // The sign-in screen answers cancelled and carries no account, only a cancelled Status
        // under googleSignInStatus.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));

        // The app reports this failure with the servers-unreachable message too.
        waitFor("the error", () -> screenText(login).contains("Servers not reachable"));
        assertFalse(CurrentUser.isAuthenticated());
        assertNull(backend().state("nobody@example.com"));
    }

    /** An address verified since the sign-in: the main screen refreshes the user and shows no reminder. */
    @Test
    public void aUserVerifiedSinceSignInIsNotReminded() {
        TestHost.signIn("verified@example.com");
        // The address is verified on the backend after the login stored the user, so the app's
        // cached user still reads as unverified until it is refreshed.
        backend().verifyEmail("verified@example.com");
        TestHost.launch();
        // A change in the cached flag shows that MainActivity fetched the user again.
        waitFor("the user refresh", () -> CurrentUser.isEmailVerified());
        // One more idle lets a reminder posted after the refresh be shown before the dialogs are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Every dialog shown so far is checked, not just the last one, since any of them could be
        // the reminder.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(String.join("\n", TestHost.texts(shown.getWindow().getDecorView())).contains("Confirm your email address"));
        }
        // No confirmation mail was sent either, which rules out a reminder that sent a mail and
        // then went away.
        assertEquals(0, backend().state("verified@example.com").get("confirmationMails").getAsInt());
    }
}
