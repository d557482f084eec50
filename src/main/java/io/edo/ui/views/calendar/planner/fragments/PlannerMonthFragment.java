/*
 * Shows one month of the planner: the arguments bundle supplies a day code, which PlannerFormatter
 * turns into a DateTime target for a PlannerMonthlyImpl built in onCreateView with this fragment
 * as its PlannerMonthlyCalendar callback. onResume and updateCalendar ask that object to rebuild,
 * and it answers through updateMonthlyCalendar, which skips repeated content and otherwise sets
 * the month title and hands the day list to the PlannerMonthViewWrapper on the UI thread. The
 * events helper must be set before onCreateView, since it is passed to PlannerMonthlyImpl there;
 * the pager adapter does this together with the navigation and day-click listeners.
 */
package io.edo.ui.views.calendar.planner.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.Views;
import io.edo.ui.views.calendar.planner.helpers.PlannerClickListener;
import io.edo.ui.views.calendar.planner.helpers.PlannerConfig;
import io.edo.ui.views.calendar.planner.helpers.PlannerDayMonthly;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;
import io.edo.ui.views.calendar.planner.helpers.PlannerMonthlyCalendar;
import io.edo.ui.views.calendar.planner.helpers.PlannerMonthlyImpl;
import io.edo.ui.views.calendar.planner.views.PlannerMonthViewWrapper;
import io.edo.ui.views.calendar.planner.views.PlannerNavigationListener;

import java.util.List;

import org.joda.time.DateTime;

public class PlannerMonthFragment extends Fragment implements PlannerMonthlyCalendar {

    /**
     * Key under which the pager adapter stores this page's code; onCreateView reads it back with
     * the same literal "day_code".
     */
    public static final String DAY_CODE = "day_code";

    private PlannerMonthlyImpl mCalendar;
    /**
     * Sum of the month and day-list hash codes last drawn; 0 means nothing drawn yet, and onResume
     * sets -1 when the week-number setting changed.
     */
    private long mLastHash;
    private boolean mSundayFirst;
    private boolean mShowWeekNumbers;
    private int mTextColor;

    @Nullable
    private PlannerNavigationListener listener;
    private PlannerEventsHelper mEventsHelper;

    @NonNull
    public RelativeLayout mHolder;
    @NonNull
    public Resources mRes;
    @NonNull
    public PlannerConfig mConfig;
    private String mDayCode = "";
    private String mPackageName = "";

    private PlannerClickListener dayClickListener;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.planner_fragment_month, container, false);
        // Resources are taken before the early returns; with no activity or no arguments,
        // mCalendar is never created, so onResume and updateCalendar do nothing for this fragment.
        this.mRes = getResources();

        if (getActivity() == null) {
            return root;
        }


        final Activity activity = getActivity();
        mPackageName = activity.getPackageName();
        mHolder = (RelativeLayout) root.findViewById(R.id.month_calendar_holder);

        Bundle bundle = getArguments();
        if (bundle == null) return root;


        mDayCode = bundle.getString("day_code");

        mConfig = new PlannerConfig(activity);
        storeStateVariables();
        setupButtons();

        // Created last, once mConfig is set, using whatever helper setEventsHelper stored before
        // the view was created.
        mCalendar = new PlannerMonthlyImpl(activity, this, mEventsHelper);
        int visible = mConfig.showMonthlyViewTopBar() ? View.VISIBLE : View.GONE;
        root.findViewById(R.id.planner_top_navigation).setVisibility(visible);

        return root;
    }

    public void setEventsHelper(PlannerEventsHelper mEventsHelper) {
        this.mEventsHelper = mEventsHelper;
    }

    @Override
    public void onPause() {
        super.onPause();
        storeStateVariables();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Compares with the flag stored at the last pause or view creation, before
        // storeStateVariables below refreshes it; on a change the stored hash becomes -1, so a
        // later refreshView update is skipped as a repeat only if its own hash is -1.
        if (mConfig != null && mConfig.showMonthlyViewWeekNumbers() != mShowWeekNumbers) {
            mLastHash = -1;
        }
        if (mCalendar == null) {
            return;
        }
        // Re-targets the calendar at this page's code and calls getDays(false) before
        // updateCalendar asks for the rebuild.
        mCalendar.setMTargetDate(PlannerFormatter.INSTANCE.getDateTimeFromCode(mDayCode));
        mCalendar.getDays(false);
        storeStateVariables();
        updateCalendar();
    }

    @Nullable
    public final PlannerNavigationListener getListener() {
        return this.listener;
    }

    public final void setListener(@Nullable PlannerNavigationListener listener) {
        this.listener = listener;
    }

    @NonNull
    public final Resources getRes() {
        return this.mRes;
    }

    @NonNull
    public final RelativeLayout getHolder() {
        return this.mHolder;
    }

    @NonNull
    public final PlannerConfig getConfig() {
        return this.mConfig;
    }

    private final void storeStateVariables() {
        if (this.mConfig == null) {
            return;
        }
        this.mSundayFirst = this.mConfig.isSundayFirst();
        this.mShowWeekNumbers = this.mConfig.showMonthlyViewWeekNumbers();
    }

    public final void updateCalendar() {
        if (mCalendar != null) {
            this.mCalendar.updateMonthlyCalendar(PlannerFormatter.INSTANCE.getDateTimeFromCode(mDayCode));
        }
    }

    @Override
    public void updateMonthlyCalendar(@NonNull final Context context, @NonNull final String month, @NonNull final List<PlannerDayMonthly> days, boolean refreshView, @NonNull DateTime dateTime) {
        // The month hash is widened to long before the day-list hash is added, so the sum cannot
        // wrap. A call is drawn only if nothing was drawn yet or refreshView is true, and only if
        // the sum differs from the last one: the first call always draws, a later call with
        // refreshView false is skipped, and one with refreshView true but the same month and days
        // is skipped too.
        long currentHash = (long) month.hashCode() + days.hashCode();
        if (!(this.mLastHash == 0L | refreshView) || mLastHash == currentHash) {
            return;
        }

        this.mLastHash = currentHash;
         FragmentActivity activity = getActivity();
        if (activity != null) {
            // Views are touched only inside runOnUiThread, so this callback may arrive on any
            // thread; with no activity attached nothing is drawn.
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    TextView textMonth1 = PlannerMonthFragment.this.getHolder().findViewById(R.id.top_value);
                    Sydalio.setText(textMonth1, month);
                    textMonth1.setTextColor(PlannerMonthFragment.this.getConfig().getTextColor());
                    updateDays(days);
            }
            });
        }
    }

    private final void setupButtons() {
        mTextColor = mConfig.getTextColor();

        ImageView leftArrow = getHolder().findViewById(R.id.top_left_arrow);
        Views.setTintColor(leftArrow, mTextColor);
        leftArrow.setBackground(null);
        leftArrow.setOnClickListener(new View.OnClickListener() {

            // Arrow taps do nothing until setListener supplies a navigation listener.
            public void onClick(View view) {
                if (listener != null) {
                    listener.goLeft();
                }
            }
        });

        // Auto-mirroring exists from API 19 and flips the arrow drawables in right-to-left
        // layouts.
        Drawable leftDrawable = getRes().getDrawable(R.mipmap.ic_arrow_cal_left);
        if (leftDrawable != null) {
            if (Build.VERSION.SDK_INT >= 19) {
                leftDrawable.setAutoMirrored(true);
            }
        }
        leftArrow.setImageDrawable(leftDrawable);

        ImageView rightArrow = getHolder().findViewById(R.id.top_right_arrow);
        Views.setTintColor(rightArrow, mTextColor);
        rightArrow.setBackground(null);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) {
                    listener.goRight();
                }

            }
        });

        Drawable rightDrawable = getRes().getDrawable(R.mipmap.ic_arrow_cal_right);
        if (rightDrawable != null) {
            if (android.os.Build.VERSION.SDK_INT >= 19) rightDrawable.setAutoMirrored(true);
        }
        rightArrow.setImageDrawable(rightDrawable);

        TextView textMonth = getHolder().findViewById(R.id.top_value);
        textMonth.setTextColor(getConfig().getTextColor());
        textMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                showMonthDialog();
            }
        });
    }

    private final void showMonthDialog() {
    }

    private final void updateDays(List<PlannerDayMonthly> days) {
        PlannerMonthViewWrapper viewWrapper = (PlannerMonthViewWrapper) getHolder().findViewById(R.id.month_view_wrapper);
        // A tapped day's code is turned back into a DateTime and reported to dayClickListener as
        // epoch milliseconds; taps are dropped while no listener is set.
        viewWrapper.updateDays(days, new PlannerMonthViewWrapper.OnDayClickListener() {
            public void onDayClick(View view, PlannerDayMonthly dayMonthly) {
                if (dayClickListener != null) {
                    dayClickListener.onDayClick(view, PlannerFormatter.INSTANCE.getDateTimeFromCode(dayMonthly.getCode()).getMillis());
                }
            }
        });
    }

    public void setDayClickListener(PlannerClickListener plannerClickListener) {
        this.dayClickListener = plannerClickListener;
    }
}
