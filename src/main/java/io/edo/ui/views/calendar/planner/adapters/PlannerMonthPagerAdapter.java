/*
 * Supplies a view pager with one month page per entry in the code list, each page a
 * PlannerMonthFragment whose code travels in its arguments bundle under DAY_CODE. The events
 * helper, navigation listener and day-click listener are not in that bundle, so they are pushed
 * into the fragment both when getItem builds it and when instantiateItem returns one. Every
 * fragment handed out is recorded by position, so updateCalendars can later refresh the current
 * page and its two neighbours.
 */
package io.edo.ui.views.calendar.planner.adapters;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import io.edo.ui.views.calendar.planner.fragments.PlannerMonthFragment;
import io.edo.ui.views.calendar.planner.helpers.PlannerClickListener;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.views.PlannerNavigationListener;

import java.util.List;

public class PlannerMonthPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * One code per page, in page order; getCount is its size and getItem reads the code at the
     * page position.
     */
    private  final List<String> mCodes;
    private  final PlannerNavigationListener mListener;
    /**
     * Keyed by page position and filled in instantiateItem; updateCalendars looks pages up here.
     */
    private  final SparseArray<PlannerMonthFragment> mFragments;
    private  PlannerEventsHelper mEventsHelper;
     PlannerClickListener dayClickListener;

    public PlannerMonthPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull List codes, @NonNull PlannerNavigationListener listener, @NonNull PlannerEventsHelper eventsHelper, PlannerClickListener plannerClickListener) {
        super(fragmentManager);
        mCodes = codes;
        mListener = listener;
        mFragments = new SparseArray<>();
        this.mEventsHelper = eventsHelper;
        this.dayClickListener = plannerClickListener;
    }

    @Override
    public int getCount() {
        return mCodes.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(PlannerMonthFragment.DAY_CODE, mCodes.get(position));
        PlannerMonthFragment plannerMonthFragment = new PlannerMonthFragment();
        plannerMonthFragment.setEventsHelper(mEventsHelper);
        plannerMonthFragment.setArguments(bundle);
        plannerMonthFragment.setListener(mListener);
        plannerMonthFragment.setDayClickListener(dayClickListener);
        mFragments.put(position, plannerMonthFragment);
        return plannerMonthFragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The base class can hand back a fragment it re-created from saved state without calling
        // getItem, and such a fragment has only its bundle, so the helper and both listeners are
        // set again here and its position entry is replaced.
        PlannerMonthFragment plannerMonthFragment = (PlannerMonthFragment) super.instantiateItem(container, position);
        plannerMonthFragment.setEventsHelper(mEventsHelper);
        plannerMonthFragment.setListener(mListener);
        plannerMonthFragment.setDayClickListener(dayClickListener);
        mFragments.put(position, plannerMonthFragment);
        return plannerMonthFragment;
    }

    public final void updateCalendars(int position) {
        // Covers the page at position and one page on each side, e.g. position 0 checks -1, 0 and
        // 1; positions with no stored fragment, -1 included, give null from the SparseArray and
        // are skipped.
        for (int i = position-1; i <= position+1; i++) {
            PlannerMonthFragment fragment = mFragments.get(i);
            if (fragment != null) {
                fragment.updateCalendar();
            }
        }
    }
}
