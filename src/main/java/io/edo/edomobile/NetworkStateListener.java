/*
 * Reports internet availability to listeners kept in a static map keyed by an action string.
 * Changes arrive two ways. As a broadcast receiver, onReceive re-checks connectivity on a
 * background queue and notifies every listener. On Nougat and later, a singleton
 * ConnectivityManager callback tracks the available cellular and Wi-Fi networks and notifies all
 * listeners only when availability flips. A new listener can also be told the current state at
 * once.
 */
package io.edo.edomobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import io.edo.utils.AndroidOS;
import io.edo.utils.ThreadQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkStateListener extends BroadcastReceiver {

    /**
     * The connectivity check and the listener calls run on a ThreadQueue instead of the main
     * thread. Context and intent are final so the Runnable can capture them.
     */
    @Override public void onReceive(final Context context, final Intent intent) {

        // offload from main
        ThreadQueue.global().async(new Runnable() { public void run() {

            Looper.myLooper();
            doAction(context, intent);

        } });
    }

    /**
     * synchronized, so overlapping broadcasts notify one after another. Every listener is notified
     * on each broadcast, even when the state has not changed.
     */
    public synchronized void doAction(Context context, Intent intent) {

        // check the current status
        if(AndroidOS.isInternetOn(context)) {
            notifyStateToAll(true);
        } else {
            notifyStateToAll(false);
        }
    }

    /**
     * Registers a listener and notifies it of the current state.
     * @param context
     * @param action
     * @param listener
     */
    public static void addListener(Context context, String action, NetworkStateReceiverListener listener) {
        // Delegates with getCurrent true, so the listener hears the current state immediately.
        addListener(context, action, listener, true);
    }

    /**
     * Registers a listener under the given key.
     * @param context
     * @param action
     * @param listener
     * @param getCurrent whether to notify the current state right away
     */
    public static void addListener(Context context, String action, NetworkStateReceiverListener listener, boolean getCurrent) {
        // Keys are unique, so a second listener under the same action replaces the first.
        // ConcurrentHashMap rejects null keys and values, so a null action or listener throws
        // NullPointerException.
        listeners.put(action, listener);
        if(getCurrent) notifyState(listener, AndroidOS.isInternetOn(context));
        // The monitor is created and registered on the first call only. Each later call replaces
        // its single listener with a new one that fans out to the whole map.
        if(AndroidOS.hasNougat()) {
            ConnectionStateMonitor.getInstance(context).setListener(new NetworkStateReceiverListener() {
                @Override
                public void networkAvailable() {
                    notifyStateToAll(true);
                }

                @Override
                public void networkUnavailable() {
                    notifyStateToAll(false);
                }
            });
        }
    }

    public static void removeListener(String action) {
        // Only the map entry is removed. The network callback stays registered and keeps notifying
        // whatever listeners remain.
        listeners.remove(action);
    }

    /**
     * A concurrent map lets notifyStateToAll iterate while other threads add or remove listeners,
     * without ConcurrentModificationException.
     */
    protected static Map<String, NetworkStateReceiverListener> listeners = new ConcurrentHashMap<>();

    private static void notifyStateToAll(boolean isInternetAvailable) {
        if(listeners != null && listeners.size() > 0) {
            // listeners
            for (NetworkStateReceiverListener listener : listeners.values())
                notifyState(listener, isInternetAvailable);
        }
    }

    private static void notifyState(NetworkStateReceiverListener listener, boolean isInternetAvailable) {
        if(listener == null) return;
        if(isInternetAvailable) { listener.networkAvailable(); }
        else { listener.networkUnavailable(); }
    }

    /**
     * API 21+, base Network callback
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

        private static ConnectionStateMonitor instance;
        /**
         * Lazily created with the first context passed in. Later contexts are ignored.
         */
        public static ConnectionStateMonitor getInstance(Context context) {
            if(instance == null) instance = new ConnectionStateMonitor(context);
            return instance;
        }

        /**
         * A request with several transport types matches a network that has any one of them, here
         * cellular or Wi-Fi.
         */
        final NetworkRequest networkRequest;
        /**
         * Seeded with the state at construction, so a first callback that agrees with it is not
         * reported again.
         */
        boolean wasAvailable = false;

        // network callback
        private ConnectionStateMonitor(Context context) {
            // get current internet status
            wasAvailable = AndroidOS.isInternetOn(context);
            // registered wifi and mobile
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the service is unavailable, no callback is registered and this monitor never
            // notifies.
            if(connectivityManager != null) {
                connectivityManager.registerNetworkCallback(networkRequest, this);
            }
        }

        NetworkStateReceiverListener mListener;
        /**
         * Matching networks currently reported as available.
         */
        final Map<Network, Boolean> availableNetworks = new ConcurrentHashMap<>();
        public void setListener(NetworkStateReceiverListener listener) {
            mListener = listener;
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Networks are tracked one by one, so losing one of two does not report the device as
            // offline.
            availableNetworks.put(network, Boolean.TRUE);
            notifiy(true);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            notifiy(false);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            availableNetworks.remove(network);
            // Example: Wi-Fi and cellular are both up and Wi-Fi is lost. The map still holds
            // cellular, so notifiy(true) matches wasAvailable and nothing is sent. Losing cellular
            // then empties the map, and networkUnavailable fires.
            notifiy(!availableNetworks.isEmpty());
        }

        public void notifiy(boolean available) {
            if(mListener != null) {
                // Only changes are sent. wasAvailable is updated only while a listener is set, so
                // the first change after setListener is compared with the last value recorded.
                if(wasAvailable != available) {
                    if(available) { mListener.networkAvailable(); }
                    else { mListener.networkUnavailable(); }
                }
                wasAvailable = available;
            }
        }
    }

    /**
     * Implemented by callers of addListener, and internally by the fan-out listener given to
     * ConnectionStateMonitor.
     */
    public interface NetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }

}
