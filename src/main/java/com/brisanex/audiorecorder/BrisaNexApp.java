/*
 * Application subclass whose onCreate sets up the app's singleton handlers, the time library and
 * the theme helper once per process start, then registers an activity lifecycle tracker. The calls
 * run in sequence on the main thread before any activity is created, so their order is the order
 * in which the handlers become ready.
 */
package com.brisanex.audiorecorder;

import android.app.Application;

import com.brisanex.audiorecorder.datalayer.ActivitiesHandler;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.CrashlyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.FCMTokenHandler;
import com.brisanex.audiorecorder.datalayer.GooglePlayBillingHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.PublicCollectionHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.datalayer.SyncHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;

import net.danlew.android.joda.JodaTimeAndroid;

public class BrisaNexApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        UserInfoHandler.getInstance().loadLocalLimits(getApplicationContext());

        // Loads Joda-Time's Android time zone data; Joda date code that runs before this point
        // would lack it.
        JodaTimeAndroid.init(this);

        DataHandler.getInstance().init(this);

        SmartCollectionHandler.getInstance().init(this);

        ActivitiesHandler.getInstance().init(this);

        AlbumHandler.getInstance().init(this);

        PublicCollectionHandler.getInstance().init(this);

        SyncHandler.getInstance().setupNetworkMonitor(this);

        AnalyticsHandler.getInstance().init(this);

        // After AnalyticsHandler: for a signed-in user init logs the referral-code call at once.
        UserInfoHandler.getInstance().init(this);

        // The returned instances are discarded; these calls only make sure the singletons are
        // constructed at startup.
        CrashlyticsHandler.getInstance();

        FCMTokenHandler.getInstance();

        // Counts one session per process start, since Application.onCreate runs once per process.
        PreferenceHandler.getInstance().incrementSessionNum(this);

        GooglePlayBillingHandler.getInstance().init(this);

        DarkModeHelper.init();

        registerActivityLifecycleCallbacks(new ApplifecycleTracker());
    }


}
