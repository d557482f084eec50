/*
 * Pages through calendar weeks, each page a two-column RecyclerView grid of one week's days built
 * by a PlannerWeekTableGridAdapter. `load` must run first: it creates the adapter, registers the
 * page-change listener, attaches the adapter and jumps to the center page, which maps to the
 * current week. The other public methods return early or fall back to the current time until then.
 * Page positions and week start dates convert both ways relative to the current time. Each
 * instantiated page's start date is cached by position, so the pager can report the visible week.
 * Day loads, taps and page changes go to one Listener.
 */
package io.edo.ui.views.calendar.planner.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.edo.ui.adapters.WrapContentGridLayoutManager;
import io.edo.ui.views.ViewPagerPlus;
import io.edo.ui.views.calendar.planner.adapters.PlannerWeekTableGridAdapter;
import io.edo.utils.MSDate;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pager to manage the Calendar
 *
 */
public class PlannerWeekTablePager extends ViewPagerPlus {

    /**
     * Gives 1000 pages; with the center at 500, positions 0..999 reach from 500 weeks before the
     * current week to 499 weeks after it.
     */
    private static final int PAGES_COUNT = 1000;

    /**
     * Stays null until `load`, which is why the public methods check it.
     */
    CalendarPagerAdapter mCalendarPagerAdapter;

    Listener mListener;

    public PlannerWeekTablePager(Context context) {
        super(context);
    }

    public PlannerWeekTablePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(Listener callback) {
        mListener = callback;
        mCalendarPagerAdapter = new CalendarPagerAdapter(getContext(), callback);

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Recomputes the start date from the position relative to the current time instead
                // of reading the position cache.
                if (mListener != null) {
                    // Get the position first date
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(mCalendarPagerAdapter.getFirstDateByPosition(position));
                    mListener.onPageChanged(cal);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter is attached before `setCurrentItem`, so the center position falls within the
        // adapter's 1000 pages.
        setAdapter(mCalendarPagerAdapter);
        setCurrentItem(mCalendarPagerAdapter.getCenterPosition());
    }

    public void scrollToDate(long dateMillis){
        if(mCalendarPagerAdapter == null) return;

        // A date more than about 500 weeks away gives a position outside 0..999; ViewPager clamps
        // it to the first or last page.
        int spot = mCalendarPagerAdapter.getPositionByDate(dateMillis);
        setCurrentItem(spot);
    }

    public long getCurrentFirstDate(){
        if(mCalendarPagerAdapter==null) return System.currentTimeMillis();
        // The cache holds only positions that have been instantiated, so an empty slot falls back
        // to the current time.
        Long timestamp = mCalendarPagerAdapter.getCachedFirstDateByPosition(getCurrentItem());
        return timestamp != null ? timestamp : System.currentTimeMillis();
    }

    public void reload(){
        if(mCalendarPagerAdapter == null) return;
        // Because `getItemPosition` returns POSITION_NONE, this destroys and rebuilds every live
        // page, so each grid gets a fresh adapter.
        mCalendarPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
    }

    public static class CalendarPagerAdapter extends PagerAdapter {

        private Context mContext;
        private Listener mListener;

        /**
         * Position-to-start-date cache filled by `instantiateItem` and read by
         * `getCurrentFirstDate`; entries are never removed, and a rebuilt page overwrites its own
         * key.
         */
        private ConcurrentHashMap<Integer, Long> positionsDates = new ConcurrentHashMap<>();

        public CalendarPagerAdapter(Context context, Listener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The date is computed when the page is built, relative to the current time at that
            // moment.
            long date = getFirstDateByPosition(position);

            positionsDates.put(position, date);

            RecyclerView pageView = new RecyclerView(mContext);

            // Span count 2 lays the week's day cells out in two columns.
            WrapContentGridLayoutManager gridLayout = new WrapContentGridLayoutManager(mContext, 2);
            pageView.setLayoutManager(gridLayout);

            setWeekView(pageView, date);

            // Set Parent Layout
            pageView.setLayoutParams(container.getLayoutParams());

            // Add the view to the parent
            container.addView(pageView);
            // The page view doubles as the key object, which matches the identity check in
            // `isViewFromObject`.
            return pageView;
        }

        public Long getCachedFirstDateByPosition(int position){
            return positionsDates.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Remove the view from the parent
            container.removeView((View) object);
        }

        /**
         * Get by a position the first date of the first calendar week of that week
         */
        public long getFirstDateByPosition(int position) {
            // Signed week offset from the center: position 498 gives -2, meaning two weeks before
            // the current week.
            int spotDiff = position - getCenterPosition();

            long now = System.currentTimeMillis();

            RecyclerView pageView = new RecyclerView(mContext);

            WrapContentGridLayoutManager gridLayout = new WrapContentGridLayoutManager(mContext, 2);
            pageView.setLayoutManager(gridLayout);

            // Calculate the first date of the tabs from the current day
            MSDate weekFromNow = new MSDate(now).add(Calendar.WEEK_OF_YEAR, spotDiff);

            // The first date will allways be the first day of the week so that user don't get
            // days in the front from the previuos calendar or days at the back from the current week
            return new MSDate(weekFromNow.toMillis()).getFirstDayOfWeek().toMillis();
        }

        /**
         * Inverse of `getFirstDateByPosition`: both dates are snapped to their week start, and the
         * gap is counted in weeks from the center.
         */
        public int getPositionByDate(long dateMillis) {

            long now = System.currentTimeMillis();

            // Calculate the first date of the tabs from the current day
            MSDate centerWeek = new MSDate(dateMillis).getFirstDayOfWeek();
            MSDate thisWeekMillis = new MSDate(now).getFirstDayOfWeek();

            // 604800000 ms is 7 × 86,400,000, one week. Rounding absorbs gaps that are not whole
            // weeks, such as a week one hour short across a daylight-saving change: 0.994 rounds
            // to 1.
            int weekDiff = Math.round((centerWeek.toMillis() - thisWeekMillis.toMillis()) / 604800000f);
            return getCenterPosition() + weekDiff;
        }

        public void setWeekView(RecyclerView recyclerView, long startDate) {

            Calendar startMilis = Calendar.getInstance();
            startMilis.setTimeInMillis(startDate);

            // Anonymous subclass whose `onDate` hook runs for each day cell the grid binds; the
            // cell is passed to the listener for styling, and a tap reports that cell's date.
            PlannerWeekTableGridAdapter adapter = new PlannerWeekTableGridAdapter(mContext, startMilis) {
                @Override
                protected void onDate(DayViewHolder calendarHolder, int row, final Calendar calendar, boolean firstLine, boolean isSelected, boolean isToday) {
                    // Set click listener
                    if(mListener!=null){
                        mListener.onWeekDayLoaded(calendarHolder, row, calendar, firstLine, isSelected, isToday);

                        // Installed only when a listener exists, so without one, cells have no
                        // click handler.
                        calendarHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mListener.onDateSelected(calendar);
                            }
                        });
                    }
                }

            };

            recyclerView.setAdapter(adapter);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return PAGES_COUNT;
        }

        public int getCenterPosition() {
            return PAGES_COUNT / 2;
        }

        @NonNull
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Tells the pager that no existing page can be kept when the data set changes.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Callbacks from the pager: per-cell binding, day taps and changes of the visible week.
     */
    public interface Listener {

        void onDateSelected(Calendar calendar);

        void onWeekDayLoaded(PlannerWeekTableGridAdapter.DayViewHolder calendarHolder,
                             int row,
                             Calendar calendar,
                             boolean firstLine,
                             boolean isSelected,
                             boolean isToday);

        void onPageChanged(Calendar changedSpot);
    }

}
