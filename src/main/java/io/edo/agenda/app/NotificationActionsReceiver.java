/*
 * Keeps an ongoing "today" notification that lists today's undone tasks and lets the user add a
 * task by typing an inline reply, and handles the broadcasts that notification sends back.
 * showTodayNotification reads today's page on a database thread, builds the text and calls
 * showPermanentNotification, which builds the notification on the main thread. The reply and
 * Remove buttons both target this receiver, and onReceive tells them apart by action. A "Remove"
 * tap turns off the addTodayToNotifications preference, and showTodayNotification checks that
 * preference first, so the notification stays off until the preference is set again.
 */
package io.edo.agenda.app;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import io.edo.agenda.R;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.adapters.viewholders.day.DayViewHolder;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EResource;
import io.edo.db.ETasks;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.PushNotifications;
import io.edo.utils.Lists;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for inline reply on notifications
 *
 */

public class NotificationActionsReceiver extends BroadcastReceiver {
    /**
     * Key under which the typed reply is stored in the RemoteInput results; the builder in
     * showPermanentNotification and processInlineReplyAndAddTask must use the same key.
     */
    public static final String REPLY_KEY = "REPLY_KEY";
    public static final String TASK_ADD_REPLY_ACTION = "io.edo.agenda.app.NotificationActionsReceiver.TASK_ADD_REPLY_ACTION";
    public static final String TODAY_CANCEL_ACTION = "io.edo.agenda.app.NotificationActionsReceiver.TASK_CANCEL_ACTION";
    /**
     * Fixed id, so each call to showTodayNotification replaces the same notification instead of
     * adding another.
     */
    public static final int TODAY_TASKS_NOTIFICATION_ID = 1000;
    


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            if (TODAY_CANCEL_ACTION.equals(intent.getAction())) {
                // -1 is the fallback when the extra is absent, and then nothing is cancelled.
                int notId = intent.getIntExtra("notificationId", -1);
                if (notId != -1) {
                    PushNotifications.cancel(notId);
                }
                // Stored even when no id was given, so later calls to showTodayNotification return
                // early.
                new Preferences().put("addTodayToNotifications", false);

            } else if (TASK_ADD_REPLY_ACTION.equals(intent.getAction())) {
                // The inline reply arrives under this action because showTodayNotification passes
                // TASK_ADD_REPLY_ACTION as the actionId.
                processInlineReplyAndAddTask(intent);
            }
        }
    }

    private void processInlineReplyAndAddTask(Intent intent) {
        // Returns null when the intent carries no RemoteInput results, which the check below
        // skips.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            final String reply = remoteInput.getCharSequence(REPLY_KEY).toString();
            // Empty replies add nothing.
            if (Strings.isNotEmpty(reply)) {
                // The task is created and stored inside an async database transaction, so the
                // receiver does not block on the database.
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm db) {
                        EResource eResource = ETasks.create(null, reply, "todo", null, null);
                        // The task is added to the page for today's date, and widgets are
                        // refreshed once the add completes, whatever the response.
                        new EPageDAO().addContentToPage(db, eResource, EResource.convertToPageDate(System.currentTimeMillis()), new BaseServerDAO.WebTransaction() {

                            @Override
                            public void onComplete(EResponse response) {
                                App.updateWidgets();
                            }
                        });
                    }
                });
            }

        }
    }

    /**
     * Show a permanent notification in the notification bar with today tasks. From this notification a user can reply with a quickly task.
     *
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showTodayNotification() {
        // Defaults to false, so nothing is shown until the preference has been turned on.
        if (!new Preferences().getBoolean("addTodayToNotifications", false)) {
            return;
        }
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm db) {
                // Today's page; with no page the method shows nothing.
                EResource eResour = new EPageDAO().findPage(db, EResource.convertToPageDate(System.currentTimeMillis())).findFirst();
                if (eResour != null) {
                    // Copied into a new list so that appending referenced tasks below leaves the
                    // page's own list unchanged.
                    List<EResource> tasks = new ArrayList(eResour.getTasksUndone());
                    // Referenced tasks are only gathered when the page itself has at least one
                    // undone task; otherwise no notification is posted or refreshed.
                    if (Lists.size(tasks) > 0) {
                        List<EResource> refs = eResour.getReferences();
                        if (Lists.size(refs) >0) {
                            for (EResource xx : refs) {
                                EResource firstContent = xx.getFirstContent();
                                // A reference counts only when its first content is a task that is
                                // not done.
                                if (firstContent != null && firstContent.isTask()  && ! firstContent.isDone()) {
                                    tasks.add(firstContent);
                                }
                            }
                        }

                        // Page tasks and referenced tasks are sorted together into one order.
                        DayViewHolder.sortReminders(tasks);

                        Intent intent = MainActivity.getTodayIntent(App.getInstance());
                        // Tapping the notification opens the today screen in a fresh task,
                        // clearing any existing activity stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        String txt = "";
                        // One line per task: tasks "A" and "B" give "A\nB\n".
                        for (EResource xx : tasks) {
                            txt += xx.toShareString() + "\n";
                        }

                        // The collapsed text joins lines with "; ", so the example above reads "A;
                        // B; ", while the expanded style shows the lines.
                        showPermanentNotification(TODAY_TASKS_NOTIFICATION_ID, R.mipmap.ic_not_today, Strings.get(R.string.today), txt.replace("\n", "; "), txt, Strings.get(R.string.addTask), TASK_ADD_REPLY_ACTION, intent);

                    }
                }
            }
        });
    }

    /**
     * Show a permanent notification with an inline reply action and a remove action
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showPermanentNotification(final int notId, final int smallIcon, final String title, final String text, final String bigText, String actionTitle, final String actionId, final Intent intentOnClick) {

        // Posted to the main looper, so callers such as the database thread in
        // showTodayNotification can use this method from any thread.
        new Handler(io.edo.edomobile.App.getInstance().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = io.edo.agenda.app.App.getInstance();
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                String channelId = io.edo.agenda.app.App.getInstance().getPackageName() + ".channel.Permanent";
                // Channels exist only from Android O; there the builder's channelId must name a
                // created channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, "Ongoing", NotificationManager.IMPORTANCE_HIGH));
                }
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context, channelId)
                                .setSmallIcon(smallIcon)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                                .setAutoCancel(false);

                // Reply text is stored under REPLY_KEY, which processInlineReplyAndAddTask reads
                // back.
                RemoteInput remoteInput = new RemoteInput.Builder(REPLY_KEY)
                        .setLabel(actionTitle)
                        .build();


                Intent intent = new Intent(context, NotificationActionsReceiver.class);
                intent.setAction(actionId);

                // Both broadcasts use request code 1, but their actions differ, so the system
                // keeps them as separate pending intents.
                PendingIntent actionPendingIntent =
                        PendingIntent.getBroadcast(
                                context,
                                1,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);


                NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat, actionTitle, actionPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();

                mBuilder.addAction(action);


                Intent intent2 = new Intent(context, NotificationActionsReceiver.class);
                intent2.setAction(TODAY_CANCEL_ACTION);
                intent2.putExtra("notificationId", notId);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the notificationId
                // extra always matches this notification.
                PendingIntent actionCancelPendingIntent =
                        PendingIntent.getBroadcast(
                                context,
                                1,
                                intent2,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, Strings.get(R.string.remove), actionCancelPendingIntent);

                if (intentOnClick != null) {
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                    // Adds the Intent that starts the Activity to the top of the stack
                    stackBuilder.addNextIntent(intentOnClick);
                    PendingIntent pendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(pendingIntent);
                }

                // Refreshing the same id updates the text without sound or vibration, and ongoing
                // stops the user swiping it away, so Remove is the way to close it.
                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setSound(null)
                        .setVibrate(new long[]{0L});

                mBuilder.setOngoing(true);
                // Reusing notId replaces an existing notification with the same id.
                mNotificationManager.notify(notId, mBuilder.build());
            }
        });
    }


}
