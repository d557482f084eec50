/*
 * Sign-in page: the base class builds the view from the layout and the ids this class returns.
 * This class then adds a create-account button that switches the pager and a forgot-password
 * button that shows a dialog.
 */
package io.edo.agenda.app.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import butterknife.BindView;

import io.edo.agenda.R;
import io.edo.edomobile.SignInBaseFragment;
import io.edo.ui.dialogs.EdoDialog;

public class SignInFragment extends SignInBaseFragment {

    @BindView(R.id.bt_createAccount)
    Button signUp;
    @BindView(R.id.bt_forgotPassword)
    Button forgotPassword;

    View.OnClickListener mSignUpClickListener;

    public static SignInFragment create(View.OnClickListener signUpClickListener) {
        SignInFragment fragment = new SignInFragment();
        fragment.mSignUpClickListener = signUpClickListener;
        return fragment;
    }

    @Override
    public View onCreateView(View rootView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class runs first, and its returned view, not rootView, is what this method
        // hands back.
        View view = super.onCreateView(rootView, container, savedInstanceState);
        // A fragment the system recreated has no listener; it is the login screen's.
        if (mSignUpClickListener == null) mSignUpClickListener = ((LoginActivity) c).mSignUpClickListener;
        signUp.setOnClickListener(mSignUpClickListener);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog only shows a title and message; nothing is sent from this click.
                EdoDialog alert = new EdoDialog(getContext(), true);
                alert.setTitle(R.string.forgotYourPassword);
                alert.setMessage(R.string.forgotYourPasswordMessage);
                alert.show();
            }
        });
        return view;
    }

    /**
     * Like the overrides below, this hands the base class an id inside login_signin_fragment,
     * covering the email and password fields, the Google button and the login button.
     */
    @Override
    public int getEmailEditTextRes() {
        return R.id.et_email;
    }

    @Override
    public int getGoogleSignInRes() {
        return R.id.signInButton_google;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.login_signin_fragment;
    }

    @Override
    public int getLoginButtonRes() {
        return R.id.bt_login;
    }

    @Override
    public int getPasswordEdiTextRes() {
        return R.id.et_password;
    }
}
