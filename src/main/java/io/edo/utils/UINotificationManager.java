/*
 * Sends app-wide broadcasts through the application context, built either from a bare action
 * string or from a prepared Intent.
 */
package io.edo.utils;

import android.content.Intent;

import io.edo.edomobile.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UINotificationManager {

    public static final String ACTION_PREFIX = "io.edo.EXTRAOBJECT";
    public static final String EXTRA_OBJECT = "io.edo.EXTRAOBJECT"; // extra obj

    private static ExecutorService serialUINotificationQueue = Executors.newSingleThreadExecutor();

    public static void sendBroadcast(final String action) {
        App.getInstance().sendBroadcast(new Intent(action));
    }

    public static void sendBroadcast(Intent intent) {
        App.getInstance().sendBroadcast(intent);
    }
}
