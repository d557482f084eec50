/*
 * Bridges calendar events from two sources: the Android device calendar, read through
 * CalendarContract, and the server and Realm store of resources of kind "edo#event".
 * getNearPageDate drives loading: it picks a month window around a page date with
 * getRangeToCheckWithDate, reloads device instances into the static deviceEvents list, widens the
 * daysCheckedStart/daysCheckedEnd markers, and then, when online, asks the server for events and
 * hands the same date window to ETaskDAO. Page views call filterAllEventsByPageDate, which merges
 * Realm rows for one day with device events served from the per-day deviceEventsCache and drops
 * events whose calendar is hidden. All device-side state is static and shared by every instance,
 * so resetCheckedDays or dropAllLocal must run before a full reload.
 */
package io.edo.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.google.gson.JsonElement;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EResponse;
import io.edo.db.support.DBManager;
import io.edo.db.support.EOperationParams;
import io.edo.edomobile.App;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.ObjectId;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class EEventDAO extends BaseDAO<EResource> {
    /**
     * Width of the load window in months; the window starts half of this many months before the
     * page month, and the same value sets how far a one-sided extension reaches.
     */
    public static int MAX_MONTHS_CACHED = 6;

    /**
     * Start of the span of millis already loaded from the device; 0 means nothing has been checked
     * yet, and every range check treats 0 as that empty state.
     */
    public static long daysCheckedStart = 0;
    public static long daysCheckedEnd = 0;
    /**
     * Per-day result lists keyed by the UTC page date passed to findDeviceEventsByPageDate; they
     * are filled lazily and cleared only when loadDeviceEvents starts from an empty deviceEvents
     * list.
     */
    public static ConcurrentHashMap<Long, List<EResource>> deviceEventsCache = new ConcurrentHashMap<>();
    /**
     * Accumulated device instances across all loaded windows; loadDeviceInstancesFrom appends to
     * this same list rather than replacing it.
     */
    public static List<EResource> deviceEvents = new ArrayList<>();

    public static final String[] INSTANCE_PROJECTION = new String[]{
            CalendarContract.Instances._ID,//0
            CalendarContract.Instances.EVENT_ID,//1
            CalendarContract.Instances.CALENDAR_ID,//2
            CalendarContract.Instances.TITLE,//3
            CalendarContract.Instances.BEGIN,//4
            CalendarContract.Instances.END,//5
            CalendarContract.Instances.ALL_DAY,//6
            CalendarContract.Instances.EVENT_TIMEZONE,//7
            CalendarContract.Instances.CALENDAR_COLOR,//8
            CalendarContract.Instances.EVENT_COLOR,//9
    };
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.CALENDAR_COLOR,
            CalendarContract.Events.EVENT_COLOR,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.OWNER_ACCOUNT,
            CalendarContract.Events.HAS_ATTENDEE_DATA,
            CalendarContract.Events.ORGANIZER,
    };
    public static final String[] ATTENDEE_PROJECTION = new String[]{
            CalendarContract.Attendees._ID, //0
            CalendarContract.Attendees.EVENT_ID, //1
            CalendarContract.Attendees.CALENDAR_ID, //2
            CalendarContract.Attendees.ATTENDEE_IDENTITY, //3
            CalendarContract.Attendees.ATTENDEE_EMAIL, //4
            CalendarContract.Attendees.ATTENDEE_NAME, //5
            CalendarContract.Attendees.SELF_ATTENDEE_STATUS, //6
            CalendarContract.Attendees.ATTENDEE_TYPE, //7
            CalendarContract.Attendees.ATTENDEE_STATUS, //8
    };
    /**
     * These indexes follow INSTANCE_PROJECTION order for the first ten columns.
     */
    private static final int PROJECTION_INSTANCE_ID_INDEX = 0;
    private static final int PROJECTION_INSTANCE_EVENT_ID_INDEX = 1;
    private static final int PROJECTION_INSTANCE_CALENDAR_ID_INDEX = 2;
    private static final int PROJECTION_INSTANCE_TITLE_INDEX = 3;
    private static final int PROJECTION_INSTANCE_BEGIN_INDEX = 4;
    private static final int PROJECTION_INSTANCE_END_INDEX = 5;
    private static final int PROJECTION_INSTANCE_ALL_DAY_INDEX = 6;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_INSTANCE_EVENT_TIMEZONE_INDEX = 7;
    private static final int PROJECTION_INSTANCE_CALENDAR_COLOR_INDEX = 8;
    private static final int PROJECTION_INSTANCE_EVENT_COLOR_INDEX = 9;
    private static final int PROJECTION_INSTANCE_EVENT_LOCATION_INDEX = 10;
    private static final int PROJECTION_INSTANCE_DESCRIPTION_INDEX = 11;
    private static final int PROJECTION_INSTANCE_HAS_ATTENDEE_DATA_INDEX = 12;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_INSTANCE_ORGANIZER_INDEX = 13;
    /**
     * These follow EVENT_PROJECTION order, so location is column 6 and description column 10, not
     * the order the constants are declared in.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_CALENDAR_ID_INDEX = 1;
    private static final int PROJECTION_TITLE_INDEX = 2;
    private static final int PROJECTION_BEGIN_INDEX = 3;
    private static final int PROJECTION_END_INDEX = 4;
    private static final int PROJECTION_ALL_DAY_INDEX = 5;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_EVENT_TIMEZONE_INDEX = 7;
    private static final int PROJECTION_CALENDAR_COLOR_INDEX = 8;
    private static final int PROJECTION_EVENT_COLOR_INDEX = 9;
    private static final int PROJECTION_ORGANIZER_INDEX = 13;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_HAS_ATTENDEE_DATA_INDEX = 12;
    private static final int PROJECTION_DESCRIPTION_INDEX = 10;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 11;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_EVENT_LOCATION_INDEX = 6;
    /**
     * These follow ATTENDEE_PROJECTION order.
     */
    private static final int PROJECTION_ATTENDEE_ID_INDEX = 0;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_ATTENDEE_EVENT_ID_INDEX = 1;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_ATTENDEE_CALENDAR_ID_INDEX = 2;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_ATTENDEE_IDENTITY = 3;
    private static final int PROJECTION_ATTENDEE_EMAIL = 4;
    private static final int PROJECTION_ATTENDEE_NAME = 5;
    @SuppressWarnings("UnusedDeclaration")
    private static final int PROJECTION_ATTENDEE_SELF_ATTENDEE_STATUS = 6;
    private static final int PROJECTION_ATTENDEE_TYPE = 7;
    private static final int PROJECTION_ATTENDEE_STATUS = 8;

    public EEventDAO() {
        super();
    }

    public EEventDAO(boolean local) {
        super(local);
    }

    /**
     * Returns the span still to be loaded for a date, or null when the near window (previous month
     * through next month) is already inside the checked span and replaceRange is false. With
     * MAX_MONTHS_CACHED 6 and a June date, the full window runs from March 1 to the last
     * millisecond of December, and the near window runs from May 1 to the end of July. When part
     * of the near window lies outside the checked span, only the missing side is returned,
     * anchored on the existing marker so the loaded spans join up.
     */
    public static long[] getRangeToCheckWithDate(long date, boolean replaceRange) {
        long[] range;
        long start = new MSDate(date).add(Calendar.MONTH, -(MAX_MONTHS_CACHED / 2)).getFirstDayOfMonth().getStartOfDay().toMillis();
        long end = new MSDate(date).add(Calendar.MONTH, MAX_MONTHS_CACHED + 1).getFirstDayOfMonth().getStartOfDay().toMillis() - 1;
        long toCheckStart = new MSDate(date).add(Calendar.MONTH, -1).getFirstDayOfMonth().getStartOfDay().toMillis();
        long toCheckEnd = new MSDate(date).add(Calendar.MONTH, 2).getFirstDayOfMonth().getStartOfDay().toMillis() - 1;
        range = new long[]{start, end};
        // With no checked span yet, the full window is returned unchanged.
        if (daysCheckedStart != 0 && daysCheckedEnd != 0) {
            if (daysCheckedStart <= toCheckStart && toCheckEnd <= daysCheckedEnd) {
                if (!replaceRange) {
                    range = null;
                }
            } else if (toCheckEnd <= daysCheckedStart) {
                // Near window lies wholly before the checked span: load from the full window's
                // start up to the current checked start.
                range = new long[]{start, daysCheckedStart};
            } else if (toCheckStart < daysCheckedStart && daysCheckedStart < toCheckEnd) {
                // Near window straddles the checked start: extend backwards by a full
                // MAX_MONTHS_CACHED months from the checked start.
                range = new long[]{new MSDate(daysCheckedStart).add(Calendar.MONTH, -MAX_MONTHS_CACHED)
                        .getFirstDayOfMonth().getStartOfDay().toMillis(), daysCheckedStart};
            } else if (toCheckStart < daysCheckedEnd && daysCheckedEnd < toCheckEnd) {
                // Near window straddles the checked end: extend forwards from the checked end by
                // MAX_MONTHS_CACHED + 1 months.
                range = new long[]{daysCheckedEnd, new MSDate(daysCheckedEnd).add(Calendar.MONTH, MAX_MONTHS_CACHED + 1)
                        .getFirstDayOfMonth().getStartOfDay().toMillis()};
            } else if (toCheckStart >= daysCheckedEnd) {
                range = new long[]{daysCheckedEnd, end};
            }
        }
        return range;
    }

    /**
     * A date counts as checked only when getRangeToCheckWithDate, without replaceRange, finds
     * nothing left to load.
     */
    public static boolean dateAlreadyChecked(final long date) {
        long[] range = getRangeToCheckWithDate(date, false);
        return range == null;
    }

    /**
     * Zeroing both markers makes the next getRangeToCheckWithDate return the full window.
     * deviceEventsCache is left untouched here, and deviceEvents is cleared only when
     * eventImported is true.
     */
    public static void resetCheckedDays(boolean eventImported) {
        daysCheckedStart = 0;
        daysCheckedEnd = 0;
        if (eventImported) {
            deviceEvents.clear();
        }
    }

    /**
     * Widens the checked span to the union with [startDate, endDate], taking the smaller start and
     * the larger end, so loaded spans only grow until resetCheckedDays.
     */
    public static void setRangeChecked(final long startDate, final long endDate) {
        if (daysCheckedStart == 0 || daysCheckedStart > startDate) {
            daysCheckedStart = startDate;
        }
        if (daysCheckedStart == 0 || daysCheckedEnd < endDate) {
            daysCheckedEnd = endDate;
        }
    }

    /**
     * Synchronized on the class together with loadDeviceEvents, so a day's list is not built while
     * deviceEvents is being swapped. A cached list is returned as is, so callers share it.
     */
    public static synchronized List<EResource> findDeviceEventsByPageDate(final long date) {
        final List<EResource> eventsResponse;
        List<EResource> eventsCache = deviceEventsCache.get(date);
        if (eventsCache != null) {
            eventsResponse = eventsCache;
        } else {
            long startDate = MSDate.convertUTCDateToLocalDate(date);

            // Days outside the checked span get a fresh empty list that is not cached, so the same
            // day is searched again once its span has been loaded.
            if (daysCheckedStart > startDate || daysCheckedEnd < startDate) {
                //Events in local not loaded yet, no need to search
                eventsResponse = new ArrayList<>();
            } else {
                // Covers one local day, for example [00:00, next 00:00), and keeps events whose
                // appearsIn reports any presence in it.
                long endDate = startDate + DateUtils.DAY_IN_MILLIS;
                eventsResponse = new ArrayList<>();
                // Iterates over a copy because loadDeviceInstancesFrom can append to the shared
                // list.
                List<EResource> deviceEvents = new ArrayList<>(EEventDAO.deviceEvents);
                if( deviceEvents.size() > 0 ) {
                    for (EResource eventDevice : deviceEvents) {
                        if (eventDevice.appearsIn(startDate, endDate)) {
                            eventsResponse.add(eventDevice);
                        }
                    }
                }
                // Stored under the original UTC key, matching the lookup above.
                deviceEventsCache.put(date, eventsResponse);
            }
        }
        return eventsResponse;
    }

    /**
     * Cache entries are discarded only when the list was empty before this load; later loads that
     * add months keep earlier per-day entries.
     */
    public static synchronized List<EResource> loadDeviceEvents(long startDate, long endDate) {
        final boolean first = deviceEvents.size() == 0;

        // loadDeviceInstancesFrom appends into and returns the static list itself, so this
        // assignment keeps the same list object.
        deviceEvents = loadDeviceInstancesFrom(startDate, endDate);

        if (first) {
            deviceEventsCache.clear();
        }

        return deviceEvents;
    }

    /**
     * Appends each instance from the cursor to deviceEvents unless contains already finds an equal
     * one, then returns that shared list. A null cursor, when the calendar query failed, leaves
     * the list as it was.
     */
    public static List<EResource> loadDeviceInstancesFrom(long startDate, long endDate) {
        Cursor cursor = buildOriginalDeviceInstancesCursor(startDate, endDate);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                final EResource instance = loadDeviceInstanceFrom(cursor);
                if (instance != null && !deviceEvents.contains(instance)) deviceEvents.add(instance);
            }
            cursor.close();
        }
        return deviceEvents;
    }

    /**
     * The Instances URI takes the begin and end millis as appended path segments, which makes the
     * provider expand recurring events into single instances within that span. Any failure, such
     * as a missing calendar permission, yields null.
     */
    private static Cursor buildOriginalDeviceInstancesCursor(long begin, long end) {
        Cursor cursor = null;
        try {
            ContentResolver cr = App.getInstance().getContentResolver();

            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, begin);
            ContentUris.appendId(builder, end);

            cursor = cr.query(builder.build(), INSTANCE_PROJECTION, null, null,
                    CalendarContract.Instances.BEGIN + " ASC");
        } catch (Exception e) {
            // no access to the device calendar: treat as no instances
        }
        return cursor;
    }

    /**
     * Maps the current row of an INSTANCE_PROJECTION cursor to an outsourced resource with status
     * "local". The id joins the event id and the instance row id, for example "42-1007", so
     * instances of one recurring event stay distinct.
     */
    public static EResource loadDeviceInstanceFrom(Cursor cursor) {
        final String deviceCalendarId = String.valueOf(cursor.getLong(PROJECTION_INSTANCE_CALENDAR_ID_INDEX));
        final String deviceId = String.valueOf(cursor.getLong(PROJECTION_INSTANCE_ID_INDEX));
        final String deviceEventId = String.valueOf(cursor.getLong(PROJECTION_INSTANCE_EVENT_ID_INDEX));
        final String title = cursor.getString(PROJECTION_INSTANCE_TITLE_INDEX);
        long begin = cursor.getLong(PROJECTION_INSTANCE_BEGIN_INDEX);
        long end = cursor.getLong(PROJECTION_INSTANCE_END_INDEX);
        final boolean allDay = (cursor.getInt(PROJECTION_INSTANCE_ALL_DAY_INDEX) == 1);

        String eventTimezone = cursor.getString(PROJECTION_INSTANCE_EVENT_TIMEZONE_INDEX);
        final int calendarColor = cursor.getInt(PROJECTION_INSTANCE_CALENDAR_COLOR_INDEX);
        int eventColor = cursor.getInt(PROJECTION_INSTANCE_EVENT_COLOR_INDEX);
        // An event colour of 0 falls back to the calendar colour.
        if (eventColor == 0) eventColor = calendarColor;

        // Times stored in UTC, as the timezone string shows, are shifted to local time so that day
        // matching in findDeviceEventsByPageDate lines up.
        if (eventTimezone != null && (eventTimezone.equalsIgnoreCase("UTC") || eventTimezone.contains("id=UTC"))) {
            begin = MSDate.convertUTCDateToLocalDate(begin);
            end = MSDate.convertUTCDateToLocalDate(end);
        }

        final String id = deviceEventId + "-" + deviceId;
        final EResource eventResource = EEvents.create(title, begin, end, allDay, null, Colors.toHex(eventColor));
        eventResource.setId(id);
        eventResource.setOutsource(true);
        eventResource.setStatus("local");

        // The calendar is attached as the parent of the event's first position;
        // filterAllEventsByPageDate matches hidden calendars against that parent id.
        EPosition calendarPosition = new EPosition();
        EResource calendar = new EResource();
        calendar.setId(deviceCalendarId);
        calendar.setKind("edo#calendar");
        calendarPosition.setParent(calendar, null);
        List<EPosition> positions = new ArrayList<>();
        positions.add(calendarPosition);
        eventResource.setPositions(positions);

        return eventResource;
    }

    /**
     * Returns null when the query fails or finds no row, and closes the cursor in both of the
     * cases where one exists.
     */
    public static EResource findDeviceEventById(final String eventId) {
        EResource resource = null;
        Cursor cursor = buildDeviceEventCursorById(eventId);
        if (cursor != null && cursor.moveToFirst()) {
            resource = loadDeviceEventFrom(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return resource;
    }

    private static Cursor buildDeviceEventCursorById(final String id) {
        Cursor cursor = null;
        try {
            ContentResolver cr = App.getInstance().getContentResolver();
            String selection = "(" + CalendarContract.Events._ID + " = ?)";
            String[] selectionArgs = new String[]{id};
            cursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);
        } catch (Exception e) {
            // no access to the device calendar: treat as not found
        }
        return cursor;
    }

    /**
     * Maps an EVENT_PROJECTION row, unlike loadDeviceInstanceFrom, and adds location, description,
     * organizer and timezone. The id joins the event row id with the begin time after any UTC
     * shift, for example "42-1700000000000".
     */
    public static EResource loadDeviceEventFrom(Cursor cursor) {
        final String deviceId = String.valueOf(cursor.getLong(PROJECTION_ID_INDEX));
        final String deviceCalendarId = String.valueOf(cursor.getLong(PROJECTION_CALENDAR_ID_INDEX));
        final String title = cursor.getString(PROJECTION_TITLE_INDEX);
        long begin = cursor.getLong(PROJECTION_BEGIN_INDEX);
        long end = cursor.getLong(PROJECTION_END_INDEX);
        final boolean allDay = (cursor.getInt(PROJECTION_ALL_DAY_INDEX) == 1);

        String location = cursor.getString(PROJECTION_EVENT_LOCATION_INDEX);
        String eventTimezone = cursor.getString(PROJECTION_EVENT_TIMEZONE_INDEX);
        final int calendarColor = cursor.getInt(PROJECTION_CALENDAR_COLOR_INDEX);
        final int eventColor = cursor.getInt(PROJECTION_EVENT_COLOR_INDEX);
        String description = cursor.getString(PROJECTION_DESCRIPTION_INDEX);
        cursor.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
        final boolean hasAttendees = cursor.getInt(PROJECTION_HAS_ATTENDEE_DATA_INDEX) == 1;
        String organizer = cursor.getString(PROJECTION_ORGANIZER_INDEX);
        int color = (eventColor != 0) ? eventColor : calendarColor;

        // The timezone is normalised to "UTC" whenever a UTC form is found, so later readers see a
        // single spelling.
        if (eventTimezone != null && (eventTimezone.equalsIgnoreCase("UTC") || eventTimezone.contains("id=UTC"))) {
            eventTimezone = "UTC";
            begin = MSDate.convertUTCDateToLocalDate(begin);
            end = MSDate.convertUTCDateToLocalDate(end);
        }

        final String id = deviceId+ "-" + begin;
        final EResource eventResource = EEvents.create(title, begin, end, allDay, null, Colors.toHex(color));
        eventResource.setId(id);
        eventResource.setOutsource(true);
        eventResource.setStatus("local");
        eventResource.setLocation(location);
        eventResource.setText(description);
        eventResource.setCreatedBy(organizer);
        eventResource.setTimezone(eventTimezone);

        EPosition calendarPosition = new EPosition();
        EResource calendar = new EResource();
        calendar.setId(deviceCalendarId);
        calendar.setKind("edo#calendar");
        calendarPosition.setParent(calendar, null);
        List<EPosition> positions = new ArrayList<>();
        positions.add(calendarPosition);
        eventResource.setPositions(positions);

        // Attendees are queried only when the provider flags the event as having attendee data;
        // this must run after setCreatedBy, because organizer detection compares against it.
        if (hasAttendees) {
            eventResource.setAttendees(loadDeviceAttendeesFrom(eventResource));
        }

        return eventResource;
    }

    /**
     * Returns null on any query failure, which loadDeviceAttendeesFrom treats as no attendees.
     */
    private static Cursor buildDeviceAttendeesCursorByEvent(String eventId) {
        Cursor cursor = null;
        try {
            ContentResolver cr = App.getInstance().getContentResolver();
            String selection = "(" + CalendarContract.Attendees.EVENT_ID + " = ?)";
            String[] selectionArgs = new String[]{eventId};
            cursor = cr.query(CalendarContract.Attendees.CONTENT_URI, ATTENDEE_PROJECTION, selection, selectionArgs, null);
        } catch (Exception e) {
            // no access to the device calendar: treat as no attendees
        }
        return cursor;
    }

    /**
     * Builds one contact per attendee row of the resource's device event and also stores the list
     * on the resource. When the query fails, an empty list is returned and the resource is left
     * unchanged.
     */
    public static List<EResourceContact> loadDeviceAttendeesFrom(EResource resource) {
        final List<EResourceContact> attendees = new ArrayList<>();
        Cursor acursor = buildDeviceAttendeesCursorByEvent(resource.getDeviceEventId()+"");
        if (acursor != null) {
            while (acursor.moveToNext()) {
                EResourceContact contact = new EResourceContact();
                // Each contact gets a new generated id, so ids differ every time attendees are
                // reloaded.
                contact.setId(new ObjectId().toString());
                contact.setEmail(acursor.getString(PROJECTION_ATTENDEE_EMAIL));
                contact.setDisplayName(acursor.getString(PROJECTION_ATTENDEE_NAME));
                // An attendee is marked as organizer only when its email equals the resource's
                // createdBy exactly.
                contact.setOrganizer((contact.getEmail() != null && contact.getEmail().equals(resource.getCreatedBy())));
                contact.setOptional(acursor.getInt(PROJECTION_ATTENDEE_TYPE) == CalendarContract.Attendees.TYPE_OPTIONAL);

                String status;
                // Maps provider status codes to the strings used elsewhere; any value not listed
                // becomes "needsAction".
                switch (acursor.getInt(PROJECTION_ATTENDEE_STATUS)) {
                    case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                        status = "tentative";
                        break;
                    case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                        status = "accepted";
                        break;
                    case 2:
                        status = "declined";
                        break;
                    default:
                        status = "needsAction";
                        break;
                }
                contact.setResponseStatus(status);
                attendees.add(contact);
            }
            acursor.close();
            resource.setAttendees(attendees);
        }
        return attendees;
    }

    @Override
    public Class<EResource> getModelClass() {
        return EResource.class;
    }

    @Override
    public synchronized RealmQuery<EResource> query(Realm realm) {
        return super.query(realm).equalTo("kind", "edo#event");
    }

    @Override
    public synchronized void dropAllLocal(Realm realm) {
        EEventDAO.resetCheckedDays(false);
        super.dropAllLocal(realm);
        ETaskDAO tDao = new ETaskDAO();
        tDao.dropAllVirtualLocal(realm);
    }

    /**
     * ignoreChecks is true in getNearToday, so the window is refetched even if it was marked
     * checked.
     */
    public synchronized void dropAllAndRegetNearToday(Realm realm, BaseServerDAO.WebTransaction callback) {
        dropAllLocal(realm);
        getNearToday(realm, callback);
    }

    public synchronized void dropAllAndRegetNear(Realm realm, long date, BaseServerDAO.WebTransaction callback) {
        dropAllLocal(realm);
        getNearPageDate(realm, date, true, callback);
    }

    public synchronized void getNearToday(Realm realm, final BaseServerDAO.WebTransaction callback) {
        final long today = System.currentTimeMillis();
        getNearPageDate(realm, EResource.convertToPageDate(today), true, callback);
    }

    /**
     * Returns false, after answering the callback with 303, when the window is already loaded or
     * the device is offline; it returns true once the server request has been sent. Device events
     * are always refreshed before the server call, and the callback hears 303 at that point, so
     * callers can redraw local data first.
     */
    public synchronized boolean getNearPageDate(Realm realm, final long date, boolean ignoreChecks, final BaseServerDAO.WebTransaction callback) {
        // The page date is UTC-based; the window is computed on the local equivalent.
        final long localDate = MSDate.convertUTCDateToLocalDate(date);
        long[] range = getRangeToCheckWithDate(localDate, ignoreChecks);
        if (range == null) {
            if (callback != null) callback.onComplete(new EResponse(303));
            return false;
        }
        long startDate = range[0];
        long endDate = range[1];
        // For a window from March 1 to 23:59:59.999 on December 31 this gives 305 whole days, so
        // limit below becomes 306 to include the last day.
        long days = Days.daysBetween(new DateTime(startDate), new DateTime(endDate)).getDays();

        eLog.v("EVENT_LOADER", "PARAMS: \n-localDate: " + new MSDate(startDate).toString(true)
                + "\n-startDate: " + new MSDate(startDate).toString(true)
                + "\n-endDate: " + new MSDate(endDate).toString(true)
        );
        final EOperationParams params = new EOperationParams();
        params.date = EResource.convertToPageDate(startDate);
        params.offset = -1;
        params.limit = (int) (days + 1);
        params.timezone = MSDate.getDeviceTimezoneId();

        eLog.w("EVENT_LOADER", "PARAMS: \n-date: " + MSDate.fromUTC(params.date).toString(true) + "\n-offset: "
                + params.offset + " = " + MSDate.fromUTC(params.date).add(Calendar.DAY_OF_YEAR, params.offset).toString(true)
                + "\n-limit: " + params.limit + " = " + MSDate.fromUTC(params.date).add(Calendar.DAY_OF_YEAR, params.limit).toString(true)
        );

        final BaseServerDAO.WebTransaction transaction = callback;

        // When auto-hide mode is on, device calendars are reloaded before their events.
        if (ECalendarDAO.isAutoHideModeEnabled()) {
            ECalendarDAO cDao = new ECalendarDAO();
            cDao.findAllDeviceCalendars(realm);
        }
        loadDeviceEvents(startDate, endDate);
        // Markers are widened only after the device load, so findDeviceEventsByPageDate never
        // reports a day as loaded before its events are in the list.
        setRangeChecked(startDate, endDate);

        if (callback != null) {
            callback.onComplete(new EResponse(303));
        }
        if (!AndroidOS.isInternetOn(App.getInstance())) {
            return false;
        }

        EActivity activity = EActivity.findAllActivity("edo#event");
        activity.setFilter(params);

        executeRequestAsync(activity, new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                if( response != null ) {
                    // A server reason of "Insufficient Permission" turns off external calendar
                    // sync for the user inside a database transaction; tasks are fetched
                    // afterwards in every case, including a null response.
                    if ("Insufficient Permission".equals(response.getReason())) {
                        DBManager.sync(new DBManager.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                EUserDAO ud = new EUserDAO();
                                ud.setExternalCalendarSync(realm, false);
                            }
                        });
                    }
                }
                ETaskDAO tDao = new ETaskDAO();
                // Tasks use the same date, offset and limit as the event request, so both cover
                // the same window.
                tDao.getNearPageDate(params.date, params.offset, params.limit, transaction);
            }
        });

        return true;
    }

    public List<EResource> findAllEventsByPageDate(Realm realm, Set<String> hideCalendars, long date) {
        return filterAllEventsByPageDate(realm, query(realm).findAll(), hideCalendars, date);
    }

    /**
     * Combines stored events overlapping the day with device events for the same page date; device
     * lists come from findDeviceEventsByPageDate and may be empty until their span is loaded.
     */
    public static List<EResource> filterAllEventsByPageDate(Realm realm,
                                                     RealmResults<EResource> eventsResult, Set<String> hiddenCalendars,
                                                     long date) {
        List<EResource> events = new ArrayList<>();
        RealmResults<EResource> eventsDB = filterByPageDate(eventsResult, date);

        if (Lists.size(eventsDB) > 0) {
            events.addAll(eventsDB);
        }

        List<EResource> deviceEvents = EEventDAO.findDeviceEventsByPageDate(date);
        events.addAll(deviceEvents);

        // Only events whose first position has a parent id can be hidden; events without positions
        // or parents are always kept.
        if( hiddenCalendars != null && hiddenCalendars.size() > 0 ) {
            List<EResource> auxList = new ArrayList<>();
            for (EResource event : events) {
                boolean show = true;
                if( Lists.size(event.getPositions()) > 0 && event.getPositions().get(0).getParentId() != null ) {
                    show = !hiddenCalendars.contains(event.getPositions().get(0).getParentId());
                }
                if (show) {
                    auxList.add(event);
                }
            }
            return auxList;
        }
        return events;
    }

    /**
     * Keeps non-deleted events that overlap the local day, starting before its last millisecond
     * and ending after its midnight. An event from 23:00 the previous day to 01:00 is included,
     * while one ending exactly at midnight is not.
     */
    private static RealmResults<EResource> filterByPageDate(RealmResults<EResource> eventsResult, final long date) {
        long localDate = MSDate.convertUTCDateToLocalDate(date);
        return eventsResult.where().notEqualTo("status", "deleted").beginGroup().lessThan("startDate", localDate + DateUtils.DAY_IN_MILLIS - 1).and().greaterThan("endDate", localDate).endGroup().findAll();
    }

    @Override
    public synchronized void upsert(Realm realm, EResource resource, boolean cascade, BaseServerDAO.WebTransaction transaction) {
        upsertToServer(resource, transaction);
    }

    public void update(Realm realm, EResource event) {
    }

    /**
     * Sends the update activity only when this DAO is not in local mode; in local mode nothing
     * happens and the callback is never called.
     */
    public void update(Realm realm, EResource eventNew, BaseServerDAO.WebTransaction callback) {
        if (!local) {
            EActivity activity;
            activity = EActivity.updateActivity(eventNew, null);
            executeRequestAsync(activity, callback);
        }
    }

    /**
     * Removes the series and its occurrences from Realm first, then sends a delete for the
     * recurrence id, with endCondition passed as the activity's entity.
     */
    public void deleteAllOccurrences(Realm realm, String recurrenceId, JsonElement endCondition, BaseServerDAO.WebTransaction callback) {
        deleteLocalByRecurrenceId(realm, recurrenceId);
        EActivity activity = EActivity.deleteActivity(null);
        activity.setEntityId(recurrenceId);
        activity.setEntityKind("edo#event");
        activity.setEntity(endCondition);
        executeRequestAsync(activity, callback);
    }

    /**
     * Matches the master event by its _id as well as every occurrence that points to it through
     * recurrenceId, and deletes them with cascade.
     */
    public void deleteLocalByRecurrenceId(Realm realm, String recurrenceId) {
        delete(realm, query(realm).equalTo("_id", recurrenceId)
                .or().equalTo("recurrenceId", recurrenceId), true, null);
    }

    /**
     * Fetches the series master when the event is an occurrence, otherwise the event itself;
     * transaction must be non-null, because the response is passed straight to it.
     */
    public synchronized void getOriginalFrom(EResource event, final BaseServerDAO.WebTransaction transaction) {
        String id = event.getId();
        if (event.getRecurrenceId() != null) {
            id = event.getRecurrenceId();
        }
        EActivity task = EActivity.findActivity(id, event.getKind());
        task.setEntity(event);
        task.setEntityId(id);
        ERequest.asyncExecute(task, new ERequest.ResponseListener() {
            @Override
            public void onResponse(EResponse response) {
                transaction.onComplete(response);
            }
        });
    }
}
