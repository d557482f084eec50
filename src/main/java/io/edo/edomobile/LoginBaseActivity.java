/*
 * Hosts a three-page login pager (intro, sign-in, sign-up) whose fragments come from abstract
 * factory methods a subclass supplies. The pager adapter stores each fragment it creates in this
 * activity's fields, and the page transformer reads those fields to look up sign-in and sign-up
 * widgets by resource id and slide or fade them as pages move. Google sign-in completion from the
 * parent activity is forwarded to onLoginComplete, which the subclass implements. In onCreate the
 * pager is built first, and then the Google scope is reset to a plain login.
 */
package io.edo.edomobile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sydalio.android.Sydalio;

import io.edo.ui.views.ViewPagerPlus;

import java.util.ArrayList;

public abstract class LoginBaseActivity extends LoginGoogleBaseActivity {

    /**
     * Assigned in onCreate from the subclass's layout. It is public so code outside this class can
     * move between pages.
     */
    public ViewPagerPlus mViewPager;

    /**
     * These three are filled only when SectionsPagerAdapter.getItem builds the page. They stay
     * null until then, and CrossfadePageTransformer checks for that null.
     */
    SignInBaseFragment signInBaseFragment;
    SignUpBaseFragment signUpBaseFragment;
    Fragment introFragment;

    public abstract int getLayoutRes();
    public abstract int getViewPagerRes();
    public abstract Fragment getIntroFragment();
    public abstract SignInBaseFragment getSignInFragment();
    public abstract SignUpBaseFragment getSignUpFragment();
    public abstract void onLoginComplete(String scope);

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, or the pager lookup returns null and the
        // next line throws.
        setContentView(getLayoutRes());

        mViewPager = findViewById(getViewPagerRes());
        mViewPager.setSwipeable(false);

        // Passing the activity's support FragmentManager lets the adapter's fragments be kept and
        // restored with the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setPageTransformer(true, new CrossfadePageTransformer());
        mViewPager.setScrollDurationFactor(7);

        // google
        setupGoogleUI(null);
        // note that returning to login from other activities after logout
        // invalidate colors and texts after a logout.
        loadUITheme();
    }

    /**
     * Forwards the Google result unchanged, so the subclass gets the same scope that was set
     * before sign-in: null for a plain login, or a calendar scope.
     */
    @Override public void onGoogleLoginComplete(String scope) {
        onLoginComplete(scope);
    }

    /**
     * PagerAdapter for Login pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment for that position is
            // already in the FragmentManager. When fragments are restored instead, the fields
            // above may stay null. Position 0 is the intro and 1 is sign-in; since getCount is 3,
            // the default branch serves only position 2, sign-up.
            switch (position) {
                case 0:
                    introFragment = getIntroFragment();
                    return introFragment;
                case 1:
                    signInBaseFragment = getSignInFragment();
                    return signInBaseFragment;
                default:
                    signUpBaseFragment = getSignUpFragment();
                    return signUpBaseFragment;
            }
        }

        @Override
        public int getCount() {
            // The page count is fixed. Adding a page means changing this value and the switch in
            // getItem together.
            return 3;
        }

        @Override public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * An implm of PageTransformer that slides and fades the login views.
     */
    public class CrossfadePageTransformer implements ViewPager.PageTransformer {
        /**
         * Runs for each page view on every scroll step. Position is 0 when the page is centred,
         * negative when it is off to the left and positive when it is off to the right. Views are
         * gathered in a fixed order: Google button, login button, email, password, full name. Only
         * those found inside this page's view are added, so a missing view shifts the later ones
         * to lower indexes and changes which effect each one gets.
         */
        @Override public void transformPage(View view, float position) {
            // Offsets are scaled by the page width. Example with width 1000 and position 0.5: view
            // 0 gets translationX -500, which cancels the page's own shift so it stays still on
            // screen. View 1 gets alpha 0.5. Views 2 to 4 get translationX 500 and alpha 0.5, so
            // they move twice as fast as the page while fading.
            int pageWidth = view.getWidth();

            // views to animate
            ArrayList views = new ArrayList();

            // sign in
            if(signInBaseFragment != null) {

                View googleSignIn = view.findViewById(signInBaseFragment.getGoogleSignInRes());
                if(googleSignIn != null) {
                    views.add(googleSignIn);
                }

                View signInButton = view.findViewById(signInBaseFragment.getLoginButtonRes());
                if(signInButton != null) {
                    views.add(signInButton);
                }

                View editEmail = view.findViewById(signInBaseFragment.getEmailEditTextRes());
                if(editEmail != null) {
                    views.add(editEmail);
                }

                View editPassword = view.findViewById(signInBaseFragment.getPasswordEdiTextRes());
                if(editPassword != null) {
                    views.add(editPassword);
                }
            }

            // sign up
            if(signUpBaseFragment != null) {

                // The full-name field is appended last. On a page where none of the four sign-in
                // views are found, it becomes index 0 and is held in place rather than slid.
                View editName = view.findViewById(signUpBaseFragment.getFullNameEditTextRes());
                if(editName != null) {
                    views.add(editName);
                }

            }

            // left side, slide out
            if (0 <= position && position < 1 && views.size() > 0) {
                ((View)views.get(0)).setTranslationX(-position*pageWidth);
            }
            // right side, slide in
            if (-1 < position && position < 0 && views.size() > 0) {
                ((View)views.get(0)).setTranslationX(-position*pageWidth);
            }

            // opacity
            if(views.size() > 1) {
                ((View)views.get(1)).setAlpha(1 - Math.abs(position));
            }

            // slide and fade
            if(views.size() > 2) {
                ((View)views.get(2)).setTranslationX(position*pageWidth);
                ((View)views.get(2)).setAlpha(1 - Math.abs(position));
            }
            // Indexes 3 and 4 get the same slide-and-fade as index 2. A sixth collected view would
            // not be animated.
            if(views.size() > 3) {
                ((View)views.get(3)).setTranslationX(position*pageWidth);
                ((View)views.get(3)).setAlpha(1 - Math.abs(position));
            }
            if(views.size() > 4) {
                ((View)views.get(4)).setTranslationX(position*pageWidth);
                ((View)views.get(4)).setAlpha(1 - Math.abs(position));
            }
        }
    }

    @Override protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Sydalio, so string resources for this activity are resolved
        // through it.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }

}
