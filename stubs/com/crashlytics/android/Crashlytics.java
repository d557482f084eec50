// Stand-in for Crashlytics (not served by any registry here): accepts the user details, logs and exceptions, and records and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }

    public static void log(String message) {
    }

    public static void logException(Throwable throwable) {
    }
}
