/*
 * Runs the login flow as a pager whose intro, sign-in and sign-up pages come from the get*Fragment
 * methods and share this activity's two click listeners, which move the pager to index 1 or 2. On
 * creation it runs a Dexter permission check and asks App for the remote config, and the config
 * callback stores a flag in showTour. When the base class reports a login, onLoginComplete checks
 * that the current user is authenticated and sets the socket's static flag. Then, on the UI
 * thread, it opens either the tour or the main screen after loading data, finishing this activity
 * in both cases.
 */
package io.edo.agenda.app.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.sydalio.android.Sydalio;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.login.tour.TourActivity;
import io.edo.api.edo.EMainSocket;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.support.CurrentUser;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.LoginBaseActivity;
import io.edo.edomobile.SignInBaseFragment;
import io.edo.edomobile.SignUpBaseFragment;
import io.edo.utils.CompletionListener;

import java.util.List;

public class LoginActivity extends LoginBaseActivity {

    /**
     * Remote-config key read in onCreate; its boolean value decides whether onLoginComplete routes
     * to the tour or to the main screen.
     */
    public static final String REMOTE_CONFIG_SHOW_TOUR_AFTER_LOGIN = "show_onboarding_tips";
    /**
     * Starts as true, so the tour is chosen if the remote-config callback has not run by the time
     * login completes.
     */
    boolean showTour = true;

    /**
     * Given to the intro and sign-in pages; index 2 is the position expected for the sign-up page.
     */
    View.OnClickListener mSignUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mViewPager.setCurrentItem(2);
        }
    };

    /**
     * Given to the intro and sign-up pages; index 1 is the position expected for the sign-in page.
     */
    View.OnClickListener mSignInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mViewPager.setCurrentItem(1);
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing instance in the task, and NEW_TASK lets
        // this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The report callback is empty and a rationale request is cancelled, so the result of this
        // check changes nothing on the screen.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.INTERNET)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {}

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {token.cancelPermissionRequest();}
                }).check();

        ((App)App.getInstance()).getRemoteConfigValue(new CompletionListener<FirebaseRemoteConfig>() {
            @Override
            public void onComplete(FirebaseRemoteConfig model) {
                // Overwrites the default true with the server value once the config arrives.
                showTour = model.getBoolean(REMOTE_CONFIG_SHOW_TOUR_AFTER_LOGIN);
            }
        });
    }

    @Override
    public int getLayoutRes() {
        return R.layout.login_activity;
    }

    @Override
    public int getViewPagerRes() {
        return R.id.viewpager;
    }

    @Override
    public Fragment getIntroFragment() {
        return LoginIntroFragment.create(mSignUpClickListener, mSignInClickListener);
    }

    @Override
    public SignInBaseFragment getSignInFragment() {
        return SignInFragment.create(mSignUpClickListener);
    }

    @Override
    public SignUpBaseFragment getSignUpFragment() {
        return SignUpFragment.create(mSignInClickListener);
    }

    @Override
    public void onLoginComplete(String userName) {
        // When the user is not authenticated this method does nothing, and the screen stays as it
        // is.
        if (CurrentUser.isAuthenticated()) {

            EMainSocket.justLoggedIn = true;
            // The navigation and the loading dialog are posted to the UI thread so they do not
            // depend on which thread delivered the login.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If we have to show the tour, launch it instead of the main screen
                    if(showTour) {
                        // The tour branch finishes and starts the tour without calling
                        // App.initializeData.
                        finish();
                        TourActivity.start(c, true);
                        return;
                    }

                    // The loading indicator stays up until initializeData reports back; the
                    // response is not inspected, so the main screen opens whatever it holds.
                    loading.show(R.string.loading, R.string.login);
                    App.initializeData(new BaseServerDAO.WebTransaction() {
                        @Override
                        public void onComplete(EResponse response) {
                            loading.dismiss();
                            finish();
                            MainActivity.start(LoginActivity.this);
                        }
                    });
                }
            });
        }
    }

    @Override
    public BaseActivity.ActivityStyle getActivityStyleType() {
        return BaseActivity.ActivityStyle.noActionBar;
    }

    @Override
    public boolean forceLightTheme() {
        return true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context makes this activity's resources resolve through Sydalio.
        super.attachBaseContext(Sydalio.wrap(base));
    }
}
