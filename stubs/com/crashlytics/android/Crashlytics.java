// Stand-in for Fabric's Crashlytics (com.crashlytics.android.Crashlytics), which is not available
// to this build: hands each call on to the served FirebaseCrashlytics.
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
