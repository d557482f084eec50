/*
 * Sign-up page: the base class builds the view from the layout and the ids this class returns.
 * This class adds a sign-in button that moves the pager, plus terms and privacy labels that each
 * open a fixed web page.
 */
package io.edo.agenda.app.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import io.edo.agenda.R;
import io.edo.edomobile.SignUpBaseFragment;
import io.edo.utils.ExternalApps;

public class SignUpFragment extends SignUpBaseFragment {

    @BindView(R.id.tv_terms)
    TextView tvTerms;
    @BindView(R.id.tv_privacy)
    TextView tvPrivacy;
    @BindView(R.id.bt_signIn)
    Button signIn;

    View.OnClickListener mSignInClickListener;

    /**
     * Only the sign-in listener is kept; as on the other pages it sits in a field and is refilled
     * from the host after recreation.
     */
    public static SignUpFragment create(View.OnClickListener signInClickListener) {
        SignUpFragment fragment = new SignUpFragment();
        fragment.mSignInClickListener = signInClickListener;
        return fragment;
    }

    @Override
    public View onCreateView(View rootView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class runs first, and this method returns the base's view rather than rootView.
        View view = super.onCreateView(rootView, container, savedInstanceState);
        // A fragment the system recreated has no listener; it is the login screen's.
        if (mSignInClickListener == null) mSignInClickListener = ((LoginActivity) c).mSignInClickListener;
        signIn.setOnClickListener(mSignInClickListener);
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view supplies the context passed to ExternalApps.openURL.
                ExternalApps.openURL(v.getContext(), "https://app.example/legal/terms");
            }
        });
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalApps.openURL(v.getContext(), "https://app.example/legal/privacy");
            }
        });
        return view;
    }

    /**
     * These ids must exist in login_signup_fragment; beyond email and password they include a
     * full-name field and a continue container and button that the sign-in page does not return.
     */
    @Override
    public int getEmailEditTextRes() {
        return R.id.et_email;
    }

    @Override
    public int getPasswordEdiTextRes() {
        return R.id.et_password;
    }

    @Override
    public int getFullNameEditTextRes() {
        return R.id.et_fullname;
    }

    @Override
    public int getContinueLinearLayoutRes() {
        return R.id.ll_continue;
    }

    @Override
    public int getContinueButtonRes() {
        return R.id.bt_continue;
    }

    @Override
    public int getGoogleSignInRes() {
        return R.id.signInButton_google;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.login_signup_fragment;
    }

    @Override
    public int getLoginButtonRes() {
        // Returns the same login button id that the sign-in page returns.
        return R.id.bt_login;
    }
}
