/*
 * Answers questions about the running device without keeping any state: it checks the API level
 * against Build.VERSION.SDK_INT, checks the network and screen size, and reads identity strings.
 * It also schedules exact alarms and opens this app's notification settings. The alarm and
 * settings methods use the version checks to pick the platform call that exists at the current
 * level.
 */
package io.edo.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Platform level checks and device facts.
 */
public class AndroidOS {

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /** Android 4.0.3 and later. */
    public static boolean hasIceCreamSandwich403() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * True when the active network is connected (or connecting).
     */
    public static boolean isInternetOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, such as in airplane
        // mode, so null counts as offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        // screenLayout packs several bit fields, and the mask keeps only the size. Sizes run small
        // 1, normal 2, large 3, xlarge 4, so a value of 4 passes the >= test below and a value of
        // 2 does not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The ANDROID_ID of this device, app signing key and user.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String get_OS_RELEASE_Version() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Fires the intent at the wall-clock time, also in Doze from Marshmallow on; wakeup wakes the
     * device for it.
     */
    public static void setExactAlarm(Context context, long timeInMillis, boolean wakeup, PendingIntent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The RTC types take wall-clock milliseconds. Without wakeup, an alarm that falls due
        // while the device sleeps is delivered when it next wakes.
        int type = wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        if (hasMarshmallow()) {
            // setExactAndAllowWhileIdle exists from API 23 on, so older versions fall back to
            // plain setExact.
            alarmManager.setExactAndAllowWhileIdle(type, timeInMillis, intent);
        } else {
            alarmManager.setExact(type, timeInMillis, intent);
        }
    }

    public static class SettingIntent {

        /**
         * Opens this app's notification settings, or its app details before Oreo.
         */
        public static void startNotificationSettings(Context context) {
            Intent intent;
            if (hasOreo()) {
                // The per-app notification screen exists from Oreo on and names the app through
                // EXTRA_APP_PACKAGE.
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                // The app details screen finds the app through a package: URI instead of an extra.
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
            }
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as the
            // application context, which would otherwise throw.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
