// Stand-in for Firebase Performance Monitoring (com.google.firebase.perf), which is not available
// to this build. A named trace: stop() logs the time since start() with android.util.Log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private static final String TAG = "FirebasePerformance";
    private final String name;
    private long startedAt = -1;
    private boolean stopped;

    private Trace(String name) {
        this.name = name;
    }

    public static Trace create(String name) {
        return new Trace(name);
    }

    public synchronized void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stop() {
        if (startedAt < 0 || stopped) {
            Log.w(TAG, "Trace '" + name + "' stopped without a running start(); ignored");
            return;
        }
        stopped = true;
        Log.i(TAG, "Trace '" + name + "' took " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }
}
