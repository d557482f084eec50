/*
 * Registers a new account with a full name, email and password. Subclasses supply the view ids of
 * the full-name field and of the continue row and button, and onCreateView binds them after the
 * parent has built the view. A login click closes the keyboard, offers a retry when offline, and
 * then calls the sign-up endpoint inside an async database transaction. With USE_2ND_VERIFICATION
 * set, a 200 result goes straight to processResult. Otherwise a 200 reveals the continue button,
 * whose click calls EAuthManager.completeSignUp and passes that status to processResult.
 */
package io.edo.edomobile;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import io.edo.api.edo.EAuthManager;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.EUIUtils;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Strings;
import io.realm.Realm;

public abstract class SignUpBaseFragment extends LoginBaseFragment {

    EditText etFullname;
    LinearLayout llContinue;
    Button btContinue;

    /**
     * Chooses between signUp2ndVerification and the getSignUpState flow with its continue button.
     * It is read a second time when the 200 result is handled.
     */
    public static boolean USE_2ND_VERIFICATION = true;

    /**
     * The three abstract getters must return ids present in the view returned by the parent
     * onCreateView, because findViewById on that root gives null for an absent id.
     */
    public abstract int getFullNameEditTextRes();

    public abstract int getContinueLinearLayoutRes();

    public abstract int getContinueButtonRes();

    @Nullable
    @Override
    public View onCreateView(View mainView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(mainView, container, savedInstanceState);
        etFullname = (EditText) rootView.findViewById(getFullNameEditTextRes());
        llContinue = (LinearLayout) rootView.findViewById(getContinueLinearLayoutRes());
        btContinue = (Button) rootView.findViewById(getContinueButtonRes());
        return rootView;
    }

    /**
     * Any sign-in click on this screen starts registration, and the username is used as the email.
     */
    @Override
    public void onLoginClick(String username, String password) {
        startRegistration(username, password);
    }

    private void startRegistration(final String email, final String password) {
        KeyboardUtils.closeKeyboard(c);
        // When offline, the dialog's retry runnable reruns startRegistration with the same email
        // and password, and this call returns.
        if (EUIUtils.isInternetOffDialog(c, new Runnable() {
            @Override
            public void run() {
                startRegistration(email, password);
            }
        }, null)) {
            return;
        }
        DBManager.async(new DBManager.Transaction() {
            public void execute(final Realm db) {
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        c.loading.show(R.string.loading, R.string.authenticationInProgress);
                    }
                });
                String fullName = etFullname.getText().toString();
                if (Strings.isEmpty(fullName)) {
                    // A blank full name falls back to the part of the email before the first '@',
                    // so an email starting "abc@" gives "abc". An email without '@' is used whole.
                    fullName = email.split("@")[0];
                }

                final int resultCode;
                if (USE_2ND_VERIFICATION) {
                    resultCode = EAuthManager.signUp2ndVerification(c, db, fullName, email, password);
                } else {
                    resultCode = EAuthManager.getSignUpState(c, fullName, email, password);
                }

                // Status 200 continues the flow, 400 means the email is already in use, and any
                // other status reports unreachable servers.
                if (resultCode == 200) {
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            c.loading.dismiss();
                            if (USE_2ND_VERIFICATION) {
                                processResult(resultCode);
                            } else {
                                c.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        llContinue.setVisibility(View.VISIBLE);
                                        // Each 200 in this mode sets a new listener, replacing the
                                        // previous one on the button.
                                        btContinue.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                c.loading.show(R.string.loading, R.string.authenticationInProgress);
                                                DBManager.async(new DBManager.Transaction() {
                                                    @Override
                                                    public void execute(Realm db) {
                                                        // completeSignUp runs on the database thread. Its
                                                        // status is handed to processResult, which posts to
                                                        // the UI thread itself.
                                                        int completeSignIn = EAuthManager.completeSignUp(db);
                                                        c.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                c.loading.dismiss();
                                                            }
                                                        });
                                                        processResult(completeSignIn);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                } else if (resultCode == 400) {
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            c.loading.dismiss();
                            c.showSnackbar(btLogin, R.string.alreadyInUse, 0);
                        }
                    });
                } else {
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            c.loading.dismiss();
                            c.showSnackbar(btLogin, R.string.serversNotReachable, 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a sign-up status to UI feedback on the UI thread, so it can be called from any thread.
     * 200 starts syncData and reports success, 404 asks the user to continue registration, 503
     * reports a registration error, and any other code reports unreachable servers.
     */
    public void processResult(final int resultCode) {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultCode == 200) {
                    syncData();
                    c.showSnackbar(btLogin, R.string.authenticationComplete, 0);
                } else if (resultCode == 404) {
                    c.showSnackbar(btLogin, R.string.continueRegistrationText, 0);
                } else if (resultCode == 503) {
                    c.showSnackbar(btLogin, R.string.registrationError, 0);
                } else {
                    c.showSnackbar(btLogin, R.string.serversNotReachable, 0);
                }
            }
        });
    }
}
