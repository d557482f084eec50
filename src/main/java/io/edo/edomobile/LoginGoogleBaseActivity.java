/*
 * Runs Google sign-in in two steps. First, an account picker result (REQ_ACCPICK) gives an account
 * name. A new GoogleApiClient is then built for that account and the stored scope, and the Google
 * sign-in intent is launched (RC_SIGN_IN). A successful result is completed against the server
 * inside a DBManager transaction: as a calendar authorization when the scope is calendar.read or
 * calendar.write, and as a plain login otherwise. The returned status picks one of three outcomes:
 * the completion callback, a trial-expired dialog, or an error snackbar. setupGoogleUI must run
 * before googleSignIn, because loginInputScope is read again when the result arrives.
 */
package io.edo.edomobile;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.sydalio.android.Sydalio;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import io.edo.api.edo.EAuthManager;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Toasts;
import io.edo.ui.utils.eLog;
import io.edo.utils.Strings;
import io.realm.Realm;

/**
 * Base activity handling Google account selection and sign-in.
 */
public abstract class LoginGoogleBaseActivity extends BaseActivity
        implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * The two request codes must differ, because onActivityResult uses them to tell the picker
     * result from the sign-in result.
     */
    public static final int RC_SIGN_IN = 1;
    public static final int REQ_ACCPICK = 0;

    /**
     * Null means a plain login. The calendar strings switch handleSignInResult to calendar
     * authorization and are passed on to onGoogleLoginComplete.
     */
    public String loginInputScope = null;
    /**
     * At most one client is live at a time. onAccountChoosen closes the previous one before
     * building its replacement.
     */
    GoogleApiClient mGoogleApiClient;

    public abstract void onGoogleLoginComplete(String scope);

    public void setupGoogleUI(String scope) {

        this.loginInputScope = scope;

        // Closing here means the next account choice builds a fresh client with the new scope.
        closeGoogleClient();
    }

    public void closeGoogleClient() {
        if(mGoogleApiClient != null) {
            // enableAutoManage ties the client to this activity, and an activity can auto-manage
            // only one client per id. Stopping auto-management first lets onAccountChoosen
            // register a new client without an IllegalStateException.
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        closeGoogleClient();
    }

    public void googleSignIn() {
        try {
            // Only "com.google" accounts are offered, and the picker is always shown. Its result
            // comes back under REQ_ACCPICK.
            Intent accountPicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
            startActivityForResult(accountPicker, REQ_ACCPICK);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to build or start the picker, such as missing Play Services, ends in a
            // long toast instead of a crash.
            Toasts.show("Google Play Services not exists or is not up to date.", Toasts.Duration.LONG);
        }
    }

    public void onAccountChoosen(String choosenAccount) {
        closeGoogleClient();
        // This activity is the failure listener, so connection errors reach onConnectionFailed.
        mGoogleApiClient = EAuthManager.getGoogleApiClient(c, choosenAccount, loginInputScope)
                .enableAutoManage(c, this)
                .build();
        try {
            // Clearing the default account makes Google ask for the account again rather than
            // reuse a cached one. The call can throw when the client is not yet connected, and the
            // empty catch lets the sign-in intent start anyway.
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        } catch (Exception e) {
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void syncGoogleCalendar(boolean sync) {

        final String scope;
        final boolean write = sync;
        // true asks for calendar.write and false for calendar.read. The scope is stored before the
        // connectivity check, so a retry sees the same scope.
        if(write) {
            scope = "calendar.write";
        } else {
            scope = "calendar.read";
        }
        setupGoogleUI(scope);

        // if internet off, try again
        if(EUIUtils.isInternetOffDialog(this, new Runnable() {
            public void run() { syncGoogleCalendar(write); }
        }, null)) return;

        // otherwise proceed
        googleSignIn();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with no data, such as a cancelled picker or sign-in, is dropped without any
        // message.
        if(data == null) { return; }

        if (requestCode == REQ_ACCPICK) {
            // Receiving a result from the AccountPicker
            String choosenAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // An empty account name is ignored, so no client is built.
            if(Strings.isNotEmpty(choosenAccount)) {
                onAccountChoosen(choosenAccount);
            }
        } else if (requestCode == RC_SIGN_IN) {
            // note that result might be null
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(final GoogleSignInResult result) {

        // getSignInResultFromIntent can return null; in that case nothing is shown.
        if(result == null) return;

        eLog.d("EDO", "handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {

            // current login data
            final GoogleSignInAccount acct = result.getSignInAccount();

            // Every UI step in this transaction goes through runOnUiThread, so it runs on the main
            // thread whichever thread executes the callback.
            DBManager.async(new DBManager.Transaction() {
                @Override public void execute(Realm realm) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // show login progress
                            loading.show(R.string.loading, R.string.authenticationInProgress);
                        }
                    });

                    // signin/login with token
                    int status;

                    // google authentication scoped on calendar
                    boolean calendar = false;
                    // Only these two exact strings choose the calendar path. Any other scope,
                    // including null, goes through the plain OAuth login that takes the realm.
                    if("calendar.read".equals(loginInputScope)) { calendar = true; }
                    if("calendar.write".equals(loginInputScope)) { calendar = true; }

                    if(calendar) {
                        status = EAuthManager.completeGoogleCalendarOAuth2WithToken(c, acct, loginInputScope);
                    } else {
                        status = EAuthManager.completeGoogleOAuth2WithToken(c, realm, acct);
                    }

                    // 200 dismisses the progress, reports the scope and confirms. 402 shows the
                    // trial-expired dialog with the current user's email. Every other status is
                    // shown as servers not reachable.
                    if(status == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                                onGoogleLoginComplete(loginInputScope);
                                showSnackbar(R.string.authenticationComplete, 0);
                            }
                        });
                    } else if(status == 402) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EdoDialog ed = new EdoDialog(c, true);
                                ed.setTitle(R.string.trialExpired);
                                ed.setMessage(Strings.get(R.string.syncGoogleCalendarEmailError, CurrentUser.getEmailAddress()));
                                ed.show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                                showSnackbar(R.string.serversNotReachable, 0);
                            }
                        });
                    }
                }
            });
        } else {
            // An unsuccessful Google result gets the same message as an unreachable server.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading.dismiss();
                    showSnackbar(R.string.serversNotReachable, 0);
                }
            });
        }
    }

    /**
     * Posted to the UI thread so the progress and snackbar are updated on the main thread.
     */
    @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.dismiss();
                showSnackbar(R.string.serversNotReachable, 0);
            }
        });
    }

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
