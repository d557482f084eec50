package io.edo.ui.views.calendar.planner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import io.edo.edomobile.R;
import io.edo.ui.views.calendar.planner.adapters.PlannerMonthPagerAdapter;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;
import io.edo.ui.views.calendar.planner.views.PlannerNavigationListener;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The monthly planner: a pager of PlannerMonthFragment pages, one per month, with the current
 * month in the middle. Each page gets the events helper and day click listener set on this holder,
 * so both must be set before the holder is shown. Page changes are reported to the
 * PlannerUICallbacks.
 */
public class PlannerMonthFragmentsHolder extends PlannerFragmentHolderBase implements PlannerNavigationListener {

    /**
     * Months reachable on each side of the current one.
     */
    private static final int MONTHS_EACH_SIDE = 120;

    private ViewPager mViewPager;
    private PlannerMonthPagerAdapter mAdapter;
    private final List<String> mCodes = new ArrayList<>();
    private String mTodayCode;

    public PlannerMonthFragmentsHolder() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mTodayCode = PlannerFormatter.INSTANCE.getTodayCode();
        mCodes.clear();
        DateTime firstOfThisMonth = DateTime.now().withDayOfMonth(1).withTimeAtStartOfDay();
        for (int i = -MONTHS_EACH_SIDE; i <= MONTHS_EACH_SIDE; i++) {
            mCodes.add(PlannerFormatter.INSTANCE.getDayCodeFromDateTime(firstOfThisMonth.plusMonths(i)));
        }

        // The pages live in this fragment's child fragment manager, which finds them again by this
        // id when the fragment is restored.
        mViewPager = new ViewPager(inflater.getContext());
        mViewPager.setId(R.id.pager);
        mViewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mAdapter = new PlannerMonthPagerAdapter(getChildFragmentManager(), mCodes, this, plannerEventsHelper, dayClickListener);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(getTodayPosition(), false);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onMonthShown(position);
            }
        });

        return mViewPager;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onMonthShown(mViewPager.getCurrentItem());
    }

    @Override
    public void refreshEvents() {
        if (mAdapter != null && mViewPager != null) {
            mAdapter.updateCalendars(mViewPager.getCurrentItem());
        }
    }

    @Override
    public void goToToday() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(getTodayPosition(), true);
        }
    }

    /**
     * Today in the current month; the 1st of the month on any other page.
     */
    @NonNull
    @Override
    public String getNewEventDayCode() {
        if (mViewPager == null || mViewPager.getCurrentItem() == getTodayPosition()) {
            return mTodayCode != null ? mTodayCode : PlannerFormatter.INSTANCE.getTodayCode();
        }
        return mCodes.get(mViewPager.getCurrentItem());
    }

    @Override
    public void goLeft() {
        if (mViewPager != null && mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    @Override
    public void goRight() {
        if (mViewPager != null && mViewPager.getCurrentItem() < mCodes.size() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    private int getTodayPosition() {
        return MONTHS_EACH_SIDE;
    }

    private void onMonthShown(int position) {
        if (position < 0 || position >= mCodes.size()) {
            return;
        }
        if (plannerUICallbacks != null) {
            long firstDayOfMonth = PlannerFormatter.INSTANCE.getDateTimeFromCode(mCodes.get(position)).getMillis();
            plannerUICallbacks.currentMonthChanged(firstDayOfMonth);
            plannerUICallbacks.toggleGoToTodayVisibility(position != getTodayPosition());
        }
    }
}
