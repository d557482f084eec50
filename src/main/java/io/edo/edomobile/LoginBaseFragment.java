/*
 * Shared sign-in form behaviour for login fragments. It binds the email, password, login and
 * Google views by the ids a subclass provides, and pre-fills the email with a suggested address
 * when one exists. Input is validated before it is handed to onLoginClick. Google sign-in and
 * completion are routed to the hosting LoginBaseActivity.
 */
package io.edo.edomobile;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.sydalio.android.Sydalio;

import io.edo.api.edo.EAuthManager;
import io.edo.db.support.CurrentUser;
import io.edo.utils.Strings;

public abstract class LoginBaseFragment extends BaseFragment {

    public Button
            btLogin,
            signInButtonGoogle;
    public EditText
            etEmail,
            etPassword;

    public abstract int getEmailEditTextRes();
    public abstract int getPasswordEdiTextRes();
    public abstract int getLoginButtonRes();
    public abstract int getGoogleSignInRes();
    public abstract void onLoginClick(String email, String password);

    @Nullable
    @Override
    public View onCreateView(View view, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        etEmail = (EditText) view.findViewById(getEmailEditTextRes());
        if(etEmail != null) {
            // if email address is suggested by counter part, show in edit text
            String suggestedEmail = CurrentUser.getSuggestedEmail();
            // The email is pre-filled only when the suggestion is non-empty, so a user's own text
            // is never replaced by an empty value.
            if(Strings.isNotEmpty(suggestedEmail)) {
                Sydalio.setText(etEmail, suggestedEmail);
            }
        }
        etPassword = (EditText) view.findViewById(getPasswordEdiTextRes());

        btLogin = (Button) view.findViewById(getLoginButtonRes());

        signInButtonGoogle = (Button) view.findViewById(getGoogleSignInRes());

        // login email and password
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are read at click time, so validation sees what the user typed last.
                String email = etEmail.getText().toString();
                String password = etPassword.getText().toString();

                // Email is checked before password. Each failure shows a snackbar anchored to the
                // login button and returns, so onLoginClick only ever receives input that passed
                // both checks.
                if(!Strings.isValidEmailAddress(email)) {
                    c.showSnackbar(btLogin, R.string.wrongEmailAddress, 0);
                    return;
                }
                if(!EAuthManager.isValidPassword(password)) {
                    c.showSnackbar(btLogin, R.string.wrongPassword, 0);
                    return;
                }

                // everything good, submit
                onLoginClick(email, password);
            }
        });

        // google ui
        setupGoogleUI();

        return view;
    }

    public void syncData() {
        // A null scope matches the plain, non-calendar login, the same value LoginBaseActivity
        // gives to setupGoogleUI.
        getLoginBaseActivity().onLoginComplete(null);
    }

    private void setupGoogleUI() {
        signInButtonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getLoginBaseActivity().googleSignIn();
            }
        });
    }

    LoginBaseActivity getLoginBaseActivity() {
        // The cast throws ClassCastException if this fragment is attached anywhere other than a
        // LoginBaseActivity.
        return (LoginBaseActivity)c;
    }

}
