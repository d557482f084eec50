/*
 * Lists the calendars that are not read-only from the local Realm database and hands the one the
 * user picks to a caller-supplied listener, then closes. A writable edo calendar is returned at
 * once, and another writable calendar only through the premium-feature gate. A non-writable
 * calendar whose permission can be updated opens a dialog that starts a Google calendar sync. The
 * listener lives in a static field set by getIntentActivity, so it is shared by all instances. The
 * adapter's Realm observer is attached 500 ms after resume and removed on pause, and it reloads
 * the list on each change.
 */
package io.edo.agenda.app.section_settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.db.ECalendarDAO;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.LoginGoogleBaseActivity;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Colors;
import io.edo.utils.Strings;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;

public class CalendarsPickerActivity extends LoginGoogleBaseActivity {

  @BindView(R.id.my_recycler_view) RecyclerView mRecyclerView;
  @BindView(R.id.bt_close) ImageButton mButtonClose;
  @BindView(R.id.fab) FloatingActionButton mFab;

  /**
   * Static, so it outlives the activity; it is only ever assigned in getIntentActivity and is
   * never cleared in this class.
   */
  private static CalendarsListener mCalendarListener;

  CalendarsAdapter calendarsAdapter;
  /**
   * Keeps the last posted start runnable so removeObservers can cancel it if the activity pauses
   * within the 500 ms delay.
   */
  private Runnable mStartObserverRunnable;

  public static void start(Context context, CalendarsListener listener) {
    context.startActivity(getIntentActivity(context, listener));
  }

  /**
   * Stores the listener before the activity exists; the new-task flag lets callers start it from a
   * context that is not an activity.
   */
  public static Intent getIntentActivity(Context context, CalendarsListener calendarListener) {
    mCalendarListener = calendarListener;
    Intent intent = new Intent(context, CalendarsPickerActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_calendars_picker);

    // loadUITheme looks views up by id, so it must run after setContentView.
    loadUITheme();


    mButtonClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    mFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        syncGoogleCalendar(true);
      }
    });


    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    calendarsAdapter = new CalendarsAdapter(c, mRecyclerView);
    mRecyclerView.setAdapter(calendarsAdapter);
    calendarsAdapter.setOnItemClickListener(new BaseAdapterRV.OnItemClickListener<EResource, CalendarsAdapter.ViewHolder>() {
      @Override public void onItemClick(CalendarsAdapter.ViewHolder viewHolder, final EResource calendar, int position) {
        // Only writable calendars can be chosen; edo calendars skip the premium gate, while other
        // writable ones reach the listener only through the runnable given to runPremiumFeature.
        if (calendar.isWritableCalendar()) {
          if (calendar.isEdoCalendar()) {
            if (mCalendarListener != null) mCalendarListener.onCalendarSelected(calendar);
            finish();
          } else {
            AgendaUI.runPremiumFeature(c, "writableCalendar",
                new Runnable() {
                  @Override public void run() {
                    if (mCalendarListener != null) mCalendarListener.onCalendarSelected(calendar);
                    finish();
                  }
                }
            );
          }
        } else {
          // A non-writable calendar whose permission cannot be updated gives no response to the
          // tap. Null title or account name become empty strings in the message, while the dialog
          // title gets the raw title.
          if (calendar.canUpdateCalendarPermission()) {
            String eventName = calendar.getTitle() != null ? calendar.getTitle() : "";
            String eventAccountName = calendar.getAccountName() != null ? calendar.getAccountName() : "";
            final EdoDialog edoDialog = new EdoDialog(c, false);
            edoDialog.setTitle(calendar.getTitle());
            edoDialog.setMessage(Strings.get(R.string.nonWritableCalendar, eventName, eventAccountName));
            edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // The dialog is dismissed before the sync starts, so the sync's own UI does not
                // appear behind it.
                edoDialog.dismiss();
                syncGoogleCalendar(true);
              }
            });
            edoDialog.show();
          }
        }
      }

      // Returning false leaves long presses unconsumed.
      @Override public boolean onItemLongClick(CalendarsAdapter.ViewHolder viewHolder, EResource calendar, int position) {

        return false;
      }
    });

  }


  @Override
  public void onResume() {
    super.onResume();
    addObservers();
  }

  @Override
  public void onPause() {
    super.onPause();
    removeObservers();
  }

  /**
   * The adapter observer starts half a second after resume, posted on the recycler view.
   */
  public void addObservers() {
    mRecyclerView.postDelayed(mStartObserverRunnable = new Runnable() {
      @Override
      public void run() {
        calendarsAdapter.startResultsObserver();
      }
    }, 500);
  }

  public void removeObservers() {
    // Cancelling the pending runnable first keeps a late start from re-attaching listeners after
    // pause; stopResultsObserver is called whether or not the start had run.
    mRecyclerView.removeCallbacks(mStartObserverRunnable);
    calendarsAdapter.stopResultsObserver();
  }

  @Override
  public void onGoogleLoginComplete(String email) {
    // After a Google login all calendar data is synced, and the Realm change listener then
    // refreshes the list.
    App.syncAllCalendarData(c, null);
  }

  @Override
  public ActivityStyle getActivityStyleType() {
    return ActivityStyle.editor;
  }

  @Override
  public void loadUITheme() {
    super.loadUITheme();
    setStatusBarColor(ETheme.barBackgroundColor);
    findViewById(R.id.ll_toolbar).setBackgroundColor(ETheme.barBackgroundColor);
    ETheme.setThemeColors((ImageButton) findViewById(R.id.bt_close), true);
    ETheme.setThemeColors((TextView) findViewById(R.id.tv_title), true);

    mRecyclerView.setBackgroundColor(ETheme.backgroundColor);
  }

  /**
   * Wraps the base context with Sydalio, so strings in this activity are looked up through it.
   */
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(Sydalio.wrap(newBase));
  }

  public interface CalendarsListener {
    void onCalendarSelected(EResource calendar);
  }

  /**
   * Holds a live Realm query of calendars that are not read-only and shows it through
   * BaseAdapterRV, starting from an empty list that load() replaces.
   */
  public static class CalendarsAdapter extends BaseAdapterRV<EResource, CalendarsAdapter.ViewHolder> {

    BaseActivity activityContext;
    RealmResults<EResource> mCalendars;

    public CalendarsAdapter(BaseActivity activityContext, RecyclerView rv) {
      super(rv, new ArrayList<EResource>());
      this.activityContext = activityContext;
      mCalendars = new ECalendarDAO().findAllNotReadOnly(activityContext.getDB()).findAll();
      load();
    }

    public void load() {
      setItems(mCalendars, false);
    }

    public void reload(Activity activity) {
      // Realm change callbacks and other callers may reach this off the UI thread, so the refresh
      // is posted to the given activity.
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          load();
          notifyDataSetChanging();
        }
      });
    }

    @Override
    public void startResultsObserver() {
      super.startResultsObserver();
      // A new anonymous listener is added on each start and no reference is kept, which is why
      // stopResultsObserver removes all listeners from the results.
      mCalendars.addChangeListener(new RealmChangeListener<RealmResults<EResource>>() {
        @Override
        public void onChange(RealmResults<EResource> element) {
          reload(activityContext);
        }
      });
    }

    @Override
    public void stopResultsObserver() {
      super.stopResultsObserver();
      // Realm results become invalid once their Realm is closed, so removing listeners is skipped
      // in that case.
      if (mCalendars != null && mCalendars.isValid()) {
        mCalendars.removeAllChangeListeners();
      }
    }

    @Override public int getViewType(int position, EResource data) {
      int viewType = super.getViewType(position, data);

      return viewType;
    }

    @Override
    public int getLayoutRes(int viewType) {
      return R.layout.list_item_calendar;
    }

    @Override
    public ViewHolder getViewHolder(View view, int viewType) {
      return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, EResource element, int position) {
      // Null items are left unbound, so the holder keeps whatever it showed before.
      if (element != null) holder.setContent(element, position, isSelected(position));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
      public final TextView textView;
      public final View colorView;
      public final TextView tvSubTitle;

      public ViewHolder(View layout) {
        super(layout);
        textView = (TextView) layout.findViewById(R.id.textView);
        colorView = (View) layout.findViewById(R.id.colorView);
        tvSubTitle = (TextView) layout.findViewById(R.id.tv_subtitle);
      }

      public void setContent(EResource calendarResource, int position, boolean selected) {
        // An invalidated resource leaves the row untouched, including any previous content in a
        // recycled holder.
        if (calendarResource.isValid()) {
          boolean isEdoCalendar = calendarResource.isEdoCalendar();
          String calendarName = calendarResource.getName();
          // Non-edo calendars always get a non-empty "Google: " subtitle, even when the account
          // name is null, so the subtitle hides only if the localized edo string is empty.
          String calendarDetails = isEdoCalendar ? Strings.get(R.string.yourCalendarOnEdoAgenda) : "Google: " + calendarResource.getAccountName();
          int calendarColor = calendarResource.getUIColor(Integer.valueOf(ETheme.tintColor));

          if (Strings.isNotEmpty(calendarName)) {
            Sydalio.setText(textView, calendarName);
          } else {
            Sydalio.setText(textView, null);
          }
          if (Strings.isNotEmpty(calendarDetails)) {
            Sydalio.setText(tvSubTitle, calendarDetails);
            tvSubTitle.setVisibility(View.VISIBLE);
          } else {
            tvSubTitle.setVisibility(View.GONE);
          }

          // A colour of -1 from getUIColor hides the swatch instead of painting it.
          if (calendarColor != -1) {
            colorView.setBackgroundColor(calendarColor);
            colorView.setVisibility(View.VISIBLE);
          } else {
            colorView.setVisibility(View.GONE);
          }
          textView.setTextColor(ETheme.tintColor);

          // Non-writable calendars get a red subtitle, matching the rule that tapping them does
          // not select them.
          if (calendarResource.isWritableCalendar()) {
            tvSubTitle.setTextColor(ETheme.valueColor);
          } else {
            tvSubTitle.setTextColor(Colors.get(R.color.edo_red_2));
          }
        }


      }
    }
  }
}
