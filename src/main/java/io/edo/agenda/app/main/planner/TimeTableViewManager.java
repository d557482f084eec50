/*
 * Drives a day timetable view and its week header. It colours both views, links their selection
 * and scroll listeners to each other and to a date label, and feeds the timetable planner events
 * one day at a time from a PlannerEventDAO. Three live Realm result sets (pages, events, virtual
 * tasks) share one change listener, which re-registers the day provider on the main thread, but
 * only after load() has set isLoaded. The DAO's days-loaded callback calls reloadUI, which runs
 * load() once and then loadEvents(). setCurrentDate moves the view and sets didMoveToFirstDate,
 * which is passed on to every later getEventsForDate call.
 */
package io.edo.agenda.app.main.planner;

import android.graphics.RectF;
import android.widget.TextView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.db.PlannerEventDAO;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EEventDAO;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.ETaskDAO;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.ui.views.calendar.timeline.TimeTableDayView;
import io.edo.ui.views.calendar.timeline.TimeTableWeekHeaderView;
import io.edo.utils.Colors;
import io.edo.utils.MSDate;
import io.edo.utils.ThreadQueue;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TimeTableViewManager {

  // Set once setCurrentDate has moved the view to a date
  boolean didMoveToFirstDate = false;
  TimeTableDayView mWeekView;
  TimeTableWeekHeaderView mWeekHeaderView;
  TextView tvDate;

  PlannerEventDAO dao;

  BaseActivity activityContext;

  RealmResults<EResource> pagesResults;
  RealmResults<EResource> eventsResults;
  RealmResults<EResource> virtualTasksResults;

  /**
   * Shared by all three result sets, so one registration covers pages, events and virtual tasks.
   * Work is posted to the main thread because it touches the view, and it is skipped until load()
   * has wired the listeners.
   */
  RealmChangeListener resultsListener = new RealmChangeListener<RealmResults<EResource>>() {
    @Override
    public void onChange(final RealmResults<EResource> pages) {
      ThreadQueue.main().async(new Runnable() {
        @Override
        public void run() {
          if (isLoaded) {
            loadEvents();
          }
        }
      });
    }
  };

  public TimeTableViewManager(BaseActivity activityContext, TimeTableDayView timeTableDayView, TimeTableWeekHeaderView weekHeaderView, TextView tvDate) {
    this.activityContext = activityContext;
    this.mWeekView = timeTableDayView;
    this.mWeekHeaderView = weekHeaderView;
    this.tvDate = tvDate;

    loadUITheme();

    // These are live Realm results, so they pick up later changes, but no listener is attached
    // until startResultsObserver runs.
    pagesResults = new EPageDAO().query(this.activityContext.getDB()).findAll().sort("date");
    eventsResults = new EEventDAO().query(this.activityContext.getDB()).findAll();
    virtualTasksResults = new ETaskDAO().queryVirtual(this.activityContext.getDB()).findAll();

    dao = new PlannerEventDAO(1, 14);
    // Each batch of days the DAO finishes loading triggers reloadUI, so the timetable asks again
    // for the days it shows.
    dao.setDaysLoadedListener(new PlannerEventsHelper.DaysLoadedListener() {
      @Override
      public void onEvents(HashMap<Long, List<PlannerEvent>> events) {
        reloadUI();
      }
    });
  }

  public void setHorizontalSwipeEnabled(boolean value) {
    mWeekView.setHorizontalSwipeEnabled(value);
  }

  /**
   * Adds the same listener instance that stopResultsObserver removes, so the two calls must be
   * paired. Calling start twice without a stop registers the listener again on each result set.
   */
  public void startResultsObserver() {
    pagesResults.addChangeListener(resultsListener);
    eventsResults.addChangeListener(resultsListener);
    virtualTasksResults.addChangeListener(resultsListener);
  }

  public void stopResultsObserver() {
    pagesResults.removeChangeListener(resultsListener);
    eventsResults.removeChangeListener(resultsListener);
    virtualTasksResults.removeChangeListener(resultsListener);
  }

  public void open() {

  }

  boolean isLoaded = false;

  /**
   * Runs its body only on the first call, with the guard set before any wiring. It shows today as
   * the weekday name plus the date, opens the content menu for a clicked event, and keeps the
   * timetable, the header and the date label in step.
   */
  public void load() {
    if (!isLoaded) {
      isLoaded = true;

      MSDate currentDate = new MSDate();
      Sydalio.setText(tvDate, currentDate.toString("EEEE") + " " + currentDate.toString());

      // Set EventLongPressListener events.
      mWeekView.setEventLongPressListener(new TimeTableDayView.EventLongPressListener() {
        @Override public void onEventLongPress(PlannerEvent plannerEvent, RectF rectF) {
        }
      });

      // Set EventClickListener.
      mWeekView.setOnEventClickListener(new TimeTableDayView.EventClickListener() {
        @Override public void onEventClick(PlannerEvent plannerEvent, RectF eventRect) {
          // The event id is looked up as a resource, and a deleted or invalidated resource is
          // ignored, so tapping a stale event does nothing.
          EResource resource = new EResourceDAO().find(activityContext.getDB(), plannerEvent.getId());
          if (resource != null && resource.isValid()) {
            ContentMenu.open(activityContext, resource, null);
          }
        }
      });

      // Set ScrollListener.
      mWeekView.setScrollListener(new TimeTableDayView.ScrollListener() {
        @Override public void onFirstVisibleDayChanged(Calendar calendar, Calendar calendar1) {
        }

        @Override
        public void onSelectedDateChange(Calendar workingDay) {
          // The header and label follow the timetable's selected day, using the same
          // weekday-plus-date format as the initial label.
          mWeekHeaderView.setSelectedDay(workingDay);
          MSDate currentDate = new MSDate(workingDay.getTimeInMillis());
          Sydalio.setText(tvDate, currentDate.toString("EEEE") + " " + currentDate.toString());
        }
      });

      mWeekHeaderView.setDateSelectedChangeListener(new TimeTableWeekHeaderView.DateSelectedChangeListener() {
        @Override public void onDateSelectedChange(Calendar oldDay, Calendar selectedDay) {
          mWeekView.goToDate(selectedDay);
        }
      });

      // When the header scrolls to another week, the timetable jumps back to the header's
      // still-selected day, which keeps the two views on the same date.
      mWeekHeaderView.setScrollListener(new TimeTableWeekHeaderView.ScrollListener() {
        @Override public void onFirstVisibleDayChanged(Calendar oldFirstVisibleDay, Calendar newFirstVisibleDay) {
          mWeekView.goToDate(mWeekHeaderView.getSelectedDay());
        }
      });
    }
  }


  /**
   * Each call installs a new day provider, so the view then pulls its events through
   * loadEventDescriptorsForDate for every day it needs.
   */
  private void loadEvents() {
    mWeekView.setDayChangeListener(new TimeTableDayView.DayChangeListener() {
      @Override
      public List<PlannerEvent> onDayChange(Calendar workingDay) {
        return loadEventDescriptorsForDate(workingDay);
      }
    }, true);
  }

  /**
   * Runs synchronously on the main thread. The first call also performs load(); both branches end
   * by refreshing the event provider.
   */
  public void reloadUI() {
    ThreadQueue.main(activityContext).sync(new Runnable() {
      @Override
      public void run() {
        if (!isLoaded) {
          load();
          loadEvents();
        } else {
          loadEvents();
        }
      }
    });
  }

  /**
   * Converts epoch milliseconds to a Calendar and moves the timetable there. It then asks the DAO
   * to load events for that date and marks that a first date has been set.
   */
  public void setCurrentDate(long date) {
    Calendar cc = Calendar.getInstance();
    cc.setTimeInMillis(date);

    mWeekView.goToDate(cc);
    dao.loadEvents(date, true);

    didMoveToFirstDate = true;
  }

  public List<PlannerEvent> loadEventDescriptorsForDate(Calendar date) {
    // Until setCurrentDate has run, the flag passed to the DAO is false.
    return dao.getEventsForDate(date, didMoveToFirstDate);
  }

  /**
   * Applies the current ETheme colours to the header, date label and timetable. It runs from the
   * constructor before any data is loaded, and calling it again repaints with whatever ETheme
   * holds at that time.
   */
  public void loadUITheme() {
    mWeekHeaderView.setBackgroundColor(ETheme.barBackgroundColor);
    mWeekHeaderView.setHeaderDayLabelTextColor(ETheme.valueColor);
    mWeekHeaderView.setFocusTextColor(Colors.get(R.color.edo_red_2));
    mWeekHeaderView.setFocusBackgroundColor(ETheme.valueColor);
    mWeekHeaderView.setFocusSameDayBackgroundColor(ETheme.valueColor);
    mWeekHeaderView.setFocusSameDayTextColor(ETheme.tintColor);
    mWeekHeaderView.setHeaderWeekLabelTextColor(ETheme.valueColor);

    tvDate.setTextColor(ETheme.tintColor);
    tvDate.setBackgroundColor(ETheme.backgroundColor);

    mWeekView.setDayBackgroundColor(ETheme.backgroundColor);
    mWeekView.setEventTextColor(ETheme.valueColor);
    mWeekView.setHeaderColumnBackgroundColor(ETheme.backgroundColor);
    mWeekView.setHourTextColor(ETheme.valueColor);
    mWeekView.setHeaderRowBackgroundColor(ETheme.backgroundColor);
    mWeekView.setTodayBackgroundColor(ETheme.backgroundColor);
    mWeekView.setTodayHeaderTextColor(ETheme.tintColor);
    mWeekView.setHourSeparatorColor(ETheme.dividerColor);
  }
}
