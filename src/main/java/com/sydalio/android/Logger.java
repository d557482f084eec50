package com.sydalio.android;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Logging for the library under the tag "Sydalio". The message is a String.format pattern; it is
 * formatted only when arguments are given, and arguments beyond the pattern's are ignored. A
 * Throwable given as the last argument is logged with its stack trace. Verbose and debug lines are
 * written only in debug builds or when the tag is loggable at that level.
 */
final class Logger {

    private static final String TAG = "Sydalio";

    private Logger() {
    }

    static void verbose(String message, Object... args) {
        log(Log.VERBOSE, message, args);
    }

    static void debug(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    static void info(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    static void warn(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    static void error(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private static void log(int priority, String message, Object... args) {
        if (priority < Log.INFO && !BuildConfig.DEBUG && !Log.isLoggable(TAG, priority))
            return;

        String text = String.valueOf(message);
        if (args != null && args.length > 0) {
            try {
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                // a pattern that doesn't fit its arguments is logged as it stands
            }
            Object last = args[args.length - 1];
            if (last instanceof Throwable)
                text = text + '\n' + Log.getStackTraceString((Throwable) last);
        }
        Log.println(priority, TAG, text);
    }
}
