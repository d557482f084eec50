/*
 * Offers a dispatch-queue style API on top of Java executors and the Android main looper. Work can
 * go to shared fixed-size pools chosen by a QoS class, to named single-thread queues that keep
 * submission order, or to the main thread. The factory methods create a new lightweight wrapper on
 * each call, while the executors and the serial-queue map are static and shared by all wrappers.
 */
package io.edo.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadQueue {

    /**
     * Each QoS class gets its own bounded pool, so a flood of background tasks cannot take threads
     * from userInteractive work. The pools live for the whole process.
     */
    private static Executor backgroundExecutor = Executors.newFixedThreadPool(20);
    private static Executor utilityExecutor = Executors.newFixedThreadPool(15);
    private static Executor userInitiatedExecutor = Executors.newFixedThreadPool(10);
    private static Executor userInteractiveExecutor = Executors.newFixedThreadPool(2);
    private static Executor unspecifiedExecutor = Executors.newFixedThreadPool(3);
    /**
     * Maps a queue name to its single-thread executor. Every SerialQueue built with the same name
     * shares one executor, so their tasks run one at a time in submission order.
     */
    private static ConcurrentHashMap<String, Executor> serialQueueMap = new ConcurrentHashMap<>();

    public enum QoSClass {
        background,
        utility,
        userInitiated,
        userInteractive,
        unspecified
    }

    public static class GlobalQueue {
        QoSClass qos;

        public GlobalQueue(QoSClass qos) {
            this.qos = qos;
        }

        public void async(Runnable runnable) {
            // QoSClass.background has no case of its own and goes to the default, the background
            // pool.
            switch (qos) {
                case utility: {
                    utilityExecutor.execute(runnable);
                }
                break;
                case userInitiated: {
                    userInitiatedExecutor.execute(runnable);
                }
                break;
                case userInteractive: {
                    userInteractiveExecutor.execute(runnable);
                }
                break;
                case unspecified: {
                    unspecifiedExecutor.execute(runnable);
                }
                break;
                default: {
                    backgroundExecutor.execute(runnable);
                }
            }

        }

        /**
         * Runs the task inline on the caller's thread; no pool is involved.
         */
        public void sync(Runnable runnable) {
            runnable.run();
        }

    }

    public static class SerialQueue {
        String mQueueName;

        public SerialQueue(String queueName) {
            mQueueName = queueName;
        }

        /**
         * Despite its name, this returns as soon as the task is queued; the task runs later on the
         * queue's single thread.
         */
        public void sync(Runnable runnable) {
            Executor executor = serialQueueMap.get(mQueueName);
            if (executor == null) {
                Executor created = Executors.newFixedThreadPool(1);
                // If two threads create the executor at once, putIfAbsent keeps only the first one
                // stored. The other, still unused, pool is dropped and both callers share the
                // stored executor.
                executor = serialQueueMap.putIfAbsent(mQueueName, created);
                if (executor == null) {
                    executor = created;
                }
            }
            executor.execute(runnable);
        }

        public void remove() {
            // shutdown lets tasks already queued finish and rejects new ones. A later sync with
            // the same name creates a fresh executor.
            Executor removed = serialQueueMap.remove(mQueueName);
            if (removed instanceof ExecutorService) {
                ((ExecutorService) removed).shutdown();
            }
        }
    }

    public static class MainQueue {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        Activity activity;

        public MainQueue() {
        }

        public MainQueue(Activity activity) {
            this.activity = activity;
        }

        /**
         * runOnUiThread runs the task at once when called on the UI thread. Without an activity,
         * the task is always posted, even when the caller is already on the main thread.
         */
        public void sync(Runnable runnable) {
            if (activity != null) {
                activity.runOnUiThread(runnable);
            } else {
                mHandler.post(runnable);
            }
        }

        public void async(Runnable runnable) {
            mHandler.post(runnable);
        }

        /**
         * The delay is measured with the uptime clock used by Handler, so time spent in deep sleep
         * does not count.
         */
        public void asyncAfter(Runnable runnable, long millisecond) {
            mHandler.postDelayed(runnable, millisecond);
        }
    }

    /**
     * An interrupt is only printed; the thread's interrupt flag stays cleared and the method
     * returns early.
     */
    public static void sleep(long millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static GlobalQueue global() {
        return new GlobalQueue(QoSClass.background);
    }

    public static GlobalQueue global(QoSClass qos) {
        return new GlobalQueue(qos);
    }

    public static MainQueue main() {
        return new MainQueue();
    }

    public static MainQueue main(Activity activity) {
        return new MainQueue(activity);
    }

    public static SerialQueue serial(String queueName) {
        return new SerialQueue(queueName);
    }
}
