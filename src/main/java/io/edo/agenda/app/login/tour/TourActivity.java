/*
 * Shows a five-page swipeable tour of static layouts and, when opened in initialization mode, also
 * loads app data while the tour is on screen. onCreate reads the mode from the intent and connects
 * the pager to the adapter, the page transformer and the indicator. In initialization mode it then
 * shows a progress bar and loading text and locks the back button until App.initializeData reports
 * completion. Leaving goes through backAction, which in initialization mode also opens
 * MainActivity and otherwise just finishes. The bound view fields are package-visible so
 * TourActivity_ViewBinding can assign them.
 */
package io.edo.agenda.app.login.tour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.app.MainActivity;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.views.TextViews;
import io.edo.ui.views.ViewPagerPlus;
import io.edo.utils.Strings;

public class TourActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate; when it is absent the activity runs in plain tour mode.
     */
    static public final String EXTRA_IS_INITIALIZATION = "isInitialization";
    @BindView(R.id.view_pager_indicator)
    ViewPagerIndicator pageIndicator;
    @BindView(R.id.pb_progress)
    ProgressBar pbProgress;
    @BindView(R.id.tv_message)
    TextView tvMessage;
    @BindView(R.id.iv_logo)
    ImageView ivLogo;
    /**
     * True when launched to load data; it decides the back button icon, whether loading UI is
     * shown and whether MainActivity is opened on exit.
     */
    boolean isInitialization = false;
    @BindView(R.id.ib_back)
    ImageButton ibBack;
    @BindView(R.id.pager)
    ViewPagerPlus viewPager;
    /**
     * Set while data is loading; onBackPressed ignores presses until the completion callback
     * clears it.
     */
    boolean lockBackButton = false;

    static public void start(Context context, boolean isInitialization) {
        Intent intent = new Intent(context, TourActivity.class);
        // NEW_TASK is required when the context passed in is not an activity, so callers may start
        // the tour from any context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_IS_INITIALIZATION, isInitialization);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        // Extras are checked first so a launch without any extra keeps the false default.
        if (getIntent() != null && getIntent().getExtras() != null) {
            isInitialization = getIntent().getBooleanExtra(EXTRA_IS_INITIALIZATION, false);
        }

        lockBackButton = isInitialization;

        //  Set the ViewPager Adapter
        CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(this);
        viewPager.setAdapter(customPagerAdapter);
        viewPager.setPageTransformer(true, new CrossfadePageTransformer());
        viewPager.setScrollDurationFactor(10);
        pageIndicator.setupWithViewPager(viewPager);
        // Loading UI follows the mode: in initialization mode the progress bar takes the back
        // button's place and the loading text takes the logo's place.
        showLoading(isInitialization);
        setMessage(isInitialization ? Strings.get(R.string.loading) : null);

        if (isInitialization) {
            // The callback does not look at the response, so the screen is unlocked once the
            // request reports any result, success or not.
            initializeData(new BaseServerDAO.WebTransaction() {
                @Override
                public void onComplete(EResponse response) {
                    // The completion may arrive off the main thread, so the view changes are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);
                            setMessage(null);
                            lockBackButton = false;
                        }
                    });
                }
            });
        }

        // In initialization mode the button shows an accept icon because pressing it continues
        // into the app rather than going back.
        ibBack.setImageResource(isInitialization ? R.mipmap.ic_act_accept_w : R.mipmap.ic_arrow_left_w);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
    }

    private void showLoading(boolean isLoading) {
        // Back button and progress bar swap using INVISIBLE rather than GONE, so both keep their
        // space and the layout does not shift.
        ibBack.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        pbProgress.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    private void setMessage(String message) {
        // A null message shows the logo; any non-null text, even an empty one, hides the logo and
        // shows the text view.
        if (message != null) {
            ivLogo.setVisibility(View.INVISIBLE);
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            ivLogo.setVisibility(View.VISIBLE);
            tvMessage.setVisibility(View.INVISIBLE);
        }
        Sydalio.setText(tvMessage, message);
    }

    private void backAction() {
        // In initialization mode the tour is finished and MainActivity started, so back from the
        // main screen does not return here.
        if (isInitialization) {
            finish();
            MainActivity.start(c);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // While locked the press is swallowed; in initialization mode it goes through backAction
        // so MainActivity is still opened.
        if (lockBackButton == false) {
            if (isInitialization) {
                backAction();
            } else {
                super.onBackPressed();
            }
        }
    }

    private void initializeData(final BaseServerDAO.WebTransaction transaction) {
        // When isInternetOffDialog returns true this call stops; its retry runnable re-enters this
        // method with the same callback, so loading starts only after a check that does not stop
        // it.
        if (EUIUtils.isInternetOffDialog(c, new Runnable() {
            @Override
            public void run() {
                initializeData(transaction);
            }
        }, null)) {
            return;
        }

        App.initializeData(new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                // A null callback is allowed; the load then runs without notifying anyone.
                if (transaction != null) {
                    transaction.onComplete(response);
                }
            }
        });
    }

    @Override
    public ActivityStyle getActivityStyleType() {
        return ActivityStyle.noActionBar;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by the result of Sydalio.wrap before the activity uses it.
        super.attachBaseContext(Sydalio.wrap(base));
    }

    @Override
    public boolean forceLightTheme() {
        return true;
    }

    /**
     * Keeps each page's big image in place while the page scrolls, and slides and fades the page's
     * message text.
     */
    public class CrossfadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            ImageView bigImage = view.findViewById(R.id.iv_bigImage);
            TextView messageView = view.findViewById(R.id.tv_message);

            // Both ranges apply the same offset, opposite to the page's own movement: at position
            // 0.5 on a 1000 px page the image gets -500, cancelling the page's 500 px shift. Pages
            // at or beyond ±1 keep their last offset.
            if (0 <= position && position < 1) {
                bigImage.setTranslationX(-position * (pageWidth));
            }
            if (-1 < position && position < 0) {
                bigImage.setTranslationX(-position * (pageWidth));
            }

            // The message gets an extra shift in the page's direction and fades linearly: at
            // position 0.5 alpha is 0.5, at ±1 it is 0. Pages without tv_message skip this.
            if (messageView != null) {
                messageView.setTranslationX(position * (pageWidth));
                messageView.setAlpha(1f - Math.abs(position));
            }
        }
    }

    /**
     * Serves the tour pages as plain inflated views rather than fragments; the page count follows
     * the length of the layout array.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        int[] mFragmentsLayout = new int[]{R.layout.fragment_tour_1, R.layout.fragment_tour_2, R.layout.fragment_tour_3, R.layout.fragment_tour_4, R.layout.fragment_tour_5};

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mFragmentsLayout.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching so the view can be added explicitly before it is
            // returned; position indexes the layout array, so it must lie between 0 and getCount()
            // minus one.
            View itemView = mLayoutInflater.inflate(mFragmentsLayout[position], container, false);
            TextView tvMessage = itemView.findViewById(R.id.tv_message);
            TextViews.setDefaultBoldTypeface(tvMessage);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

}
