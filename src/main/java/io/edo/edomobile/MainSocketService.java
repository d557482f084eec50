/*
 * Keeps the main socket open from a long-running service. Callers use openSocket and closeSocket.
 * Before Oreo these start this service with an action intent, and onStartCommand passes the action
 * to the shared EMainSocket singleton. On Oreo and later, opening schedules SocketJobService and
 * closing goes to the singleton directly. While the service exists, a screen receiver reopens the
 * socket each time the user unlocks the device. getRestartIntent returns an intent carrying the
 * open action.
 */
package io.edo.edomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.edo.api.edo.EMainSocket;
import io.edo.ui.utils.PermanentService;
import io.edo.ui.utils.eLog;
import io.edo.utils.AndroidOS;

public class MainSocketService extends PermanentService {

    // app
    App app;

    // main socket
    private static EMainSocket eMainSocket;
    /**
     * These strings must match the cases in execute, or the intent is silently ignored.
     */
    private static final String ACTION_OPEN_SOCKET = "openSocket";
    private static final String ACTION_CLOSE_SOCKET = "closeSocket";

    public MainSocketService() {}

    @Override
    public void onCreate() {
        super.onCreate();

        // app
        app = App.getInstance();

        // socket init
        eMainSocket = EMainSocket.getInstance();

        // open socket connection per screen activation
        {
            // Register receiver that handles screen on and screen off logic
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            // Screen-off broadcasts are received too, but they arrive as isOn false, which
            // onScreenStatusChange ignores. Only an unlock opens the socket.
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mReceiver = new ScreenReceiver();
            // Registered at runtime for as long as the service lives, and unregistered in
            // onDestroy.
            registerReceiver(mReceiver, filter);
        }
    }

    BroadcastReceiver mReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents that are null or have no action are skipped. Only real open or close requests
        // reach execute.
        if(intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            execute(action);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void execute(String action) {
        // Any action other than open or close does nothing.
        switch (action) {
            case ACTION_OPEN_SOCKET:
                eMainSocket.open();
                break;
            case ACTION_CLOSE_SOCKET:
                eMainSocket.close();
                break;
            default: break;
        }
    }

    @Override public Intent getRestartIntent() {
        eLog.i("WebSocketManager", "*************** RESTART MAIN SOCKET SERVICE ***************");
        Intent restartIntent = new Intent(c, MainSocketService.class);
        restartIntent.setAction(ACTION_OPEN_SOCKET);
        return restartIntent;
    }

    public static void openSocket(Context context) {
        Intent intent = new Intent(context, MainSocketService.class);
        intent.setAction(ACTION_OPEN_SOCKET);
        // From Oreo on, opening schedules SocketJobService.startPeriodically instead of starting
        // this service.
        if(AndroidOS.hasOreo()) {
            SocketJobService.startPeriodically(context);
        } else {
            context.startService(intent);
        }
    }

    public static void closeSocket(Context context) {
        Intent intent = new Intent(context, MainSocketService.class);
        intent.setAction(ACTION_CLOSE_SOCKET);
        if(AndroidOS.hasOreo()) {
            EMainSocket.getInstance().close();
        } else {
            context.startService(intent);
        }
    }

    /**
     * synchronized, so unlock events and other calls into execute on this instance run one at a
     * time.
     */
    public synchronized void onScreenStatusChange(Context context, boolean isOn) {
        if(isOn) {
            // open socket connection
            execute(ACTION_OPEN_SOCKET);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // An unregister failure, for example when the receiver was never registered, is swallowed
        // so onDestroy finishes.
        try { unregisterReceiver(mReceiver); } catch (Exception e) { }
    }

    /**
     * Receiver that opens the socket when the user unlocks the screen.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Only ACTION_USER_PRESENT counts as on. Screen-off and any other action count as off.
            final boolean isOn = intent.getAction().equals(Intent.ACTION_USER_PRESENT);
            onScreenStatusChange(context, isOn);
        }
    }
}
