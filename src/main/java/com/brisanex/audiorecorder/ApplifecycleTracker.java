package com.brisanex.audiorecorder;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Counts the started activities, so the app knows whether any of its screens is in the foreground.
 */
public class ApplifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ApplifecycleTracker";

    private static int sStartedActivities = 0;

    public static boolean isAppInForeground() {
        return sStartedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (sStartedActivities++ == 0) {
            Log.d(TAG, "App came to the foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--sStartedActivities == 0) {
            Log.d(TAG, "App went to the background");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
