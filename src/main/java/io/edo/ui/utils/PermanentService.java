package io.edo.ui.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.Nullable;

/**
 * A started service that asks to be kept alive: it is sticky, and when it is destroyed or its task
 * is removed it schedules getRestartIntent() to be started again shortly after. From Oreo on a
 * background app may not start services, so no restart is scheduled there.
 */
public abstract class PermanentService extends Service {

    /**
     * Delay before the restart intent is sent, in milliseconds.
     */
    private static final long RESTART_DELAY = 1000L;

    /**
     * The service itself, set in onCreate.
     */
    public Context c;

    @Override
    public void onCreate() {
        super.onCreate();
        c = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: the system recreates the service after killing it, with a null intent.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The intent started when the service is brought back. By default it starts the same service
     * class without an action.
     */
    public Intent getRestartIntent() {
        return new Intent(c, getClass());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        scheduleRestart();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scheduleRestart();
    }

    private void scheduleRestart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || c == null) {
            return;
        }

        Intent restartIntent = getRestartIntent();
        if (restartIntent == null) {
            return;
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getService(c.getApplicationContext(), getClass().getName().hashCode(), restartIntent, flags);

        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_DELAY, pendingIntent);
        }
    }
}
