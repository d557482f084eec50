/*
 * Wraps android.util.Log behind the constant isTest. While it is false, no method writes anything
 * and each just returns the matching Log priority constant. When it is true, each call forwards to
 * Log and returns Log's result.
 */
package io.edo.ui.utils;

import android.util.Log;

public class eLog {

    private final static boolean isTest = false;

    public static int v(String tag, String msg) {
        if (isTest)
            return Log.v(tag, msg);

        return Log.VERBOSE;
    }

    public static int d(String tag, String msg) {
        if (isTest)
            return Log.d(tag, msg);

        return Log.DEBUG;
    }

    public static int i(String tag, String msg) {
        if (isTest)
            return Log.i(tag, msg);

        return Log.INFO;
    }

    public static int w(String tag, String msg) {
        if (isTest)
            return Log.w(tag, msg);

        return Log.WARN;
    }

    public static int e(String tag, String msg) {
        if (isTest)
            return Log.e(tag, msg);

        return Log.ERROR;
    }

    /**
     * Forwards to Log.e when enabled and returns Log.WARN when disabled.
     */
    public static int wtf(String tag, String msg) {
        if (isTest)
            return Log.e(tag, msg);

        return Log.WARN;
    }

}
