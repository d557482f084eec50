package io.edo.ui.views.calendar.planner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import io.edo.edomobile.R;
import io.edo.ui.views.calendar.planner.helpers.PlannerConfig;
import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.helpers.PlannerFormatter;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The weekly planner: holds one PlannerWeekTableFragment, whose own pager moves through the
 * weeks, and hands it the events helper, day click listener and UI callbacks set on this holder.
 * The events of a week are loaded when the week is shown, and reach the week fragment on the main
 * thread whatever thread the helper answers on.
 */
public class PlannerWeekFragmentsHolder extends PlannerFragmentHolderBase {

    private static final String TAG_WEEK_FRAGMENT = "plannerWeekTable";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlannerWeekTableFragment mWeekFragment;
    private boolean isListeningToWeekPager = false;

    public PlannerWeekFragmentsHolder() {
    }

    /**
     * The first day of the current week at local midnight: the last Sunday or Monday, as the
     * user's preference says, or today when it is that day.
     */
    public static DateTime getThisWeekDateTime(@Nullable Context context) {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        // Joda counts Monday as 1 and Sunday as 7.
        int dayOfWeek = today.getDayOfWeek();
        int offset = new PlannerConfig(context).isSundayFirst() ? dayOfWeek % 7 : dayOfWeek - 1;
        return today.minusDays(offset);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The week fragment lives in this fragment's child fragment manager, which finds it again
        // by this id when the fragment is restored.
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(R.id.layout_container);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWeekFragment = (PlannerWeekTableFragment) getChildFragmentManager().findFragmentByTag(TAG_WEEK_FRAGMENT);
        boolean isNew = mWeekFragment == null;
        if (isNew) {
            mWeekFragment = new PlannerWeekTableFragment();
        }
        mWeekFragment.setDayClickListener(dayClickListener);
        mWeekFragment.setPlannerUICallbacks(plannerUICallbacks);
        if (isNew) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.layout_container, mWeekFragment, TAG_WEEK_FRAGMENT)
                    .commitNow();
        }
        // Set once the fragment is attached, so it has a context for its calendar.
        mWeekFragment.setEventsHelper(getMainThreadEventsHelper());
        isListeningToWeekPager = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The week fragment's view exists from here on, also when both fragments are restored.
        if (!isListeningToWeekPager && mWeekFragment != null && mWeekFragment.getView() != null) {
            View weekPager = mWeekFragment.getView().findViewById(R.id.eCalendarView);
            if (weekPager instanceof ViewPager) {
                isListeningToWeekPager = true;
                ((ViewPager) weekPager).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // The week fragment has already taken the new week's date from its own
                        // listener, added before this one.
                        onWeekShown();
                    }
                });
            }
        }

        onWeekShown();
    }

    @Override
    public void refreshEvents() {
        if (mWeekFragment != null && mWeekFragment.getView() != null) {
            mWeekFragment.refreshEvents();
        }
    }

    @Override
    public void goToToday() {
        if (mWeekFragment != null && mWeekFragment.getView() != null) {
            mWeekFragment.goToToday();
        }
    }

    @NonNull
    @Override
    public String getNewEventDayCode() {
        if (mWeekFragment != null) {
            return mWeekFragment.getNewEventDayCode();
        }
        return PlannerFormatter.INSTANCE.getTodayCode();
    }

    private void onWeekShown() {
        refreshEvents();

        if (plannerUICallbacks != null && mWeekFragment != null) {
            DateTime firstDay = PlannerFormatter.INSTANCE.getDateTimeFromCode(mWeekFragment.getNewEventDayCode());
            plannerUICallbacks.currentWeekChanged(firstDay.getWeekOfWeekyear());
            plannerUICallbacks.currentMonthChanged(firstDay.getMillis());
            plannerUICallbacks.toggleGoToTodayVisibility(!firstDay.equals(getThisWeekDateTime(getContext())));
        }
    }

    /**
     * The helper of this holder, answering on the main thread, because the week fragment updates
     * its views with the events it gets.
     */
    private PlannerEventsHelper getMainThreadEventsHelper() {
        final PlannerEventsHelper eventsHelper = plannerEventsHelper;
        if (eventsHelper == null) {
            return null;
        }

        return new PlannerEventsHelper() {
            @Override
            public void getEvents(long startTS, long endTS, @NonNull final OnEventsResultsListener listener) {
                eventsHelper.getEvents(startTS, endTS, new OnEventsResultsListener() {
                    @Override
                    public void onEvents(final List<PlannerEvent> events) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() && mWeekFragment != null && mWeekFragment.getView() != null) {
                                    listener.onEvents(events);
                                }
                            }
                        });
                    }
                });
            }
        };
    }
}
