/*
 * Shows a vertically scrolling list of days centred on today, and can swap it for a week or month
 * planner fragment placed inside a separate holder view. Rows carry no data of their own. Each
 * row's date comes from its distance to the middle row, and each bound row then reads that day's
 * page and events from live Realm results. Changes to those results, or a finished server sync,
 * lead back to notifyDataSetChanging, which refreshes either the list or the current planner
 * fragment. Scrolling stops and planner range requests both feed a debounced, throttled sync of
 * events near the visible date. A non-null planner holder must be supplied before any mode switch
 * or planner check runs.
 */
package io.edo.agenda.ui.adapters;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;

import io.edo.agenda.R;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.db.PlannerEventDAO;
import io.edo.agenda.ui.adapters.viewholders.day.DayViewHolder;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.agenda.ui.utils.OnDayClickListener;
import io.edo.api.edo.EMainSocket;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.ECalendarDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EPosition;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.ETaskDAO;
import io.edo.db.support.DBManager;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.utils.eLog;
import io.edo.ui.views.calendar.planner.fragments.PlannerFragmentHolderBase;
import io.edo.ui.views.calendar.planner.fragments.PlannerMonthFragmentsHolder;
import io.edo.ui.views.calendar.planner.fragments.PlannerWeekFragmentsHolder;
import io.edo.ui.views.calendar.planner.helpers.PlannerClickListener;
import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.planner.helpers.PlannerUICallbacks;
import io.edo.utils.Debouncer;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.ThreadQueue;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Items are placeholder Longs, so the list length alone sets the range of days; planner mode is
 * chosen by the holder's visibility, while mViewType only tells the event query which planner
 * layout is active.
 */
public class PagesDaysAdapter extends BaseAdapterRV<Long, DayViewHolder>{


  /**
   * Preference key holding the last chosen mode, one of the three constants below.
   */
  public static final String PREF_KEY_VIEW_TYPE = "viewTypeRef";
  public static final int PLANNER_VIEW_TYPE_JOURNAL = 0;
  public static final int PLANNER_VIEW_TYPE_WEEK = 1;
  public static final int PLANNER_VIEW_TYPE_MONTH = 2;
  public int mViewType = PLANNER_VIEW_TYPE_JOURNAL;


  public AVLoadingIndicatorView loadingIndicatorView;
  OnDayClickListener mOnDayClickListener;
  OnDayLongClickListener mOnDayLongClickListener;
  FragmentManager mFragmentManager;
  Realm mDB;


  /**
   * Live Realm results created by loadData; bindings filter them, and start/stopResultsObserver
   * attach the change listener to all four.
   */
  RealmResults<EResource> pagesResults, calendarsResults, eventsResults, virtualTasksResults;


  /**
   * First visible date and its Calendar.MONTH (0-based), tracked by onListScroll; because the
   * month starts at 0, a first visible date in January sends no month notification.
   */
  private long currentVisualizedTimeMillis = System.currentTimeMillis();
  private int currentVisualizedMonth = 0;
  private PagesDaysAdapterListener mPagesDaysAdapterListener;


  /** Constructs an adapter. */
  public PagesDaysAdapter(FragmentManager fragmentManager, final RecyclerView mainRecycler, View plannerHolder, Realm realm,
                          int rowsNum, OnDayClickListener onDayClickListener, boolean autoScroll) {
    // A list of rowsNum null Longs; with the default of 50000 rows, row 25000 is today, and the
    // list reaches about 68 years on each side.
    super(mainRecycler, Arrays.asList(new Long[rowsNum]));

    mFragmentManager = fragmentManager;
    mDB = realm;

    // Must run before any binding, because onBindViewHolder queries pagesResults.
    loadData();

    mOnDayClickListener = onDayClickListener;

    if(mainRecycler != null) {
      mainRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          // Runs for every scroll step, so onListScroll only does work when the first visible date
          // or month changes.
          onListScroll();
        }
      });
    }

    if(plannerHolder != null) {
      setupCalendarView(plannerHolder);
    }
  }

  public PagesDaysAdapter(FragmentManager fragmentManager,final RecyclerView mainRecycler, View plannerHolder, Realm realm, OnDayClickListener onDayClickListener) {
    this(fragmentManager, mainRecycler, plannerHolder, realm, 50000, onDayClickListener, true);
  }

  public void load() {
    // Restores the saved mode, defaulting to journal (0), and builds its view.
    setCalendarView(new Preferences().getInt(PREF_KEY_VIEW_TYPE, 0), true);
  }

  /**
   * Saves the mode before switching. Week and month show the holder and, if asked, attach a
   * planner fragment; any other value falls back to journal, which hides and empties the holder.
   */
  public void setCalendarView(final int calendarViewMode, boolean runAndLoadView) {
    mViewType = calendarViewMode;

    if (calendarViewMode == PLANNER_VIEW_TYPE_MONTH) {
      new Preferences().put(PREF_KEY_VIEW_TYPE, PLANNER_VIEW_TYPE_MONTH);

      mPlannerHolder.setVisibility(View.VISIBLE);
      if (runAndLoadView) loadCalendarView(calendarViewMode);

    } else if (calendarViewMode == PLANNER_VIEW_TYPE_WEEK) {
      new Preferences().put(PREF_KEY_VIEW_TYPE, PLANNER_VIEW_TYPE_WEEK);

      mPlannerHolder.setVisibility(View.VISIBLE);
      if (runAndLoadView) loadCalendarView(calendarViewMode);

    } else {
      new Preferences().put(PREF_KEY_VIEW_TYPE, PLANNER_VIEW_TYPE_JOURNAL);

      mPlannerHolder.setVisibility(View.GONE);
      ((ViewGroup) mPlannerHolder).removeAllViews();

      if (runAndLoadView) {
        // Hidden while it jumps to today; onListScroll shows it again once the first visible row
        // reaches the middle row.
        getRecyclerView().setVisibility(View.INVISIBLE);
        getRecyclerView().setAdapter(this);
        scrollToTodayWithDelay();
      }
    }

  }


  @Override
  public int getLayoutRes(int viewType) {
    return R.layout.list_item_day;
  }

  @Override
  public DayViewHolder getViewHolder(View view, int viewType) {
    return new DayViewHolder(view);
  }


  @Override
  public void onBindViewHolder(final DayViewHolder holder, Long item, int row) {
    final long date = getDateBy(row);
    final EResource page = getPageByDay(date);

    // isSelected comes from the base adapter and marks rows the user has selected.
    holder.setPage(date, page, getEventsByDay(date), /** Selection allowed **/isSelected(row));

    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(mOnDayClickListener != null) {
          // A valid page gives its own stored date; otherwise the row's date is turned into a page
          // date so an empty day can still be opened.
          if(page != null && page.isValid()) mOnDayClickListener.onDayClick(page.getPageDate(), false/* Selection not allowed **/, holder.itemView);
          else mOnDayClickListener.onDayClick(EResource.convertToPageDate(date), false/* Selection not allowed **/, holder.itemView);
        }
      }
    });

    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The long click is consumed only when the day has a page; returning false leaves it to
        // the default handling.
        if(mOnDayLongClickListener != null && page != null) {
          mOnDayLongClickListener.onDayLongClick(v, page.getPageDate());
          return true;
        }
        else return false;
      }
    });
  }








  private void onListScroll() {
    int currentRow = getItemCount() / 2;
    int firstVisibleRow = ((LinearLayoutManager) getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition();

    // Row 0 and NO_POSITION (-1, for example while the list is empty) are ignored.
    if (firstVisibleRow <= 0) return;

    if (firstVisibleRow >= currentRow && getRecyclerView().getVisibility() != View.VISIBLE) getRecyclerView().setVisibility(View.VISIBLE);

    // The listener hears only about month changes: scrolling from Mar 30 to Mar 31 updates the
    // date but sends nothing, and reaching Apr 1 sends month 3.
    long timeMillis = getDateBy(firstVisibleRow);
    if (currentVisualizedTimeMillis != timeMillis) {
      currentVisualizedTimeMillis = timeMillis;

      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(timeMillis);
      int newMonth = c.get(Calendar.MONTH);

        if (currentVisualizedMonth != newMonth) {
          currentVisualizedMonth = newMonth;
          if(mPagesDaysAdapterListener != null) mPagesDaysAdapterListener.notifyDateChange(currentVisualizedTimeMillis, currentVisualizedMonth);
        }
    }
  }









  public void scrollToToday() {
    // In planner mode the fragment moves itself; the list is not touched.
    if(isCalendarViewEnabled()) {
      plannerGoToToday();
      return;
    }

    final int currentRowToScroll = mItems.size() / 2;
    if(currentRowToScroll >= 0) {
      // Posted so the scroll runs after the current layout pass.
      getRecyclerView().post(new Runnable() {
        @Override
        public void run() {
          ((LinearLayoutManager) getRecyclerView().getLayoutManager()).scrollToPosition(currentRowToScroll);
        }
      });
    }
  }

  public void scrollToTodayWithDelay() {
    if(isCalendarViewEnabled()) {
      plannerGoToToday();
      return;
    }

    final int currentRowToScroll = mItems.size() / 2;
    if(currentRowToScroll >= 0) {
      // Waits 500 ms so the freshly attached adapter is laid out; an offset of 0 puts today's row
      // at the top, unlike scrollToPosition, which only makes it visible.
      getRecyclerView().postDelayed(new Runnable() {
        @Override
        public void run() {
          ((LinearLayoutManager) getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(currentRowToScroll, 0);
        }
      }, 500);
    }
  }

  public void scrollToPageDate(final long date, @Nullable final String toContentId) {
    // In planner mode the planner moves to today, and the date and content id are not used.
    if(isCalendarViewEnabled()) {
      plannerGoToToday();
      return;
    }

    final int currentRowToScroll = getRowBy(date);
    if(currentRowToScroll >= 0) {
      getRecyclerView().post(new Runnable() {
        @Override
        public void run() {
          ((LinearLayoutManager) getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(currentRowToScroll, 0);

          if(toContentId != null) {
            // After one more second the tagged content view should be laid out; scrolling by its
            // top brings it to the top edge of the list.
            getRecyclerView().postDelayed(new Runnable() {
              @Override
              public void run() {
                View view = getRecyclerView().findViewWithTag(toContentId);
                if(view != null) {
                  Rect bodyRect = new Rect();

                  view.getLocalVisibleRect(bodyRect);

                  if(view.getTop() != 0) {
                    getRecyclerView().smoothScrollBy(0, view.getTop());
                  }
                }
              }
            }, 1000);
          }
        }
      });
    }
  }



  public void setOnDayLongClickListener(OnDayLongClickListener onDayLongClickListener) {
    mOnDayLongClickListener = onDayLongClickListener;
  }

  public void setPagesDaysAdapterListener(PagesDaysAdapterListener listener) {
    mPagesDaysAdapterListener = listener;
  }







  public void loadData() {
    // Pages are sorted by date; getPageByDay matches an exact normalized date against them.
    pagesResults = new EPageDAO().query(mDB).findAll().sort("date");
    calendarsResults = new ECalendarDAO().query(mDB).findAll();
    eventsResults = new EEventDAO().query(mDB).findAll();
    virtualTasksResults = new ETaskDAO().queryVirtual(mDB).findAll();
  }

  public EResource getPageByDay(long date) {
    // Returns null when the day has no page.
    return pagesResults.where().equalTo("date", EResource.convertToPageDate(date)).findFirst();
  }

  public List<EResource> getEventsByDay(long date) {
    date = EResource.convertToPageDate(date);
    // Hidden calendars are loaded once and cached until notifyDataSetChanging clears them.
    if (hiddenCalendars == null) hiddenCalendars = new ECalendarDAO().findAllHidden();

    List<EResource> events = EEventDAO.filterAllEventsByPageDate(mDB, eventsResults, hiddenCalendars, date);
    // Virtual tasks for that date are appended after the filtered events.
    events.addAll(ETaskDAO.filterByPageDate(virtualTasksResults, date));

    return events;
  }

  public long getDateBy(int row) {
    return getDateBy(getItemCount(), row);
  }

  /**
   * The middle row returns the current time, not midnight; for 50000 rows, row 25003 gives 25003 -
   * 25000 = 3, so today's date moved by 3 days.
   */
  public static long getDateBy(int rowsLength, int row) {
    int currentRow = rowsLength / 2;
    if(row == currentRow) return System.currentTimeMillis();
    else {
      int daysDiff = row - currentRow;
      return new MSDate().add(Calendar.DAY_OF_YEAR, daysDiff).toMillis();
    }
  }

  public int getRowBy(long date) {
    int currentRow = getItemCount() / 2;
    long today = EResource.convertToPageDate(System.currentTimeMillis());
    // A date on the same day as today maps straight to the middle row without any arithmetic.
    if(MSDate.fromUTC(today).isSameDay(date)) return currentRow;

    // Works in fractional days, and the cast then truncates toward zero: 2.0 days after today
    // gives row currentRow + 2, and -1.5 gives currentRow - 1.
    float daysDiff = (date - today) / (24f * 60f * 60f * 1000f);

    return currentRow + (int) daysDiff;
  }



  @Override
  public void onListEndScrolling(RecyclerView view) {
    super.onListEndScrolling(view);

    syncVisibleEventsWithDebouncer();
  }

  /**
   * Collapses bursts of calls into one sync 3000 ms after the last one.
   */
  Debouncer syncEventsDebouncer = new Debouncer(3000);

  public void syncVisibleEventsWithDebouncer() {
    // Nothing to do when the first visible date was already checked, so no start callback is sent
    // either.
    if(getFirstDateToCheck(/** force update **/false) == null) return;

    // The start callback goes out right away, before the debounce delay runs out, so the UI can
    // show progress.
    if(mPagesDaysAdapterListener != null) mPagesDaysAdapterListener.onCalendarEventsStartUpdate();

    syncEventsDebouncer.call(new Runnable() {
      @Override
      public void run() {
        syncVisibleEvents(false);
      }
    });
  }

  /**
   * forceUpdate skips both the already-checked test and the 5-second throttle; when there is no
   * date to sync, the end callback still fires so any progress shown is cleared.
   */
  public void syncVisibleEvents(boolean forceUpdate) {
    Long startDate = getFirstDateToCheck(forceUpdate);

    if(startDate != null) syncEvents(startDate, forceUpdate);
    else if(mPagesDaysAdapterListener != null) mPagesDaysAdapterListener.onCalendarEventsEndUpdate();
  }


  long lastSync = 0;

  public void syncEvents(long pageDate, boolean forceUpdate) {
    // sync every 5 seconds
    if(!forceUpdate && (System.currentTimeMillis() - lastSync) < 5000) {
      if(mPagesDaysAdapterListener != null) mPagesDaysAdapterListener.onCalendarEventsEndUpdate();
      return;
    }

    // Stamped before the async work, so calls made during a running sync are throttled too.
    lastSync = System.currentTimeMillis();

    DBManager.async(new DBManager.Transaction() {
      @Override
      public void execute(Realm realm) {
        final long t =System.currentTimeMillis();

        // getNearPageDate reports whether a request was started; its completion is posted to the
        // list's thread before any UI is touched.
        boolean syncStarted = new EEventDAO().getNearPageDate(realm, pageDate, forceUpdate, new BaseServerDAO.WebTransaction() {
          @Override
          public void onComplete(final EResponse response) {
            getRecyclerView().post(new Runnable() {
              @Override
              public void run() {
                // Code 303 is handled as changed data and refreshes the view, without sending the
                // end callback here; any other code ends the update and logs the elapsed seconds.
                if(response.code == 303) notifyDataSetChanging();
                else{
                  if (mPagesDaysAdapterListener != null)
                    mPagesDaysAdapterListener.onCalendarEventsEndUpdate();
                  eLog.i("EVENTDAO", "ENDS AFTER " + ((System.currentTimeMillis() - t) /1000f));
                }
              }
            });
          }
        });

        if(syncStarted && mPagesDaysAdapterListener != null) mPagesDaysAdapterListener.onCalendarEventsStartUpdate();
      }
    });
  }


  public Long getFirstDateToCheck(boolean forceUpdate){
    long time;
    // Planner mode uses the midpoint of the last range requested, journal uses the first visible
    // row, and with no RecyclerView the current time is used.
    if(isCalendarViewEnabled()) time = plannerLastDateToCheck;
    else if(getRecyclerView() != null) time = getDateBy(getFirstAndLastVisiblePosition(getRecyclerView())[0]);
    else time =  System.currentTimeMillis();
    long startPageDate = EResource.convertToPageDate(time);

    // return the start time only if the time is not yet checked
    if(!forceUpdate) {
      // The raw time, not the page date, is what gets checked.
      if(EEventDAO.dateAlreadyChecked(time)) return null;
      else return startPageDate;
    }
    else return startPageDate;
  }





  //********************* PLANNER **********************************************/
  private PlannerEventsHelper eventsHelper = new PlannerEventsHelper() {
    // Planner fragments call this for each displayed range: it records the range's midpoint day
    // for later syncs, triggers a debounced sync and filters events in a background transaction.
    @Override
    public void getEvents(long from, long to, @NonNull OnEventsResultsListener callback) {
      // store the last dates to check
      plannerLastDateToCheck = new MSDate((from + to) / 2).getStartOfDay().toMillis();

      // reset trigger to sync events
      syncVisibleEventsWithDebouncer();

      // filter events
      DBManager.async(new DBManager.Transaction() {
        @Override
        public void execute(Realm realm) {
          // This uses the cached hidden calendars, or loads them here without storing them, since
          // notifyDataSetChanging resets the shared set to null after every data change.
          Set<String> hidden = hiddenCalendars;
          if (hidden == null) hidden = new ECalendarDAO().findAllHidden();

          PlannerEventDAO.getEventsSync(realm, from, to, hidden, mViewType, callback);
        }
      });
    }
  };
  /**
   * Midnight of the middle of the last planner range, read by getFirstDateToCheck.
   */
  long plannerLastDateToCheck = System.currentTimeMillis();
  PlannerFragmentHolderBase currentFragment;
  /**
   * Volatile because the planner's background transaction reads it while notifyDataSetChanging
   * clears it.
   */
  volatile Set<String> hiddenCalendars = null;


  /**
   * Returns the page holding the event's first position, or null when the event is null, invalid
   * or has no parent.
   */
  public static EResource getParentFrom(Realm realm, EResource event) {
    if(event != null && event.isValid()) {
      EPosition position = event.getFirstPosition();
      if(position != null && position.getParentId() != null) return new EPageDAO().find(realm, position.getParentId());
    }

    return null;
  }


  /**
   * One listener is shared by all four result sets; each change is moved onto the main queue
   * before the refresh.
   */
  RealmChangeListener resultsListener = new RealmChangeListener<RealmResults<EResource>>() {
    @Override
    public void onChange(RealmResults<EResource> results) {
      ThreadQueue.main().async(new Runnable() {
        @Override
        public void run() {
          notifyDataSetChanging();
        }
      });
    }
  };



  @Override
  public void startResultsObserver() {
    super.startResultsObserver();

    // Each call adds the listener again, so every start needs a matching stop.
    pagesResults.addChangeListener(resultsListener);
    calendarsResults.addChangeListener(resultsListener);
    eventsResults.addChangeListener(resultsListener);
    virtualTasksResults.addChangeListener(resultsListener);
  }

  @Override
  public void stopResultsObserver() {
    super.stopResultsObserver();

    pagesResults.removeChangeListener(resultsListener);
    calendarsResults.removeChangeListener(resultsListener);
    eventsResults.removeChangeListener(resultsListener);
    virtualTasksResults.removeChangeListener(resultsListener);
  }

  @Override
  public void notifyDataSetChanging() {
    // Skipped while the socket is still processing data; hiddenCalendars also stays cached in that
    // case.
    if(EMainSocket.getInstance().isProcessingData()) return;

    // Cleared so the next binding or planner query reloads the hidden calendars.
    hiddenCalendars = null;
    if(isCalendarViewEnabled()) plannerDataSetChanging();
    else super.notifyDataSetChanging();
  }


  View mPlannerHolder;


  public void setupCalendarView(View holder) {
    mPlannerHolder = holder;
  }

  public boolean isCalendarViewEnabled() {
    // Throws if no holder was set through the constructor or setupCalendarView.
    return mPlannerHolder.getVisibility() == View.VISIBLE;
  }

  /**
   * Builds a new planner holder each time, wires its event source, click handling and UI
   * callbacks, and then swaps it in.
   */
  public void loadCalendarView(final int calendarView){
    PlannerFragmentHolderBase holder = getFragmentsHolder(calendarView);
    holder.setEventsHelper(eventsHelper);
    holder.setDayClickListener(new PlannerClickListener() {
      @Override
      public void onHourClick(View view, long time) {
        // Hour clicks pass no view; unlike list binding, these handlers call mOnDayClickListener
        // without a null check.
        mOnDayClickListener.onDayClick(EResource.convertToPageDate(time), false, null);
      }

      @Override
      public void onDayClick(View dayView, long date) {
        mOnDayClickListener.onDayClick(EResource.convertToPageDate(date), false, dayView);
      }

      @Override
      public void onEventClick(View view, PlannerEvent event) {
        // The planner event id is cast to String and looked up in the adapter's own Realm.
        EResource content = new EResourceDAO().find(mDB, (String) event.getId());
        if(content != null) ContentMenu.open(view.getContext(), content, view);
      }

    });
    holder.setPlannerUICallbacks(new PlannerUICallbacks() {
      @Override
      public void toggleGoToTodayVisibility(boolean show) {

      }

      @Override
      public void currentWeekChanged(int weekOfYear) {
      }

      @Override
      public void currentMonthChanged(long firstDayOfMonth) {
        // Month -1 marks a planner change, where the list sends a 0-based Calendar.MONTH.
        if(mPagesDaysAdapterListener != null) mPagesDaysAdapterListener.notifyDateChange(firstDayOfMonth, -1);
      }
    });

    setFragment(holder);
  }

  public PlannerFragmentHolderBase getFragmentsHolder(int calendarView){
    // Any value other than week produces a month holder.
    if(calendarView == PLANNER_VIEW_TYPE_WEEK) return new PlannerWeekFragmentsHolder();
    else return new PlannerMonthFragmentsHolder();
  }

  public void setFragment(PlannerFragmentHolderBase fragment) {
    try {
      // Makes sure an arguments bundle exists before the fragment is committed.
      if(fragment.getArguments() == null) fragment.setArguments(new Bundle());

      mFragmentManager.beginTransaction()
          .replace(R.id.planner_holder, fragment)
          .commitAllowingStateLoss();
      currentFragment = fragment;
    }
    catch (Exception exc){
      eLog.i("PagesDaysAdapter", "Planner fragment not set: " + exc);
    }
  }

  public void plannerDataSetChanging(){
    // Does nothing until a planner fragment has been set.
    if(currentFragment != null) currentFragment.refreshEvents();
  }

  public void plannerGoToToday(){
    if(currentFragment != null) currentFragment.goToToday();
  }

  //******END PLANNER ****/

  public interface PagesDaysAdapterListener {
    /**
     * month is a 0-based Calendar.MONTH from the list, or -1 from the planner.
     */
    void notifyDateChange(long timeMillis, int month);
    void onCalendarEventsStartUpdate();
    void onCalendarEventsEndUpdate();
  }

  public interface OnDayLongClickListener {
    void onDayLongClick(View view, long date);
  }
}
