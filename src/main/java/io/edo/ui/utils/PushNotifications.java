package io.edo.ui.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.edo.edomobile.App;

/**
 * Builds, shows and cancels the app's notifications. From Oreo on every notification goes to a
 * channel named after its category; the channel id also carries the sound, because the sound of
 * an existing channel cannot be changed afterwards.
 */
public class PushNotifications {

    /**
     * Shows a notification without actions. With playSound the default notification sound is used.
     * A null clickIntent leaves the notification without a tap action, and a null color keeps the
     * system accent.
     */
    public static void show(int notificationId, String category, @DrawableRes int icon, String title, String body,
                            @Nullable Intent clickIntent, @Nullable Integer color, boolean playSound, boolean vibrate) {
        show(notificationId, category, icon, title, body, clickIntent, color, playSound, null, vibrate,
                null, null, null, null);
    }

    /**
     * Shows a notification with an optional snooze and done action; each action is added only
     * when both its text and its intent are given. sound is a resource or file uri string, used
     * when playSound is true; when it is null the default sound plays.
     */
    public static void show(int notificationId, String category, @DrawableRes int icon, String title, String body,
                            @Nullable Intent clickIntent, @Nullable Integer color, boolean playSound, @Nullable String sound,
                            @Nullable String snoozeText, @Nullable PendingIntent snoozeIntent,
                            @Nullable String doneText, @Nullable PendingIntent doneIntent) {
        show(notificationId, category, icon, title, body, clickIntent, color, playSound, sound, playSound,
                snoozeText, snoozeIntent, doneText, doneIntent);
    }

    public static void cancel(int notificationId) {
        Context context = App.getInstance();
        if (context == null) {
            return;
        }
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    private static void show(int notificationId, String category, @DrawableRes int icon, String title, String body,
                             @Nullable Intent clickIntent, @Nullable Integer color, boolean playSound, @Nullable String sound,
                             boolean vibrate, @Nullable String snoozeText, @Nullable PendingIntent snoozeIntent,
                             @Nullable String doneText, @Nullable PendingIntent doneIntent) {
        Context context = App.getInstance();
        if (context == null) {
            return;
        }

        Uri soundUri = null;
        if (playSound) {
            soundUri = sound != null ? Uri.parse(sound) : android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
        }

        String channelId = createChannel(context, category, soundUri, vibrate);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setPriority(playSound ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

        if (color != null) {
            builder.setColor(color);
        }

        // Before Oreo sound and vibration are set on the notification itself.
        if (soundUri != null) {
            builder.setSound(soundUri);
        }
        if (vibrate) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        if (clickIntent != null) {
            // The notification id is the request code, so two notifications keep their own
            // click intents.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | getImmutableFlag()));
        }

        if (snoozeText != null && snoozeIntent != null) {
            builder.addAction(android.R.drawable.ic_popup_reminder, snoozeText, snoozeIntent);
        }
        if (doneText != null && doneIntent != null) {
            builder.addAction(android.R.drawable.checkbox_on_background, doneText, doneIntent);
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    /**
     * Creates the channel when needed and returns its id. Below Oreo there are no channels, and
     * the id is only handed to the builder.
     */
    static String createChannel(Context context, String category, @Nullable Uri soundUri, boolean vibrate) {
        String name = category != null ? category : "Notifications";
        String channelId = context.getPackageName() + ".channel." + name
                + (soundUri != null ? ".sound" + Math.abs(soundUri.toString().hashCode()) : ".silent")
                + (vibrate ? ".vibrate" : "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, name,
                        soundUri != null ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
                if (soundUri != null) {
                    channel.setSound(soundUri, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                } else {
                    channel.setSound(null, null);
                }
                channel.enableVibration(vibrate);
                manager.createNotificationChannel(channel);
            }
        }

        return channelId;
    }

    private static int getImmutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
