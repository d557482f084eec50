/*
 * Rebuilds the local notification schedule from the database. asyncLoadNotifications runs
 * loadNotifications inside a database transaction. loadNotifications clears every pending
 * notification, schedules one for each future alarm of the reminders found for the next 24 hours,
 * and then reports all scheduled alarms to the server in one request. Because the pending set is
 * cleared first, each call replaces the previous schedule instead of adding to it.
 */
package io.edo.agenda.utils;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.api.edo.support.ERequest;
import io.edo.db.EActivity;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.edo.edomobile.App;
import io.edo.edomobile.ScheduledNotificationManager;
import io.edo.edomobile.TaskEventsReceiver;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Sounds;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class LocalNotificationManager {
    /**
     * Width of the search window: reminders are looked up from now until this many milliseconds
     * later.
     */
    public static final long END_AFTER_IN_MILLIS = 86400000L; //24 hours
    public static final String CATEGORY_NAME = "PushNotifications";

    public static void asyncLoadNotifications() {
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                loadNotifications(realm);
            }
        });
    }

    /**
     * Synchronized so that two loads cannot interleave their clear and schedule steps. A null
     * realm returns before anything is cleared, so the old schedule is kept.
     */
    private synchronized static void loadNotifications(Realm realm) {
        if (realm == null) return;
        ScheduledNotificationManager.removeAllPending();

        List<EEntity> entityChanges = new ArrayList<>();
        RealmResults<EResource> notifications = new EResourceDAO().findAllReminders(realm, System.currentTimeMillis(), System.currentTimeMillis() + END_AFTER_IN_MILLIS);
        List<EResource> reminders = new ArrayList<>();
        reminders.addAll(notifications);
        if (Lists.size(reminders) > 0) {
            for (EResource reminder : reminders) {
                // Deleted reminders and reminders without alarms are skipped.
                if (Lists.size(reminder.getAlarms()) > 0 && !reminder.isDeleted()) {
                    for (EResource alarm : reminder.getAlarms()) {
                        Long triggerDate = alarm.getTriggerDate();
                        if (triggerDate != null) {
                            // Only alarms strictly in the future are scheduled: with now at 1000,
                            // a trigger at 1000 is skipped and one at 1001 is kept. The clock is
                            // read again here, not taken from the window start.
                            if (triggerDate - System.currentTimeMillis() > 0) {
                                // The hash of the alarm id serves as the notification id, so the
                                // same alarm always maps to the same notification id.
                                int notificationId = alarm.getId().hashCode();
                                boolean isTaskEvent = reminder.isTask();
                                // Finished tasks get no notification, while events are always
                                // scheduled.
                                if (!isTaskEvent || !reminder.isDone()) {
                                    String content = isTaskEvent ? Strings.get(R.string.task) : Strings.get(R.string.event);
                                    String title = isTaskEvent ? reminder.getPlainText() : reminder.getTitle();
                                    // When the reminder has a local start date, the body shows its
                                    // time instead of the generic task or event label.
                                    if (reminder.getLocalStartDate() != null) {
                                        MSDate eventDate = new MSDate(reminder.getLocalStartDate());
                                        String day = eventDate.getTimeString();
                                        content = day;
                                    }

                                    // Tapping opens the main screen; tasks also get a done action
                                    // tied to the notification and reminder ids, and events get
                                    // none.
                                    ScheduledNotificationManager.schedule(triggerDate,
                                            notificationId,
                                            CATEGORY_NAME,
                                            R.mipmap.ic_not_icon,
                                            content,
                                            title,
                                            Sounds.getRawPath(R.raw.long_notification),
                                            MainActivity.getIntent(App.getInstance(), null),
                                            isTaskEvent ? TaskEventsReceiver.getDoneIntent(notificationId, reminder.getId()) : null);
                                    entityChanges.add(alarm);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only alarms that were actually scheduled are reported, all in one edo#alarm override
        // activity sent without waiting for the result; nothing is sent when none were scheduled.
        if (entityChanges.size() > 0) {
            ERequest.asyncExecute(EActivity.overrideActivity(entityChanges, "edo#alarm", null), null);
        }
    }
}
