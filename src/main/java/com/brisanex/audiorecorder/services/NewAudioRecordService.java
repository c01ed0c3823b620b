/*
 * Runs one audio recording as a foreground service. A start intent checks that recording is
 * allowed, shows the notification, starts a MediaRecorder that writes an AAC .m4a file named after
 * a fresh UUID, and then looks up the device location once. A single-thread scheduler posts a tick
 * to the main-thread handler every 100 ms; each tick adds 100 ms to the elapsed time, broadcasts
 * "recording_update" and enforces the length limits. Bound activities reach the instance through
 * the binder, and app-widget broadcasts reach the same pause, resume, stop and key-moment methods
 * through a registered receiver. Stopping builds a Recording from the id, title, time, file,
 * address and RecordingHandler's key moments and gives it to DataHandler, while cancelling or a
 * failed stop deletes the file.
 */
package com.brisanex.audiorecorder.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brisanex.audiorecorder.AudioRecordAppWidget;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.RecordingHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.helpers.NewAudioRecordNotificationManager;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.GeoPoint;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Foreground service to run the new recording process.
 * Handles a mediarecorder to capture the audio.
 * Should hold all relevant events in the same process (pause, resume, add key moment).
 * Handles only the creation of the object.
 */
public class NewAudioRecordService extends Service
{

    // The Service notification Manager
    private NewAudioRecordNotificationManager mAudioRecordNotificationManager;

    // Class to bind Activity with the service, this way Service is dependent on the Activity runtime
    public class AudioRecordBinder extends Binder
    {
        /**
         * Returns the running service itself, so bound callers act on the same recorder, timer and
         * state that the widget broadcasts change.
         */
        public NewAudioRecordService getService() { return NewAudioRecordService.this; }
    }

    private final IBinder mBinder = new AudioRecordBinder();

    // Variables
    private MediaRecorder mRecorder;
    /**
     * Path, title and UUID of the current recording; all three are set in startRecording and read
     * when stopping, cancelling or adding key moments.
     */
    private String mFileName, mTitle, mRecordingId;

    // the Service Thread Handler
    private final Handler mHandler = new Handler();
    /**
     * Single thread that only times the ticks while the work itself runs through mHandler; it is
     * shut down in onDestroy and never recreated, so one executor serves one service lifetime.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mScheduleFuture;
    private static final long RECORDING_LENGTH_LIMIT = 720 * 60 * 1000; // 12 hours in ms
    /**
     * Tick period and first delay; each tick adds exactly PROGRESS_UPDATE_INTERNAL to
     * mElapsedTime, so changing this value changes both the update rate and the counting step.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 100;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;
    /**
     * Static, so it is shared by every instance in the process; onCreate sets it for a matching
     * subscription tier and nothing here sets it back to false.
     */
    private static boolean IS_RECORDING_LENGTH_LIMIT_ENABLED = false;

    /**
     * Local start time as text, set by generateRecordingTitle and saved in the Recording.
     */
    private String mDateTime;
    /**
     * Milliseconds recorded so far, counted only from ticks, so time spent paused is not included.
     */
    private int mElapsedTime = 0;
    /**
     * Where the recording was started from, taken from the start intent's initiating_action extra
     * and sent with the analytics event at stop.
     */
    private String mInitiatingAction;

    // Location handling
    private Location mLastLocation;
    /**
     * Created in getUserLocation; onDestroy removes location updates only when this client and the
     * callback both exist.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * mHasLocationIssue marks any failed location step and mLocationLoaded a parsed address;
     * together they stop getUserLocation from running again and decide the location text saved in
     * stopRecording.
     */
    private boolean mHasLocationIssue = false, mLocationLoaded = false;

    /**
     * Created on first use and then reused for every address lookup of this service.
     */
    private AddressResultReceiver mResultReceiver;
    /**
     * Place and city start empty; getUserLocation puts the loading text into the city, and the
     * address reply replaces both.
     */
    private String mLocationCity = "";
    private String mLocationPlace = "";



    /**
     * Sets up everything a start command needs: the subscription flag, empty per-recording fields,
     * the notification manager and the widget receiver, which is a field initializer and therefore
     * already exists here.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // A failing tier lookup is only reported, and the length-limit flag keeps whatever value
        // it had.
        try
        {
            // Track recording length subscription
            if (PreferenceHandler.getInstance().getActiveSubscriptionTierId(getApplicationContext()).contains("strict-recording-length-free"))
            {
                IS_RECORDING_LENGTH_LIMIT_ENABLED = true;
            }
        } catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        // Start from empty values so the getters return blanks until a recording fills them.
        mInitiatingAction = "";
        mElapsedTime = 0;
        mHasLocationIssue = false;
        mLocationLoaded = false;
        mLocationCity = "";
        mLocationPlace = "";
        mTitle = "";

        Log.d("DEBUG","---ARS - onCreate()");
        mAudioRecordNotificationManager = new NewAudioRecordNotificationManager(this);

        if (mAppWidgetReceiver != null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("app_widget_broadcast_pause_action");
            filter.addAction("app_widget_broadcast_resume_action");
            filter.addAction("app_widget_broadcast_stop_action");
            filter.addAction("app_widget_broadcast_add_key_moment_action");
            // From API 26 it is registered as not exported, so only broadcasts from this app reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                registerReceiver(mAppWidgetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(mAppWidgetReceiver, filter);
            Log.d("DEBUG", "---ARS - AppWidgetReceiver register");
        }
    }

    //
    // Started through a intent
    //
    @Override
    public int onStartCommand(Intent pIntent, int flags, int startId)
    {
        Log.d("DEBUG","---ARS - onStartCommand() " + pIntent);

        // When DataHandler refuses, the method returns before startForeground, and
        // START_NOT_STICKY keeps the system from recreating the service.
        if (!DataHandler.getInstance().canStartRecording())
        {
            FirebaseCrashlytics.getInstance().log("Can't start AudioRecordService - Permission missing");
            return START_NOT_STICKY;
        }

        // A null notification means no foreground start and no recording; otherwise it is shown
        // under the fixed id 413 before the recorder is created.
        Notification notification = mAudioRecordNotificationManager.startNotification();
        if (notification != null)
        {
            startForeground(413, notification);
            FirebaseCrashlytics.getInstance().log("Start AudioRecordService");

            // The action is stored only while none is held, so a repeated start command keeps the
            // first value; stop and cancel clear it for the next recording.
            if (pIntent != null && !TextUtils.isEmpty(pIntent.getStringExtra("initiating_action")) && TextUtils.isEmpty(mInitiatingAction))
                mInitiatingAction = pIntent.getStringExtra("initiating_action");

            // Start to record immediately
            if (startRecording())
            {

               // Retrieve location
               getUserLocation();

            } else
                // Recording could not be started, remove notification
                mAudioRecordNotificationManager.stopNotification();

            return START_STICKY;

        } else
        {
            FirebaseCrashlytics.getInstance().log("Notification not generated, already recording");
            return START_NOT_STICKY;
        }
    }

    /**
     * Every client receives the same binder, and through getService they call the public recording
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent pIntent)
    {
        Log.d("DEBUG","---ARS - onBind()");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent pIntent)
    {
        Log.d("DEBUG","---ARS - onUnbind()");
        return super.onUnbind(pIntent);
    }

    @Override
    public void onDestroy()
    {
        Log.d("DEBUG","---ARS - onDestroy()");
        // Unregisters the widget receiver, shuts the tick executor down so scheduleTimerUpdate can
        // no longer schedule on it, and removes location updates if they were set up.
        super.onDestroy();

        if (mAppWidgetReceiver != null)
        {
            this.unregisterReceiver(mAppWidgetReceiver);
            Log.d("DEBUG", "---ARS - AppWidgetReceiver unregister");
        }

        mExecutorService.shutdownNow();
        if (mFusedLocationClient != null && mLocationCallback != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Read by bound clients after each "recording_update" broadcast; for example, 150 ticks give
     * 15000.
     */
    public int getElapsedTime()
    {
        return mElapsedTime;
    }

    public String getTitle() { return mTitle; }

    public void setTitle(String pTitle) { mTitle = pTitle; }

    /**
     * True once the settings check fails, no usable fix or geocoder exists, or the address reply
     * fails; stopRecording then saves "Location is not set".
     */
    public boolean hasLocationIssue()
    {
        return mHasLocationIssue;
    }

    /**
     * Shows the loading text from getUserLocation until an address arrives, and keeps showing it
     * if the lookup fails.
     */
    public String getLocationCity() { return mLocationCity; }

    public String getLocationPlace() { return mLocationPlace; }

    //
    // ------------------------------------------------ LOCATION HANDLING -------------------------------------
    //

    private void getUserLocation()
    {
        // Allows only one lookup: after a failure or a loaded address, later calls return at once.
        if (mHasLocationIssue || mLocationLoaded)
        {
            Log.d("DEBUG", "---ARS - Location is already loaded");
            return;
        }

        // The city shows this loading text until the address arrives.
        mLocationCity = getString(R.string.generic_loading_location);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this); // Check permissions done before

        /////////////////
        /// the location settings pop up screen for the user if needed
        final LocationRequest mLocationRequest = new LocationRequest();
        // Asks for a fix every 10 s, at most every 5 s, at high accuracy; the settings check below
        // is built from the same request, so it covers exactly what will be asked for.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        // Updates are requested only when the settings check succeeds; on failure the issue flag
        // is set, no fix is requested and the city keeps the loading text.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                Log.d("DEBUG", "Change location settings - SUCCESS");

                try
                {
                    // mLocationCallback is read when this listener runs, not when it is added, and
                    // by then the end of getUserLocation has assigned it. A SecurityException here
                    // is reported but leaves the issue flag unset.
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                } catch (SecurityException e)
                {
                    Log.e("DEBUG", "Exception " + e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                Log.d("DEBUG", "Change location settings - FAILURE");
                mHasLocationIssue = true;
            }
        });

        /////////////////
        // ***** Location callback ******
        /////////////////
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);

                if (locationResult == null)
                    return;

                // Only the first location in the batch is used; an empty batch or a null first
                // entry counts as a location issue.
                if (locationResult.getLocations().size() >= 1 && locationResult.getLocations().get(0) != null)
                {
                    Log.d("DEBUG", "Location retrieved " + locationResult.getLocations().get(0).getLatitude());
                    mLastLocation = locationResult.getLocations().get(0);

                    // Without a geocoder no address can be built, so the fix stays in
                    // mLastLocation for the GeoPoint, but updates stop and the saved text falls
                    // back to the placeholder.
                    if (!Geocoder.isPresent())
                    {
                        Log.e("DEBUG", "GeoCoder is not present!");
                        mHasLocationIssue = true;
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                        return;
                    }

                    // Start service and update UI in reaction to address
                    startLocationIntentService();

                } else
                {
                    // No Location could be retrieved, error
                    mHasLocationIssue = true;
                }

                // we don't need the location anymore, we remove the locationListener
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        };
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startLocationIntentService()
    {
        // Create an intent for passing to the intent service responsible for fetching the address.
        if (mResultReceiver == null) {
            // The handler is bound to the thread that first runs this method, and the address
            // reply is delivered on that thread.
            mResultReceiver = new AddressResultReceiver(new Handler());
        }

        // The receiver and the last fix go out as extras under these keys; the reply comes back to
        // onReceiveResult under RESULT_DATA_KEY.
        Intent aIntent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        aIntent.putExtra("com.brisanex.audiorecorder.RECEIVER", mResultReceiver);

        // Pass the location data as an extra to the service.
        aIntent.putExtra("com.brisanex.audiorecorder.LOCATION_DATA_EXTRA", mLastLocation);

        // Start the service. If the service isn't already running, it is instantiated and started
        // (creating a process for it if needed); if it is running then it remains running. The
        // service kills itself automatically once all intents are processed.
        startService(aIntent);
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         *  Receives data sent from FetchAddressIntentService and stores place and city.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Result code 1 signals a failure
            if (resultData == null || resultCode == 1)
            {
                // A failed reply leaves mLocationLoaded false, so the saved recording gets the
                // placeholder text.
                mHasLocationIssue = true;
                return;
            }

            try
            {
                Log.d("DEBUG", "++++++++++++++++++++ " + resultData.getString("com.brisanex.audiorecorder.RESULT_DATA_KEY"));
                // The reply is split on the pipe character: "Main St 5|Springfield, US" gives
                // place "Main St 5" and city "Springfield, US", and any parts after the second are
                // ignored. A missing key makes getString return null, the split then throws, and
                // the catch marks a location issue.
                String[] locationValues = resultData.getString("com.brisanex.audiorecorder.RESULT_DATA_KEY").split("\\|");

                if (locationValues.length >= 2)
                {
                    mLocationPlace = locationValues[0];
                    mLocationCity = locationValues[1];

                } else if (locationValues.length == 1)
                    // Without a street the reply is the city alone ("Springfield, US").
                    mLocationCity = locationValues[0];

                // Lets stopRecording use the address and keeps getUserLocation from starting
                // another lookup.
                mLocationLoaded = true;

            } catch (Exception e)
            {
                mHasLocationIssue = true;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    //
    // ************************************************ RECORDING **************************************
    //

    private boolean startRecording()
    {
        // Check if recording can't be started
        if (RecordingHandler.getInstance().getRecordingState() != -1 &&
                RecordingHandler.getInstance().getRecordingState() != 3 &&
                RecordingHandler.getInstance().getRecordingState() != 4)
        {
            // if we are already recording send broadcast and quit
            sendBroadcastToActivity();
            // Only states -1, 3 and 4 allow a new recording; in any other state the activity is
            // asked to refresh and no id, file or recorder is created.
            return false;
        }

        // One fresh UUID names both the RecordingHandler entry and the audio file, giving a path
        // like <external storage>/<folder>/<uuid>.m4a.
        mRecordingId = UUID.randomUUID().toString();
        RecordingHandler.getInstance().startNewRecording(mRecordingId);

        Log.d("DEBUG", "---ARS - startRecording()");
        // mkdir creates only the last folder, so the parent must already exist; its result is only
        // logged.
        File aAudioSaveDirectory = new File(Environment.getExternalStorageDirectory(), DataHandler.getInstance().getExternalFolderName());
        if (!aAudioSaveDirectory.exists())
        {
            boolean aReturnValue = aAudioSaveDirectory.mkdir();
            Log.d("DEBUG", "Creating Folder " + aReturnValue + "  " + aAudioSaveDirectory.getAbsolutePath());
        }
        mFileName = Environment.getExternalStorageDirectory() + "/" + DataHandler.getInstance().getExternalFolderName() + "/";
        mFileName += mRecordingId + ".m4a";

        mTitle = generateRecordingTitle();

        // MediaRecorder needs this setter order: audio source before output format, encoder and
        // its settings after the format, output file before prepare, and prepare before start.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(DataHandler.getInstance().getAudioSource());
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Two channels are requested; the bit rate and sampling rate from DataHandler are later
        // compared with the recorder's measured values in stopRecording.
        mRecorder.setAudioChannels(2);
        mRecorder.setAudioEncodingBitRate(DataHandler.getInstance().getAudioEncodingBitRate());
        mRecorder.setAudioSamplingRate(DataHandler.getInstance().getAudioSamplingRate());
        Log.d("DEBUG", "Recording started encodingBitRate " + DataHandler.getInstance().getAudioEncodingBitRate() + " samplingRate " + DataHandler.getInstance().getAudioSamplingRate());
        mRecorder.setOutputFile(mFileName);

        try
        {
            // The timer and the widget broadcast start only after prepare and start succeed, so a
            // failure leaves no ticks running.
            mRecorder.prepare();
            mRecorder.start();

            // start timer updates for recording time
            scheduleTimerUpdate();

            // send broadcast to app widget
            sendBroadcastToAppWidget("app_widget_service_start_action");

        } catch (Exception e)
        {
            // The recorder is released and nulled so later stop or cancel calls skip it; the
            // service stops itself, and the false result makes onStartCommand remove the
            // notification.
            Log.e("DEBUG", "MediaRecorder.prepare() failed");
            FirebaseCrashlytics.getInstance().recordException(e);
            mRecorder.release();
            mRecorder = null;
            stopSelf();
            return false;
        }

        // Called again after the call in onStartCommand, now that the recorder is running and the
        // title exists.
        mAudioRecordNotificationManager.startNotification();

        return true;
    }

    /**
     * Start a scheduler to update the progress every 100ms
     */
    private void scheduleTimerUpdate()
    {

        // Cancelling any earlier future first keeps a single stream of ticks, so calling resume
        // twice cannot double the count; the isShutdown check keeps scheduling from throwing after
        // onDestroy.
        stopTimerUpdate();

        if (!mExecutorService.isShutdown())
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The scheduler thread only posts; mHandler was created with the
                            // service on the main thread, so updateProgress and everything it
                            // calls run there.
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL, PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop the Timer for the recording time
     */
    private void stopTimerUpdate()
    {
        // cancel(false) lets a tick that is already running finish instead of interrupting it.
        if (mScheduleFuture != null)
            mScheduleFuture.cancel(false);
    }

    /**
     * Elapsed time is the tick count times 100 ms rather than a clock reading. The general cap is
     * 720 × 60 × 1000 = 43,200,000 ms, reached after 432,000 ticks, and stopRecording then saves
     * the recording.
     */
    private void updateProgress()
    {
        mElapsedTime += PROGRESS_UPDATE_INTERNAL;

        sendBroadcastToActivity();

        // Are we over the recording length limit?
        if (mElapsedTime > RECORDING_LENGTH_LIMIT)
        {
            stopRecording();
        }


        // Are we over the recording length limit subscription-experiment?
        if (IS_RECORDING_LENGTH_LIMIT_ENABLED && mElapsedTime > UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_LENGTH_MAX_RECORDING)
        {
            // The subscription cap is checked only when onCreate set the flag; hitting it logs the
            // limit, saves the recording through stopRecording, then posts the upgrade
            // notification.
            AnalyticsHandler.getInstance().logFeatureLimitHit(PreferenceHandler.getInstance().getActiveSubscriptionTierId(getApplicationContext()), "recordingLength");
            stopRecording();
            sendSubscriptionExperimentPushNotification();
        }
    }

    /**
     * Posts a heads-up notification that opens MainActivity with selectedTab 5; CLEAR_TOP closes
     * activities above an existing MainActivity, and FLAG_ONE_SHOT lets the PendingIntent be used
     * once.
     */
    private void sendSubscriptionExperimentPushNotification()
    {
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("selectedTab", 5);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), getApplicationContext().getString(R.string.heads_up_notification_channel_id))
                        .setSmallIcon(R.drawable.ic_brisanex_logo_transparent)
                        .setContentTitle("⏱️ Your recording stopped after 30 minutes")
                        .setContentText("Go Premium to remove the recording limitation")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(mContentIntent);;

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;

        // notificationId is a unique int for each notification that you must define
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification is shown only in an existing channel, so the channel is
            // created with high importance before notify; creating it again with the same id does
            // not add a second channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(getApplicationContext().getString(R.string.heads_up_notification_channel_id),
                    "Sync limit",
                    importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Id 0 means each later notification of this kind replaces the previous one.
        notificationManager.notify(0, mBuilder.build());
    }

    // runnable for the recorder time
    private final Runnable mUpdateProgressTask = new Runnable()
    {
        // One shared runnable that the scheduler posts to the main handler on every tick.
        public void run()
        {
            updateProgress();
        }
    };

    /**
     * Send a broadcast with the current recording update
     */
    private void sendBroadcastToActivity()
    {
        // Carries no extras; it only signals a change, ten times a second while the timer runs and
        // after each pause, resume, key moment or stop.
        Intent aRecordingUpdateIntent = new Intent();
        aRecordingUpdateIntent.setAction("recording_update");
        sendBroadcast(aRecordingUpdateIntent);
    }

    /**
     * Send a broadcast to all App Widgets to update the button states
     * Send the appWidgetIds to the intent for our app widget!
     */
    private void sendBroadcastToAppWidget(String pAction)
    {
        // Explicit broadcast to the widget provider with every current widget id, so one intent
        // reaches all placed widgets; the action names the service event: start, pause, resume or
        // stop.
        Intent aServiceStartIntent = new Intent(this, AudioRecordAppWidget.class);
        aServiceStartIntent.setAction(pAction);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), AudioRecordAppWidget.class));
        aServiceStartIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(aServiceStartIntent);
    }

    /**
     * Adds the moment at the current elapsed time with an empty label, for example at 12300 ms for
     * a tap after 12.3 s of recording, and logs the list size after the add.
     */
    public void addKeyMomentExternal(String pAddedFrom)
    {
        String aKeyMomentId = UUID.randomUUID().toString();
        RecordingHandler.getInstance().getKeyMoments().add(new KeyMoment_Model(aKeyMomentId, mElapsedTime, ""));
        AnalyticsHandler.getInstance().logKeyMomentAdded(aKeyMomentId, mRecordingId, DataHandler.getInstance().getUserId(), RecordingHandler.getInstance().getKeyMomentsSize(), mElapsedTime, "recording", pAddedFrom);
        mAudioRecordNotificationManager.updateNotification();
        sendBroadcastToActivity();
    }

    /**
     * Adds no key moment itself; it only refreshes the notification and tells the activity to
     * update.
     */
    public void addKeyMomentFromApp()
    {
        mAudioRecordNotificationManager.updateNotification();
        sendBroadcastToActivity();
    }

    /**
     * Works only from API 24, where MediaRecorder.pause exists; on older devices the call does
     * nothing. State 1 is set before pausing, and stopping the timer keeps the paused span out of
     * mElapsedTime. A failing pause is only reported, after the state was already set.
     */
    public void pauseRecording()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                RecordingHandler.getInstance().setRecordingState(1);
                mRecorder.pause();
                stopTimerUpdate();
                sendBroadcastToActivity();
                mAudioRecordNotificationManager.updateNotification();
                sendBroadcastToAppWidget("app_widget_service_pause_action");
            }
        } catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Mirrors pauseRecording with state 0; the restarted timer keeps adding to the stored
     * mElapsedTime, so a 10 s pause after 20 s still shows 20000 when recording resumes.
     */
    public void resumeRecording()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                RecordingHandler.getInstance().setRecordingState(0);
                mRecorder.resume();
                scheduleTimerUpdate();
                sendBroadcastToActivity();
                mAudioRecordNotificationManager.updateNotification();
                sendBroadcastToAppWidget("app_widget_service_resume_action");
            }
        } catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Discards the recording: state 2, notification and timer stopped, recorder stopped and
     * released, file deleted and service stopped, with no Recording saved. MediaRecorder.stop
     * throws when no audio was captured yet, so it is caught before release.
     */
    public void cancelRecording()
    {
        RecordingHandler.getInstance().setRecordingState(2);
        mAudioRecordNotificationManager.stopNotification();
        stopTimerUpdate();

        if (mRecorder != null)
        {
            try
            {
                mRecorder.stop();
            } catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            mRecorder.release();
        }
        mRecorder = null;
        mInitiatingAction = "";


        deleteFileAndStop();
    }

    /**
     * Expects startRecording to have set mFileName, since new File(null) throws; delete's result
     * is only logged.
     */
    private void deleteFileAndStop()
    {
        // Delete audio file
        File aAudioFile = new File(mFileName);
        if (aAudioFile.exists())
            Log.d("DEBUG", "---ARS Recording deleted: " + aAudioFile.delete());

        stopSelf();
    }

    /**
     * Finishes and saves: notification and timer stop, analytics is logged, the recorder is
     * stopped and released, the Recording is built and handed to DataHandler, then listeners are
     * told and the service stops. Durations are logged in whole seconds, so 65400 ms becomes 65.
     */
    public void stopRecording()
    {
        mAudioRecordNotificationManager.stopNotification();
        stopTimerUpdate();

        if (mRecorder != null)
        {
            // getMetrics exists only from API 26, so only there are the measured bit rate and
            // sampling rate logged next to the requested ones; a metrics failure skips that event
            // but not the stop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                try
                {
                    PersistableBundle mediaMetrics = mRecorder.getMetrics();
                    int actualEncodingBitRate = mediaMetrics.getInt("android.media.mediarecorder.audio-bitrate");
                    int actualSamplingRate = mediaMetrics.getInt("android.media.mediarecorder.audio-samplerate");
                    AnalyticsHandler.getInstance().logRecordingCreated(mRecordingId, mElapsedTime / 1000, DataHandler.getInstance().getAudioEncodingBitRate(), mInitiatingAction, DataHandler.getInstance().getAudioEncodingBitRate(), actualEncodingBitRate, DataHandler.getInstance().getAudioSamplingRate(), actualSamplingRate);
                } catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else
            {
                AnalyticsHandler.getInstance().logRecordingCreated(mRecordingId, mElapsedTime / 1000, DataHandler.getInstance().getAudioEncodingBitRate(), mInitiatingAction);
            }

            try
            {
                // When stop throws, usually because no audio was captured, state 4 is set,
                // listeners are told, and the file is deleted without saving a Recording.
                mRecorder.stop();
            } catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                mRecorder.release();
                mRecorder = null;
                RecordingHandler.getInstance().setRecordingState(4);
                sendBroadcastToActivity();
                sendBroadcastToAppWidget("app_widget_service_stop_action");

                deleteFileAndStop();
                return;
            }

            mRecorder.release();
        }

        mRecorder = null;

        String aLocationText;
        // The placeholder is used unless an address loaded with no issue; otherwise place and city
        // are joined, as in "Main St 5, Springfield, US", or the city stands alone when no place
        // came back.
        if (mHasLocationIssue || !mLocationLoaded)
            aLocationText = "Location is not set";
        else
            aLocationText = !TextUtils.isEmpty(mLocationPlace) ? mLocationPlace + ", " + mLocationCity : mLocationCity;

        // Create GeoPoint if location exist, if not create empty geopoint
        GeoPoint aLocation = null;
        // The GeoPoint depends only on a fix, so a recording can have coordinates together with
        // the placeholder text when the address lookup failed.
        if (mLastLocation != null)
            aLocation = new GeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());

        // Description and key moments are read from RecordingHandler here, so anything added after
        // this call is not part of the saved recording.
        Recording aRecording = new Recording(mRecordingId, mTitle, aLocation, aLocationText,
                RecordingHandler.getInstance().getDescription(), mElapsedTime, mFileName, "", "", mDateTime,
                false, "", "", false, false, 0, RecordingHandler.getInstance().getKeyMoments());


        DataHandler.getInstance().addNewRecording(aRecording);
        mInitiatingAction = "";
        // Clearing the id and action here leaves nothing from this recording for a later start to
        // reuse.
        mRecordingId = "";

        RecordingHandler.getInstance().recordingFinished();

        sendBroadcastToActivity();
        sendBroadcastToAppWidget("app_widget_service_stop_action");

        // Stop the Service
        stopSelf();
    }

    /**
     * Picks the title from the local hour: 0–3 and 22–23 Night, 4–11 Morning, 12–16 Afternoon,
     * 17–21 Evening, so 14:30 gives "Afternoon Recording". It also stores the start time in
     * mDateTime as yyyy-MM-dd'T'HH:mm:ss in local time without a zone.
     */
    private String generateRecordingTitle()
    {
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(new Date());
        int aTimeOfTheDay = aCalendar.get(Calendar.HOUR_OF_DAY);

        String aAddition;
        if (aTimeOfTheDay < 4)
            aAddition = "Night";
        else if (aTimeOfTheDay < 12)
            aAddition = "Morning";
        else if (aTimeOfTheDay < 17)
            aAddition = "Afternoon";
        else if (aTimeOfTheDay < 22)
            aAddition = "Evening";
        else
            aAddition = "Night";

        String aTitle = aAddition + " Recording";

        LocalDateTime aLocalDateTime = new LocalDateTime();
        mDateTime = aLocalDateTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"));
        return aTitle;
    }

    /**
     * Maps each widget action to a code and then to the method a bound activity would call; an
     * action not listed keeps -1 and does nothing. Key moments added this way are logged with the
     * source "quick_settings_tile".
     */
    private BroadcastReceiver mAppWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("DEBUG", "ARS - Broadcast received from App Widget: " + intent.getAction());

            int aBroadcastAction = -1;
            switch(intent.getAction())
            {
                case "app_widget_broadcast_pause_action":
                    aBroadcastAction = 0;
                    break;
                case "app_widget_broadcast_resume_action":
                    aBroadcastAction = 1;
                    break;
                case "app_widget_broadcast_stop_action":
                    aBroadcastAction = 2;
                    break;
                case "app_widget_broadcast_add_key_moment_action":
                    aBroadcastAction = 3;
                    break;
            }

            switch (aBroadcastAction)
            {
                case 0:
                    pauseRecording();
                    break;
                case 1:
                    resumeRecording();
                    break;
                case 2:
                    stopRecording();
                    break;
                case 3:
                    addKeyMomentExternal("quick_settings_tile");
                    break;
            }
        }
    };



}
