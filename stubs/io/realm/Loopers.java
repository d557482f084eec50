// Stand-in for Realm (io.realm): finds and posts to the Looper of the thread that registered a listener.
package io.realm;

import android.os.Handler;
import android.os.Looper;

/**
 * Looper access that also works in a plain JVM, where the Android classes may be missing or
 * unusable: there every thread counts as a thread without a Looper.
 */
final class Loopers {

    private Loopers() {
    }

    static Object current() {
        try {
            return Looper.myLooper();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Posts the task to the looper. False only when Android's Looper cannot be used here; a task
     * for a Looper that has quit is dropped.
     */
    static boolean post(Object looper, Runnable task) {
        try {
            if (!(looper instanceof Looper)) {
                return false;
            }
            new Handler((Looper) looper).post(task);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
