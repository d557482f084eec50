/*
 * Shows a read-only detail screen for one calendar event passed in as JSON. start() puts the
 * serialized event into the launching intent. onCreate() rebuilds the event, resolves its parent
 * calendar, swaps in the stored device copy when one exists, colors the header and fills a
 * RecyclerView with property rows. Each load method returns one row or null, and reloadList()
 * assembles the non-null rows in a fixed order. The floating button opens the event externally,
 * opens the editor, or shows a read-only dialog that offers a Google sync. A map view for the
 * location row is built lazily; once the address is centered, a second reloadList() adds it, and
 * the activity's lifecycle calls are forwarded to it.
 */
package io.edo.agenda.app.content_editors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.ui.adapters.EventPropertyAdapter;
import io.edo.agenda.ui.adapters.EventPropertyAdapter.EventProperty;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.ECalendarDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EEvents;
import io.edo.db.EResource;
import io.edo.db.EResourceContact;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.LoginGoogleBaseActivity;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.utils.Activities;
import io.edo.ui.utils.DateUIUtils;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.Dimensions;
import io.edo.utils.ExternalApps;
import io.edo.utils.Lists;
import io.edo.utils.Locations;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventInfoActivity extends LoginGoogleBaseActivity {

    /**
     * Action code for the open-with row; onListItemClick routes it to openWith().
     */
    public static final int ACTION_OPEN_EXTERNALLY = 201;

    @BindView(R.id.ll_title_container)
    LinearLayout llTitleContainer;

    @BindView(R.id.bt_close)
    ImageButton ibClose;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.my_recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.fab)
    FloatingActionButton fab;

    @BindView(R.id.colorView)
    View colorView;

    /**
     * Created lazily by loadLocation and kept only once the address was centered on the map; while
     * null it is left out of the location row and the lifecycle forwarding.
     */
    MapView mMapView;

    /**
     * Built from the intent JSON and possibly replaced by its stored device copy in onCreate;
     * stays null when the intent carries no JSON.
     */
    EResource event;
    /**
     * Null when the event has no parent id or no matching calendar is found; null hides the
     * calendar row and sends the button to the web-link branch.
     */
    EResource calendar;

    /**
     * The intent is built and started inside the DBManager.sync transaction callback. NEW_TASK
     * lets a non-activity context start it. With a fromView, that view is paired with the shared
     * name colorView for a scene transition into the header color strip. Any exception is caught
     * and ignored, so a failed launch has no visible effect.
     */
    public static void start(final Context context, final EResource event, final View fromView) {
        try {
            DBManager.sync(new DBManager.Transaction() {
                @Override
                public void execute(Realm db) {
                    Intent intent = new Intent(context, EventInfoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("CONTENT_JSON", event.toJson());
                    if (fromView != null) {
                        Pair<View, String> p1 = Pair.create(fromView, "colorView");
                        Activities.startActivityWithSceneTransition(context, intent, p1);
                    } else {
                        context.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_info);
        loadUITheme();

        // prepare data
        String eventJSON = getIntent().getExtras().getString("CONTENT_JSON");
        // A missing extra leaves event null, so the whole block below is skipped and only the
        // close button gets wired.
        if (eventJSON != null) {
            event = EResource.fromJson(eventJSON);
        }

        // get calendar
        if (event != null) {

            // Only the first parent id is taken as the calendar.
            String calId = event.getParentId(0);
            if (calId != null) {
                // Device events are matched by id against the device calendar list; if several
                // match, the last one wins.
                if (event.isDeviceResource()) {
                    List<EResource> deviceCalendars = new ECalendarDAO().findAllDeviceCalendars(c.getDB());
                    for (EResource localCal : deviceCalendars) {
                        if (calId.equals(localCal.getId())) {
                            calendar = localCal;
                        }
                    }
                } else {
                    calendar = new ECalendarDAO().find(c.getDB(), calId);
                }
            }

            // For device events the stored record is preferred, but the start, end and all-day
            // values from the passed event are copied onto it first, so the times shown are the
            // ones the caller passed.
            if(event.isDeviceResource()) {
                EResource dbEvent = EEventDAO.findDeviceEventById(""+event.getDeviceEventId());
                if(dbEvent != null) {
                    dbEvent.setStartDate(event.getLocalStartDate());
                    dbEvent.setEndDate(event.getLocalEndDate());
                    dbEvent.setAllDay(event.isAllDay());
                    event = dbEvent;
                }
            }

            // populate header
            Sydalio.setText(tvTitle, event.getName());
            TextViews.setDefaultBoldTypeface(tvTitle);

            // The header color comes from the event, with the theme accent color passed in; the
            // text and icon color is whichever of the two tint colors getVisibleColor picks
            // against that background.
            int backgroundColor = event.getUIColor(ETheme.accentColor);
            int textColor = Colors.getVisibleColor(backgroundColor,
                Colors.tintColorPrimary,
                Colors.tintColorSecondary);

            setStatusBarColor(backgroundColor);
            // Light status-bar mode is switched on only for light backgrounds, so the status-bar
            // icons stay readable.
            setStatusBarLightMode(Colors.isLight(backgroundColor));

            llTitleContainer.setBackgroundColor(backgroundColor);

            colorView.setBackgroundColor(backgroundColor);

            Views.setTintColor(ibClose, textColor);
            tvTitle.setTextColor(textColor);

            fab.setBackgroundTintList(Colors.getColorStateListFrom(backgroundColor));
            Views.setTintColor(fab, textColor);
            // Device events get an open-with icon because the button opens them externally instead
            // of editing them.
            fab.setImageDrawable(event.isDeviceResource() ? Icons.openWith() : Icons.edit());

            // init list
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            reloadList();

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Branch order matters: device events always open externally; otherwise a
                    // known calendar decides between editing and the read-only dialog; with no
                    // calendar, only an event with a web link reacts, and the tap does nothing
                    // when there is no link.
                    if (event.isDeviceResource()) {
                        openWith();
                        finish();

                    } else if (calendar != null) {
                        if (calendar.isWritableCalendar()) {
                            // Calendars for which isEdoCalendar is true open the editor directly;
                            // other writable calendars go through runPremiumFeature, with the same
                            // editor launch as its callback.
                            if (calendar.isEdoCalendar()) {
                                EventEditorActivity.start(c, null, event);
                                finish();
                            } else {
                                AgendaUI.runPremiumFeature(c, "writableEvent", new Runnable() {
                                    @Override
                                    public void run() {
                                        EventEditorActivity.start(c, null, event);
                                        finish();
                                    }
                                });
                            }
                        } else {

                            // Null title and account become empty strings for the formatted
                            // message; the dialog title itself is set from the raw title.
                            String calendarName = calendar.getTitle() != null ? calendar.getTitle() : "";
                            String accountName = calendar.getAccountName() != null ? calendar.getAccountName() : "";

                            final EdoDialog edoDialog = new EdoDialog(c, false);
                            edoDialog.setTitle(calendar.getTitle());
                            edoDialog.setMessage(Strings.get(R.string.nonWritableEvent, calendarName, accountName));
                            edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    edoDialog.dismiss();
                                    // The dialog is dismissed before syncGoogleCalendar(true)
                                    // starts.
                                    syncGoogleCalendar(true);
                                }
                            });
                            edoDialog.show();
                        }

                    } else {
                        if (event.getWebLink() != null) {
                            ExternalApps.openWebLink(c, event.getWebLink());
                            finish();
                        }
                    }
                }
            });

        }

        // Wired outside the event block so the screen can always be closed, even when no event was
        // parsed.
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Prefers the event's web link, then the calendar app at the device event id, then the
     * calendar app at the start date. Exceptions thrown on any of these paths are caught and
     * ignored.
     */
    public void openWith() {
        try {
            if (event.getWebLink() != null) {
                ExternalApps.openWebLink(c, event.getWebLink());
            } else {
                Long eid = event.getDeviceEventId();
                if (eid != null) {
                    ExternalApps.openCalendarByEventId(c, eid);
                } else {
                    ExternalApps.openCalendarDate(c, event.getLocalStartDate());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds every row from the current event, calendar and map state and installs a new
     * adapter, so it can be called again; loadLocation's map callback does so. Row order is fixed:
     * date and time (always present), alarms, location, description, calendar, attendees,
     * open-with (always present).
     */
    public void reloadList() {
        List<EventProperty> properties = new ArrayList<>();
        properties.add(loadDateAndTime());

        EventProperty alarms = loadAlarms();
        if (alarms != null) {
            properties.add(alarms);
        }

        EventProperty location = loadLocation();
        if (location != null) {
            properties.add(location);
        }

        EventProperty description = loadDescription();
        if (description != null) {
            properties.add(description);
        }

        EventProperty cal = loadCalendar();
        if (cal != null) {
            properties.add(cal);
        }

        EventProperty attendees = loadAttendees();
        if (attendees != null) {
            properties.add(attendees);
        }

        EventProperty openWith = loadOpenWith();
        if (openWith != null) {
            properties.add(openWith);
        }

        EventPropertyAdapter eventPropertyAdapter = new EventPropertyAdapter(mRecyclerView, properties);
        mRecyclerView.setAdapter(eventPropertyAdapter);
        eventPropertyAdapter.setOnItemClickListener(new BaseAdapterRV.OnItemClickListener<EventProperty, EventPropertyAdapter.ViewHolder>() {
            @Override
            public void onItemClick(EventPropertyAdapter.ViewHolder viewHolder, EventProperty content, int position) {
                onListItemClick(viewHolder, content, position);
            }

            @Override
            public boolean onItemLongClick(EventPropertyAdapter.ViewHolder viewHolder, EventProperty content, int position) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });
    }

    public void onListItemClick(final EventPropertyAdapter.ViewHolder viewHolder, final EventProperty content, int position) {
        // Actions other than the two handled here, such as the -1 used by most rows, fall through
        // with no effect.
        switch (content.action) {
            // location row: open the address in maps
            case 104:
                ExternalApps.openMapsByAddress(c, event.getLocation());
                break;

            case ACTION_OPEN_EXTERNALLY:
                openWith();
                break;
        }
    }

    /**
     * The title holds a date, or a date plus time, and the subtitle holds a time range, the
     * all-day label or an end date. When either date is missing, only the start date is used; when
     * both are missing, both strings stay empty.
     */
    private EventProperty loadDateAndTime() {

        String timeOnlyStart = "";
        String dateOnlyStart = "";
        String timeOnlyEnd = "";

        if (event.getLocalStartDate() == null || event.getLocalEndDate() == null) {
            if (event.getLocalStartDate() != null) {
                MSDate aDate = new MSDate(event.getLocalStartDate());
                timeOnlyStart = aDate.getTimeString();
                dateOnlyStart = aDate.toString();
                if (event.isAllDay()) {
                    timeOnlyStart = Strings.get(R.string.allDay);
                }
            }

        } else {
            MSDate startDate = new MSDate(event.getLocalStartDate());
            // The displayed end comes from EEvents.getEndDateForUI, while the same-day test below
            // uses the raw end date.
            MSDate endDate = new MSDate(EEvents.getEndDateForUI(event));
            timeOnlyStart = startDate.getTimeString();
            timeOnlyEnd = endDate.getTimeString();

            if (startDate.isSameDay(event.getLocalEndDate())) {
                dateOnlyStart = startDate.toString();
                if (event.isAllDay()) {
                    timeOnlyStart = Strings.get(R.string.allDay);

                } else {
                    // If start and end format to the same time string, only one time is shown
                    // instead of a range that repeats it.
                    if (!timeOnlyStart.equals(timeOnlyEnd)) {
                        timeOnlyStart = timeOnlyStart + " - " + timeOnlyEnd;
                    }
                }
            } else {
                if (event.isAllDay()) {
                    dateOnlyStart = startDate.toString();
                    // True only when the displayed end is exactly midnight: hour plus minute is
                    // zero only when both are zero, since neither can be negative.
                    boolean exact24Hours = (endDate.get(Calendar.HOUR_OF_DAY) + endDate.get(Calendar.MINUTE)) == 0;
                    // An all-day event spanning at most 24 hours (86,400,000 ms) and ending at
                    // midnight, e.g. 00:00 one day to 00:00 the next, shows the all-day label.
                    // Otherwise the subtitle is the end date, unless it formats the same as the
                    // start date.
                    if (event.getLocalEndDate() - event.getLocalStartDate() <= 24 * 3600 * 1000 && exact24Hours) {
                        timeOnlyStart = Strings.get(R.string.allDay);
                    } else {
                        if (dateOnlyStart.equals(endDate.toString())) {
                            timeOnlyStart = Strings.get(R.string.allDay);
                        } else {
                            timeOnlyStart = endDate.toString();
                        }
                    }

                } else {
                    // Multi-day timed events put the start date and time in the title and the end
                    // date and time in the subtitle.
                    dateOnlyStart = startDate.toString() + " " + timeOnlyStart;
                    timeOnlyStart = endDate.toString() + " " + timeOnlyEnd;
                }
            }
        }


        // The event's time zone is appended after a <br> tag only when it differs from the user's
        // preferred zone.
        if (event.getTimezone() != null && !event.getTimezone().equals(CurrentUser.getPreferences().getTZ())) {
            timeOnlyStart += ("<br>" + event.getTimezone());
        }

        // Action -1: the row does nothing when tapped.
        return new EventProperty(
            AgendaIcons.calendar(ETheme.listIconColor, 18),
            dateOnlyStart,
            timeOnlyStart, -1);
    }



    /**
     * Returns null when there are no alarms. Alarms with a null advance are skipped, so the list
     * given to getAdvanceText can be empty even when alarms exist.
     */
    public EventProperty loadAlarms() {

        if (Lists.size(event.getAlarms()) > 0) {

            ArrayList<Long> advanceList = new ArrayList<>();
            for (EResource alarm : event.getAlarms()) {
                if (alarm.getAdvance() != null) {
                    advanceList.add(alarm.getAdvance());
                }
            }

            return new EventProperty(
                AgendaIcons.bellEmpty(ETheme.listIconColor, 18),
                DateUIUtils.getAdvanceText(c, advanceList, false), null, -1);
        }


        return null;
    }


    /**
     * Returns null for an empty location. Without a map, the first call starts building one and
     * returns the row without it; when the map callback succeeds, it stores the map and calls
     * reloadList, which comes back here and attaches the map view.
     */
    public EventProperty loadLocation() {

        if (Strings.isNotEmpty(event.getLocation())) {

            if(mMapView == null) {
                // Map
                final MapView mv = new MapView(c);
                // 200 dp tall, converted to pixels.
                Views.setFrame(mv, -1, (int)Dimensions.convertDpToPixelSize(200));
                // A MapView created in code needs its lifecycle calls made by hand, so onCreate
                // and onResume run before getMapAsync.
                mv.onCreate(null);
                mv.onResume();
                mv.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {

                        MapsInitializer.initialize(getApplicationContext());
                        // The view is kept only if the address could be centered; otherwise it is
                        // paused and destroyed, and the row stays text-only.
                        if (Locations.centerGoogleMapByAddress(googleMap, event.getLocation())) {
                            mMapView = mv;
                            reloadList();
                        } else {
                            mMapView = null;
                            mv.onPause();
                            mv.onDestroy();
                        }
                    }
                });
            }

            List<View> locationViews = new ArrayList<>();
            if(mMapView != null) {
                locationViews.add(mMapView);
            }

            // Action 104 makes a tap open the address in a maps app through onListItemClick.
            return new EventProperty(
                AgendaIcons.location(ETheme.listIconColor, 18),
                event.getLocation(), null, locationViews,
                104);
        }

        return null;
    }

    public EventProperty loadDescription() {
        // isNotBlank also drops whitespace-only text, unlike the isNotEmpty check used for the
        // location.
        if (Strings.isNotBlank(event.getText())) {
            return new EventProperty(
                AgendaIcons.text(ETheme.listIconColor, 18),
                event.getText(), null, -1);
        }
        return null;
    }

    public EventProperty loadAttendees() {
        int count = Lists.size(event.getAttendees());
        if (count > 0) {

            List<View> attendeeViews = new ArrayList<>();
            for (EResourceContact eResourceContact : event.getAttendees()) {

                // Each attendee gets its own inflated contact view, passed to the row as extra
                // views; the row title is NUMguests filled with the count, e.g. 3 for three
                // attendees.
                EventPropertyAdapter.ContactViewHolder contactViewHolder = new EventPropertyAdapter.ContactViewHolder(getLayoutInflater().inflate(R.layout.list_item_event_contact, null));
                contactViewHolder.setContent(eResourceContact);

                attendeeViews.add(contactViewHolder.itemView);
            }

            return new EventProperty(
                AgendaIcons.contacts(ETheme.listIconColor, 18),
                Strings.get(R.string.NUMguests, "" + count), null, attendeeViews, -1);
        }

        return null;
    }

    public EventProperty loadCalendar() {

        // Calendars for which isEdoCalendar is true get the localized own-calendar subtitle, and
        // others get "Google: " plus the account; device calendars override this with the bare
        // account name. A subtitle that contains the title, e.g. a calendar named after its
        // account, is dropped.
        if (calendar != null) {
            // event from EdoAgenda
            boolean edoIcon = calendar.isEdoCalendar();
            String title = calendar.getName();
            String subTitle = edoIcon ? Strings.get(R.string.yourCalendarOnEdoAgenda) : ("Google: " + calendar.getAccountName());
            // event from Device calendar
            if(calendar.isDeviceResource()) {
                subTitle = calendar.getAccountName();
            }
            // hide the subtitle if it already contains the calendar name
            if(title != null && subTitle != null && subTitle.contains(title)) {
                subTitle = null;
            }

            return new EventProperty(
                AgendaIcons.calendarCheck(ETheme.listIconColor, 18),
                title, subTitle, -1);
        }

        return null;
    }

    public EventProperty loadOpenWith() {
        // Always returned, so the list always holds at least the date row and this one.
        return new EventProperty(Icons.openWith(ETheme.listIconColor, 18), Strings.get(R.string.openWith), null, ACTION_OPEN_EXTERNALLY);
    }

    @Override
    public void onResume() {
        // Resume is forwarded to the map after super; pause and destroy are forwarded before
        // super.
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
            // Cleared so the destroyed view is not forwarded to or reused.
            mMapView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so that string lookups go through Sydalio.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }

    @Override
    public void onGoogleLoginComplete(String resultMessage) {

        // After the Google login all calendar data is synced; on completion the screen restarts
        // itself on the UI thread with its original intent, which reloads the event and its
        // calendar. The response is not inspected.
        App.syncAllCalendarData(c, new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {

                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        c.finish();
                        c.startActivity(getIntent());
                    }
                });
            }
        });
    }

    @Override
    public void loadUITheme() {
        super.loadUITheme();
    }

    @Override
    public BaseActivity.ActivityStyle getActivityStyleType() {
        return BaseActivity.ActivityStyle.editor;
    }
}
