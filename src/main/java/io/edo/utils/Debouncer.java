/*
 * Delays a runnable on the main looper so that only the last of several rapid calls runs, once the
 * interval has passed. Each call first clears every pending callback on this instance's handler.
 */
package io.edo.utils;

import android.os.Handler;
import android.os.Looper;

public class Debouncer {

    private Handler handler = null;
    private final long interval;

    public Debouncer(long interval){
        this.interval = interval;
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void asyncCall(final Runnable runnable){
        reset();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                // asyncCall waits on the main thread, then passes the runnable to
                // ThreadQueue.global().async.
                ThreadQueue.global().async(runnable);
            }
        }, interval);
    }

    public synchronized void call(final Runnable runnable){
        reset();
        handler.postDelayed(runnable, interval);
    }

    public void reset(){
        // A null token removes every callback and message posted to this private handler.
        handler.removeCallbacksAndMessages(null);
    }

}
