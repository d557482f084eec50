/*
 * First pager page: it connects the create-account and sign-in buttons to the pager-switching
 * listeners given to create, and connects the Google button to the host's googleSignIn.
 */
package io.edo.agenda.app.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import butterknife.BindView;

import io.edo.agenda.R;
import io.edo.edomobile.BaseFragment;
import io.edo.edomobile.LoginBaseActivity;

public class LoginIntroFragment extends BaseFragment {

    @BindView(R.id.bt_createAccount)
    Button signUp;
    @BindView(R.id.bt_signIn)
    Button signIn;
    @BindView(R.id.signInButton_google)
    Button signInButtonGoogle;

    View.OnClickListener mSignUpClickListener;
    View.OnClickListener mSignInClickListener;

    /**
     * The listeners live in plain fields rather than fragment arguments, so they are null when the
     * system recreates the fragment; onCreateView refills them.
     */
    public static LoginIntroFragment create(View.OnClickListener signUpClickListener, View.OnClickListener signInClickListener) {
        LoginIntroFragment fragment = new LoginIntroFragment();
        fragment.mSignUpClickListener = signUpClickListener;
        fragment.mSignInClickListener = signInClickListener;
        return fragment;
    }

    @Override
    public View onCreateView(View rootView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fragment the system recreated has no listeners; they are the login screen's.
        if (mSignUpClickListener == null) {
            // This cast throws ClassCastException unless c is a LoginActivity.
            mSignUpClickListener = ((LoginActivity) c).mSignUpClickListener;
            mSignInClickListener = ((LoginActivity) c).mSignInClickListener;
        }
        signUp.setOnClickListener(mSignUpClickListener);
        signIn.setOnClickListener(mSignInClickListener);
        setupGoogleUI();
        return rootView;
    }

    private void setupGoogleUI(){
        // Here c is cast to LoginBaseActivity on each click, a looser requirement than the
        // LoginActivity cast used for the other two buttons.
        signInButtonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginBaseActivity)c).googleSignIn();
            }
        });
    }

    @Override
    public int getLayoutRes() {
        return R.layout.login_intro_fragment;
    }
}
