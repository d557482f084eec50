/*
 * Checks the work the app does away from its screens: the realtime socket job, the boot receiver,
 * writes resent once the backend is back, the push token, reminder alarms and their actions, the
 * ongoing Today notification, and file transfers. Each test signs a user in through TestHost, then
 * triggers the job as the system would: running the scheduled JobService, sending the boot
 * broadcast, or firing PendingIntents through Robolectric shadows. It then polls with waitFor
 * until the local database or the backend replacement's per-user JSON state shows the effect.
 * closeTheSocket runs around every test because the main socket comes from the EMainSocket
 * singleton, which the tests share.
 */
package io.edo.agenda;

import static io.edo.agenda.TestHost.backend;
import static io.edo.agenda.TestHost.signIn;
import static io.edo.agenda.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.edo.agenda.app.App;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.NotificationActionsReceiver;
import io.edo.agenda.app.ServiceFirebaseMessaging;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.utils.PageMenu;
import io.edo.db.ETasks;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.edomobile.SocketJobService;
import io.edo.edomobile.TransferService;
import io.edo.edomobile.MainSocketService;
import io.edo.api.edo.EMainSocket;
import io.edo.api.edo.support.EWebSocket;

/** The app's background jobs: realtime socket, boot, retries, transfers, push token, reminders, "Today" notification. */
public class BackgroundJobsTest extends AppTestCase {

    /**
     * Runs both before and after each test, so a test neither starts with a socket left open nor
     * leaves one behind.
     */
    @org.junit.Before
    @org.junit.After
    public void closeTheSocket() {
        // a permission request another test's screen left open would keep the library from asking again
        org.robolectric.util.ReflectionHelpers.setStaticField(com.karumi.dexter.Dexter.class, "instance", null);
        // The socket is taken once from the singleton. The loop asks the service to close it for
        // as long as it is open, and it ends only when the socket is neither open nor still
        // opening, so a connection still being made is waited out as well.
        EWebSocket socket = EMainSocket.getInstance().getWebSocket();
        waitFor("the socket to close", () -> {
            if (socket.isOpen()) {
                MainSocketService.closeSocket(app()); // one still opening when asked is closed once open
            }
            return !socket.isOpen() && !socket.isOpening();
        });
    }

    /**
     * Robolectric's application, the context that every system service in these tests is fetched
     * from.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The number of sockets the backend replacement holds open for this user, read from its JSON
     * state. The tests wait for exactly 1.
     */
    static int openSockets(String email) {
        return backend().state(email).get("openSockets").getAsInt();
    }

    /**
     * The first local EResource whose text field equals the given string, or null while there is
     * none, so waitFor can poll it.
     */
    static EResource resourceNamed(String text) {
        return DBManager.getDBInstance().where(EResource.class).equalTo("text", text).findFirst();
    }

    /** The socket job the app scheduled, run as the JobScheduler runs it. */
    static void runSocketJob() {
        // Job id 0 is the one checked as the socket job, and the service class name confirms it.
        // The service is then created and its onStartJob is called directly with null job
        // parameters.
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(0);
        assertNotNull("the socket job is scheduled", job);
        assertEquals(SocketJobService.class.getName(), job.getService().getClassName());
        Robolectric.buildService(SocketJobService.class).create().get().onStartJob(null);
    }

    /** The system's boot broadcast, delivered to the receivers the manifest declares. */
    static void boot() {
        // Idling the main looper delivers the broadcast to the receivers before this returns, so
        // callers can inspect the scheduled jobs right away.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String insertTask(String text) {
        return "{\"e\":\"insert\",\"se\":\"tasks_collection\",\"ek\":\"edo#task\",\"entity\":{\"kind\":\"edo#task\","
                + "\"text\":\"" + text + "\",\"status\":\"todo\"}}";
    }

    @Test
    public void aTaskAddedByAnotherClientArrivesOverTheSocket() {
        signIn("a2@example.com");
        runSocketJob();
        // The socket has to be open on the backend before the event is injected, or there is no
        // connection to push the event through.
        waitFor("the socket to open", () -> openSockets("a2@example.com") == 1);

        backend().inject("a2@example.com", insertTask("Call the plumber"));
        waitFor("the task to arrive", () -> resourceNamed("Call the plumber") != null);
    }

    @Test
    public void bootReschedulesTheSocketJobForASignedInUser() {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        boot();
        // With nobody signed in, the boot receiver must leave job 0 unscheduled.
        assertEquals("nobody signed in: nothing scheduled", null, scheduler.getPendingJob(0));

        signIn("a3@example.com");
        // cancelAll drops the job that the sign-in itself may have scheduled. Any job found after
        // the second boot therefore comes from the boot receiver.
        scheduler.cancelAll();
        boot();
        runSocketJob();
        waitFor("the socket to open", () -> openSockets("a3@example.com") == 1);
    }

    @Test
    public void theNewPushTokenReachesTheBackend() {
        // the device's id, which a device always has
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a6-device");
        signIn("a6@example.com");
        Robolectric.buildService(ServiceFirebaseMessaging.class).create().get().onNewToken("token-a6");
        // The backend keeps push ids as a JSON map from device id to token. The pair is looked for
        // in its text form.
        waitFor("the token", () -> backend().state("a6@example.com").getAsJsonObject("pushIds").toString().contains("\"a6-device\":\"token-a6\""));
    }

    static boolean backendHas(String email, String text) {
        return backendResource(email, text) != null;
    }

    /** The status of the backend replacement's resource with the given text, or null while it has none. */
    static String backendStatus(String email, String text) {
        // Null while the backend has not received the resource, so the callers can poll this until
        // the status shows.
        JsonObject found = backendResource(email, text);
        return found == null ? null : found.get("status").getAsString();
    }

    /** The backend replacement's resource (at any depth) whose text is the given one, or null. */
    static JsonObject backendResource(String email, String text) {
        return find(backend().state(email).get("resources"), text);
    }

    /**
     * Searches the JSON tree depth first: array items in order, then object keys in their
     * iteration order. The first object whose text is a primitive equal to the given text is
     * returned, and primitives and JSON null give null. Example: {"a":[{"text":"x"}]} searched for
     * "x" returns the inner object.
     */
    private static JsonObject find(JsonElement e, String text) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                JsonObject found = find(x, text);
                if (found != null) {
                    return found;
                }
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("text") && o.get("text").isJsonPrimitive() && text.equals(o.get("text").getAsString())) {
                return o;
            }
            for (String key : o.keySet()) {
                JsonObject found = find(o.get(key), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A task on the day of start, added through the app's own DAO as its editors do. */
    static void addTask(String text, Long start, Long advance) {
        // A given start adds a start date and one alarm at that many milliseconds before it. A
        // null start leaves the task with no date and no alarm.
        EResource task = ETasks.create(null, text, "todo", null, null);
        if (start != null) {
            task.setStartDate(start);
            task.setAlarmsByTimeAdvances(Arrays.asList(advance));
        }
        // convertToPageDate turns the moment into the key of its day page, which is today when no
        // start is given. The task is added to that page inside DBManager.sync.
        long day = EResource.convertToPageDate(start != null ? start : System.currentTimeMillis());
        DBManager.sync(db -> new EPageDAO().addContentToPage(db, task, day, null));
    }

    @Test
    public void anOperationMadeWhileTheBackendIsDownIsSentWhenItIsBack() {
        signIn("a4@example.com");
        // While the backend is down the task must still be stored locally at once. It reaches the
        // backend only after setDown(false), through the app's own retry.
        backend().setDown(true);
        addTask("Renew the passport", null, null);
        waitFor("the local task", () -> resourceNamed("Renew the passport") != null);
        backend().setDown(false);
        waitFor("the task on the backend", () -> backendHas("a4@example.com", "Renew the passport"));
    }

    @Test
    public void aNotificationsOpenUrlOpensTheLinkAndClosesTheScreen() {
        signIn("a7@example.com");
        // The openUrl extra asks MainActivity to open the link. Every intent started is drained
        // and written as "action data component", so a match shows an ACTION_VIEW of the URL with
        // no explicit component, after which the screen must be finishing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getIntent(app(), null).putExtra("openUrl", "https://example.org/news")).setup().get();
        java.util.List<String> started = new java.util.ArrayList<>();
        for (Intent next; (next = TestHost.nextStarted()) != null; ) {
            started.add(next.getAction() + " " + next.getDataString() + " " + next.getComponent());
        }
        assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " https://example.org/news null"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aReminderIsShownAtItsTimeSnoozedAndDone() {
        signIn("a8@example.com");
        // The start is 3 × 3,600,000 ms, three hours ahead, with a 600,000 ms (ten-minute)
        // advance, so the alarm is due at start − 600000. The second task is a day (86,400,000 ms)
        // later, and the count of 1 shows that only the next day's reminders get an alarm.
        long start = System.currentTimeMillis() + 3 * 3600000L;
        addTask("Water the plants", start, 600000L);
        addTask("Too far ahead", start + 86400000L, 600000L);
        waitFor("the task on the backend", () -> backendHas("a8@example.com", "Water the plants"));

        App.updateWidgets();
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        waitFor("the reminder's alarm", () -> alarms.getScheduledAlarms().size() > 0);
        assertEquals("only the next day's reminders", 1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(start - 600000L, alarm.triggerAtTime);

        ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));
        // Firing the alarm's PendingIntent stands for the system delivering it. The notification
        // shows the task's text and two actions: index 0 snoozes and index 1 marks the task done.
        send(alarm.operation, null);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Water the plants", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, shown.actions.length);

        long before = System.currentTimeMillis();
        send(shown.actions[0].actionIntent, null);
        assertEquals("snooze hides it", 0, notifications.getAllNotifications().size());
        long snoozedTo = alarms.getNextScheduledAlarm().triggerAtTime;
        // Snooze must set the next alarm about five minutes (300,000 ms) after the click. The
        // bounds before+300000 and now+300000 allow for the time the send itself takes.
        assertTrue(snoozedTo >= before + 300000L && snoozedTo <= System.currentTimeMillis() + 300000L);

        send(shown.actions[1].actionIntent, null);
        // Done is visible locally at once, but it reaches the backend only asynchronously as the
        // status "done".
        assertTrue(resourceNamed("Water the plants").isDone());
        waitFor("done on the backend", () -> "done".equals(backendStatus("a8@example.com", "Water the plants")));
    }

    @Test
    public void theTodayNotificationListsOpenTasksTakesARepliedTaskAndIsRemoved() {
        signIn("a9@example.com");
        addTask("Buy stamps", null, null);
        PageMenu.addTodayToNotifications(null, null);
        ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));
        // The notification is found by the receiver's fixed id. It must list the open task and
        // carry FLAG_ONGOING_EVENT.
        waitFor("the Today notification", () -> notifications.getNotification(NotificationActionsReceiver.TODAY_TASKS_NOTIFICATION_ID) != null);
        Notification today = notifications.getNotification(NotificationActionsReceiver.TODAY_TASKS_NOTIFICATION_ID);
        assertTrue(today.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Buy stamps"));
        assertTrue((today.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // actions[0] is the reply action. The typed text is put into a fill-in intent through
        // RemoteInput under REPLY_KEY, as the system would put it, and sending that must add the
        // task and refresh the notification.
        Notification.Action reply = today.actions[0];
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(NotificationActionsReceiver.REPLY_KEY, "Post the letter");
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        send(reply.actionIntent, answer);
        waitFor("the replied task on the backend", () -> backendHas("a9@example.com", "Post the letter"));
        waitFor("the refreshed Today notification", () -> notifications.getNotification(NotificationActionsReceiver.TODAY_TASKS_NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Post the letter"));

        today = notifications.getNotification(NotificationActionsReceiver.TODAY_TASKS_NOTIFICATION_ID);
        // actions[1] removes the notification. After a widget update and an idle main looper it
        // must still be absent, so the refresh does not bring it back.
        send(today.actions[1].actionIntent, null);
        assertEquals(null, notifications.getNotification(NotificationActionsReceiver.TODAY_TASKS_NOTIFICATION_ID));
        App.updateWidgets();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stays removed", null, notifications.getNotification(NotificationActionsReceiver.TODAY_TASKS_NOTIFICATION_ID));
    }

    /**
     * Sends with an optional fill-in intent, then idles the main looper so the receiver or
     * activity has run by the time this returns. A cancelled intent fails the test.
     */
    static void send(PendingIntent pending, Intent fillIn) {
        try {
            pending.send(app(), 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String localContent(String fileId) {
        // The id must exist locally, or findFirst gives null here. The file at the record's local
        // path is read as UTF-8. The result is null when there is no path or the read fails, so
        // waitFor can poll it.
        String path = DBManager.getDBInstance().where(EResource.class).equalTo("_id", fileId).findFirst().getLocalUri();
        try {
            return path == null ? null : new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void aSharedFileIsUploadedAndDownloadedAgainByTheTransferService() throws Exception {
        signIn("a5@example.com");
        // The storage permissions are granted up front, so the import does not stop at a
        // permission request.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.io.File shared = new java.io.File(app().getCacheDir(), "minutes.txt");
        java.nio.file.Files.write(shared.toPath(), "Minutes of the meeting".getBytes("UTF-8"));
        // The file is shared into the app with an ACTION_SEND intent through WidgetJobsTest's
        // helpers. The import's done button and the confirmation dialog start the upload.
        io.edo.agenda.app.DataImportActivity importer = WidgetJobsTest.share(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(shared)));
        importer.btDone.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WidgetJobsTest.confirm(WidgetJobsTest.latestDialog());
        waitFor("the local file", () -> DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#file").findFirst() != null);
        String id = DBManager.getDBInstance().where(EResource.class).equalTo("kind", "edo#file").findFirst().getId();
        // fileBytes is null until the backend holds the file. Comparing the whole content checks
        // that every byte arrived, not just part of it.
        waitFor("the whole upload", () -> backend().fileBytes("a5@example.com", id) != null
                && "Minutes of the meeting".equals(new String(backend().fileBytes("a5@example.com", id), StandardCharsets.UTF_8)));

        // Clearing the local URI makes the file look missing, so startDownload has to fetch it.
        // The new path must differ from the shared file's path, which shows that the content came
        // from the download.
        DBManager.sync(db -> new io.edo.db.EFileDAO().updateLocalUri(db, id, null));
        TransferService.startDownload(id);
        waitFor("the download", () -> "Minutes of the meeting".equals(localContent(id)));
        assertTrue(!DBManager.getDBInstance().where(EResource.class).equalTo("_id", id).findFirst().getLocalUri().equals(shared.getPath()));
    }
}
