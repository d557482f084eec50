/*
 * Keeps calendars as EResource records of kind "edo#calendar" and keeps calendar settings in
 * Preferences: the hidden calendar ids, the default calendar id and the auto-hide flag. For server
 * sync, dropAllAndReget wraps the base reget and turns off the user's external calendar sync on an
 * "Insufficient Permission" reason. syncAllData resets the flags, runs that reget, and then regets
 * the events near today. Device calendars are read from the Android calendar provider, turned into
 * read-only EResource objects that are never stored, possibly hidden by duplicate name, and
 * sorted. The auto-hide flag links syncAllData, which sets it, to findAllDeviceCalendars, which
 * uses it once and then clears it.
 */
package io.edo.db;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.app.ActivityCompat;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.support.DBManager;
import io.edo.edomobile.App;
import io.edo.utils.Colors;
import io.edo.utils.Preferences;
import io.edo.utils.UINotificationManager;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ECalendarDAO extends BaseDAO<EResource> {

    public static final String PREF_AUTO_HIDE = "auto_hide";
    public static final String TYPE_EDO = "edo";
    public static final String TYPE_GOOGLE = "google";
    public static final String ROLE_READ = "read";
    public static final String ROLE_WRITE = "write";
    public static final String ROLE_AUTH_TO_WRITE = "auth_to_write";
    public static final String DEVICE_CALENDARS_UPDATE = "LOCAL_CALENDARS_UPDATE";
    public static final String PREF_DEFAULT_USER_CALENDAR_ID = "defaultUserCalendarId";

    /**
     * Preferences key for the set of hidden calendar ids; findAllHidden reads it and
     * updateVisibility rewrites it.
     */
    private static final String HIDDEN_CALENDARS = "hidden_calendars";

    @Override
    public Class<EResource> getModelClass() {
        return EResource.class;
    }

    public ECalendarDAO() {
        super();
    }

    public ECalendarDAO(boolean local) {
        super(local);
    }

    @Override
    public synchronized RealmQuery<EResource> query(Realm realm) {
        // Every query from this DAO goes through this filter, including findAllNotReadOnly and the
        // name scan in findAllDeviceCalendars, so records of other kinds never appear.
        return super.query(realm).equalTo("kind", "edo#calendar");
    }

    public RealmQuery<EResource> findAllNotReadOnly(Realm realm) {
        // Keeps calendars whose role is not "read", such as "write" or "auth_to_write".
        return query(realm).notEqualTo("role", ROLE_READ);
    }

    /**
     * This method deletes all calendars then fetches them from the server.<br/>
     * On an "Insufficient Permission" response the external calendar sync of the user is disabled.
     */
    public synchronized void dropAllAndReget(Realm realm, final BaseServerDAO.WebTransaction transaction) {
        super.dropAllAndReget(realm, "edo#calendar", new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                // The reason must match "Insufficient Permission" exactly. A null response skips
                // the sync switch and still reaches the caller.
                if (response != null && "Insufficient Permission".equals(response.getReason())) {
                    // The external sync flag is cleared through its own DBManager.sync transaction
                    // before the caller's callback is invoked.
                    DBManager.sync(new DBManager.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            new EUserDAO().setExternalCalendarSync(realm, false);
                        }
                    });
                }
                // The caller's callback is optional here.
                if (transaction != null)
                    transaction.onComplete(response);
            }
        });
    }

    /**
     * This method enables the auto hide mode and resets the events checked days.<br/>
     * Then deletes all calendars and the events near today, and fetches them from the server.
     */
    public synchronized void syncAllData(Realm realm, final BaseServerDAO.WebTransaction transaction) {
        // Enabling auto-hide makes the next findAllDeviceCalendars pass hide device calendars with
        // duplicate names. That method clears the flag again after reading the cursor.
        ECalendarDAO.setAutoHideMode(true);
        EEventDAO.resetCheckedDays(false);
        dropAllAndReget(realm, new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                // The event reget starts only after the calendar reget completes, in a separate
                // async transaction. The calendar response itself is not passed on; the caller
                // hears only from the event reget.
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        new EEventDAO().dropAllAndRegetNearToday(realm, new BaseServerDAO.WebTransaction() {
                            @Override
                            public void onComplete(EResponse response) {
                                // A response with code 303 is not forwarded, so the caller is
                                // notified only for other codes.
                                if (response.code != 303)
                                    transaction.onComplete(response);
                            }
                        });
                    }
                });
            }
        });
    }

    public synchronized Set<String> findAllHidden() {
        Preferences preferences = new Preferences();
        // A missing or empty stored set becomes a new empty HashSet, so callers always get a
        // non-null set they can add to.
        Set<String> result = preferences.getValues(HIDDEN_CALENDARS, null);

        if (result == null || result.size() <= 0)
            result = new HashSet<>();

        return result;
    }

    public synchronized void updateVisibility(final Realm realm, final String id, final boolean visible,
                                              boolean updateRecord) {
        Preferences preferences = new Preferences();
        // Hiding adds the id at most once. Showing removes it, and removing an id that is not
        // there changes nothing.
        Set<String> hiddenCalendars = preferences.getValues(HIDDEN_CALENDARS, null);

        if (hiddenCalendars == null)
            hiddenCalendars = new HashSet<>();

        if (visible) {
            hiddenCalendars.remove(id);
        } else {
            if (!hiddenCalendars.contains(id)) {
                hiddenCalendars.add(id);
            }
        }
        // The whole set is written back on every call, even when nothing changed.
        preferences.put(HIDDEN_CALENDARS, hiddenCalendars);
        // With updateRecord false, only the hidden-id preference changes. findAllDeviceCalendars
        // calls it that way for device calendars, which have no stored record.
        if (updateRecord) {
            updateValues(realm, id, new UpdateTransaction<EResource>() {
                @Override
                public void update(EResource record) {
                    if (record != null) {
                        // The stored record's archived flag mirrors the hidden state: hidden means
                        // archived.
                        record.setArchived(!visible);
                    }
                }

                @Override
                public void onUpdateCompleted(EResource record) {
                    // A null record here leads to a DEVICE_CALENDARS_UPDATE broadcast instead of a
                    // record update.
                    if (record == null)
                        UINotificationManager.sendBroadcast(DEVICE_CALENDARS_UPDATE);
                }
            });
        }
    }

    public static void setDefaultUserCalendarId(String calendarId) {
        Preferences preferences = new Preferences();
        preferences.put(PREF_DEFAULT_USER_CALENDAR_ID, calendarId);
    }

    public static String getDefaultUserCalendarId() {
        Preferences preferences = new Preferences();
        return preferences.getString(PREF_DEFAULT_USER_CALENDAR_ID);
    }

    public static void setAutoHideMode(boolean enabled) {
        Preferences preferences = new Preferences();
        preferences.put(PREF_AUTO_HIDE, enabled);
    }

    public static boolean isAutoHideModeEnabled() {
        Preferences preferences = new Preferences();
        // The default is true, so auto-hide is active until something stores false.
        return preferences.getBoolean(PREF_AUTO_HIDE, true);
    }

    public static boolean hasdeviceCalendarsAthorization() {
        // Checked at runtime against the app context. findAllOriginalDeviceCalendars queries the
        // provider only when this returns true.
        return ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Projection array; the indices below point into it.
    public final static String[] CALENDAR_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
            CalendarContract.Calendars.CALENDAR_COLOR                 // 4
    };

    /**
     * Each index must match the position of its column in CALENDAR_PROJECTION; reordering the
     * array means updating these.
     */
    protected final static int PROJECTION_ID_INDEX = 0;
    private final static int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private final static int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private final static int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    protected final static int PROJECTION_COLOR_INDEX = 4;

    /**
     * Returns an empty list when permission is missing or the provider query fails. Otherwise it
     * returns one EResource per provider row, sorted by EEvents.compareCalendars.
     */
    public List<EResource> findAllDeviceCalendars(Realm realm) {
        List<EResource> result = new ArrayList<>();
        Cursor cursor = findAllOriginalDeviceCalendars();
        if (cursor != null) {
            List<String> eventsNames = new ArrayList<>();
            boolean autoHideMode = isAutoHideModeEnabled();
            if (autoHideMode) {
                // Seeds the duplicate-name list with the names of the stored calendar records. The
                // query is already limited to the calendar kind, whatever the variable names say.
                List<EResource> allEvents = query(realm).findAll();
                for (EResource event : allEvents) {
                    if (event.getName() != null)
                        eventsNames.add(event.getName());
                }
            }
            while (cursor.moveToNext()) {
                long calID = cursor.getLong(PROJECTION_ID_INDEX);
                String name = cursor.getString(PROJECTION_DISPLAY_NAME_INDEX);
                String accountName = cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                int color = cursor.getInt(PROJECTION_COLOR_INDEX);

                // A fresh object that is never written to Realm. Its id is the provider _ID as a
                // string, and it is marked local, outsourced and read-only.
                EResource calendar = new EResource();
                calendar.setId(String.valueOf(calID));
                calendar.setName(name);
                calendar.setAccountName(accountName);
                calendar.setKind("edo#calendar");
                calendar.setStatus("local");
                calendar.setOutsource(true);
                calendar.setRole(ECalendarDAO.ROLE_READ);

                // A color of 0 is treated as unset, so no hex color is stored for it.
                if (color != 0) {
                    String colorHex = Colors.toHex(color);
                    calendar.setHexColor(colorHex);
                }
                // A device calendar is hidden when its name matches a stored calendar or an
                // earlier device calendar. Example: stored "Work"; device rows "Work", "Home",
                // "Home". Device "Work" and the second "Home" are hidden, and the first "Home"
                // stays visible.
                if (autoHideMode && calendar.getName() != null) {
                    if (eventsNames.contains(calendar.getName())) {
                        updateVisibility(realm, calendar.getId(), false, false);
                    }
                    eventsNames.add(calendar.getName());
                }
                result.add(calendar);
            }
            cursor.close();
            // Auto-hide is turned off after one full pass, so later calls skip the name check
            // until syncAllData enables it again. When the cursor is null the flag is left
            // unchanged.
            ECalendarDAO.setAutoHideMode(false);
        }

        Collections.sort(result, new Comparator<EResource>() {
            @Override
            public int compare(EResource lhs, EResource rhs) {
                return EEvents.compareCalendars(lhs, rhs);
            }
        });

        return result;
    }

    /**
     * The lint warning is suppressed because READ_CALENDAR is checked at runtime through
     * hasdeviceCalendarsAthorization before the query.
     */
    @SuppressLint("MissingPermission")
    protected Cursor findAllOriginalDeviceCalendars() {
        Cursor result = null;
        if (hasdeviceCalendarsAthorization()) {
            ContentResolver contentResolver = App.getInstance().getContentResolver();
            Uri queryUri = CalendarContract.Calendars.CONTENT_URI;
            try {
                // With null selection and sort order, every calendar the provider exposes is
                // returned, with only the projected columns. An exception is printed and leaves
                // the result null.
                result = contentResolver.query(queryUri, CALENDAR_PROJECTION, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
