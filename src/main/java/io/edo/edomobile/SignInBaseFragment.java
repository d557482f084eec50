/*
 * Signs in with an email and password. On a login click it closes the keyboard and offers a retry
 * dialog when offline; otherwise it runs EAuthManager.login inside an async database transaction
 * and maps the returned status code to the loading indicator and snackbar messages.
 */
package io.edo.edomobile;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import io.edo.api.edo.EAuthManager;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.EUIUtils;
import io.edo.utils.KeyboardUtils;
import io.realm.Realm;

public abstract class SignInBaseFragment extends LoginBaseFragment {

    @Nullable
    @Override
    public View onCreateView(View mainView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(mainView, container, savedInstanceState);
    }

    @Override
    public void onLoginClick(final String username, final String password) {
        KeyboardUtils.closeKeyboard(c);
        // When offline, the dialog's retry runnable calls onLoginClick again with the same
        // credentials, and this call stops here.
        if (EUIUtils.isInternetOffDialog(c, new Runnable() {
            @Override
            public void run() {
                onLoginClick(username, password);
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
                // This runs on the transaction's thread, which is why the loading indicator is
                // shown through runOnUiThread first.
                final int resultCode = EAuthManager.login(c, db, username, password);
                if (resultCode == 200) {
                    c.loading.dismiss();
                    syncData();
                    c.showSnackbar(signInButtonGoogle, R.string.authenticationComplete, 0);
                } else {
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            c.loading.dismiss();
                            // Statuses 401, 404 and 503 are all reported as wrong credentials. Any
                            // other non-200 code, such as 500, is reported as unreachable servers.
                            if (resultCode == 401 || resultCode == 404 || resultCode == 503) {
                                c.showSnackbar(signInButtonGoogle, R.string.wrongEmailAddressOrPassword, 0);
                            } else {
                                c.showSnackbar(signInButtonGoogle, R.string.serversNotReachable, 0);
                            }
                        }
                    });
                }
            }
        });
    }
}
