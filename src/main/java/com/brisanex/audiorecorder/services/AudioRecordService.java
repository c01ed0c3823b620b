/*
 * Runs one audio recording at a time as a started and bound Android service. The recording goes to
 * an m4a file, time is counted in 100 ms ticks, key moments are collected, a one-time location is
 * resolved, and a Recording is saved through DataHandler on stop. onStartCommand calls
 * startRecording, which builds the MediaRecorder and starts the ticker, and then getUserLocation.
 * That method checks location settings, takes the first location fix, hands it to
 * FetchAddressIntentService, and reads the address back in AddressResultReceiver. mRecordingState
 * holds -1 before start, 0 recording, 1 paused, 2 canceled, 3 saved and 4 failed. Activities get a
 * bare "recording_update" broadcast and read the details through the binder getters, while the
 * widget exchanges action broadcasts with mAppWidgetReceiver.
 */
package com.brisanex.audiorecorder.services;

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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.brisanex.audiorecorder.AudioRecordAppWidget;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.helpers.AudioRecordNotificationManager;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.crashlytics.android.Crashlytics;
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
import com.google.firebase.firestore.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class AudioRecordService extends Service {

  /**
   * Handed out by onBind so in-process clients can call the public control methods and getters on
   * this instance.
   */
  private final IBinder mBinder = new AudioRecordBinder();
  /**
   * Created when the service is constructed on the main thread, so ticks posted to it update
   * mElapsedTime on that thread.
   */
  private final Handler mHandler = new Handler();
  /**
   * A single thread that only produces timer ticks; it is shut down in onDestroy, and after that
   * scheduleTimerUpdate no longer schedules.
   */
  private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();

  /**
   * Tick length in milliseconds; each tick adds this amount to mElapsedTime, so ten ticks count as
   * one second.
   */
  private static final long PROGRESS_UPDATE_INTERNAL = 100;
  private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;

  // Value of Context.RECEIVER_NOT_EXPORTED (API 33+)
  private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

  /**
   * Absolute path of the output file, set in startRecording and used again to delete the file or
   * to store it in the Recording.
   */
  private String mFileName;
  private MediaRecorder mRecorder;

  /**
   * Elapsed recording time in milliseconds, counted from ticks; paused time is excluded because
   * pausing stops the ticker.
   */
  private int mElapsedTime = 0;
  /**
   * Set when location settings, Geocoder or address lookup fail; getUserLocation then skips a new
   * lookup and stopRecording writes "Location is not set".
   */
  private boolean mHasLocationIssue = false;
  /**
   * Set only after an address string has been parsed; stopRecording needs it to use the city and
   * place text.
   */
  private boolean mLocationLoaded = false;

  /**
   * Shows "Loading location..." while the lookup runs, then the parsed city.
   */
  private String mLocationCity = "";
  private String mLocationPlace = "";

  /**
   * First location fix received; stopRecording turns it into a GeoPoint, or stores null if no fix
   * arrived.
   */
  private Location mLastLocation;
  /**
   * Kept as a field so the settings success listener and onDestroy can reach the same callback to
   * request and remove updates.
   */
  private LocationCallback mLocationCallback;
  private AddressResultReceiver mResultReceiver;

  /**
   * -1 means no recording started yet; startRecording only sets up the recorder while the state is
   * still -1.
   */
  private int mRecordingState = -1;

  // Timer update
  private ScheduledFuture<?> mScheduleFuture;
  /**
   * Runs on the main thread through mHandler and advances the elapsed time by one tick.
   */
  private final Runnable mUpdateProgressTask = new Runnable() {
    @Override
    public void run() {
      updateProgress();
    }
  };

  private String mTitle = "";
  /**
   * Also used as the audio file name and as the Recording id.
   */
  private String mRecordingUUID = ""; // create in start

  private AudioRecordNotificationManager mAudioRecordNotificationManager;

  /**
   * Local start time text, set as a side effect of generateRecordingTitle.
   */
  private String mDateTime;
  /**
   * Each entry holds the elapsed milliseconds at the moment it was added.
   */
  private ArrayList<KeyMoment_Model> mKeyMoments = new ArrayList<>();
  /**
   * Only the first non-empty value passed in is kept; it is cleared again on cancel and on stop so
   * it does not carry over.
   */
  private String mInitiatingAction = "";

  /**
   * Empty constructor
   */
  public AudioRecordService() {}

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d("DEBUG", "---ARS - onCreate()");

    mAudioRecordNotificationManager = new AudioRecordNotificationManager(this);

    //Register broadcast receiver for app widget
    if (mAppWidgetReceiver != null){
      // mAppWidgetReceiver is a field initializer, so it already exists here; registering in
      // onCreate lets widget commands reach the service for its whole lifetime until onDestroy
      // unregisters it.
      IntentFilter filter = new IntentFilter();
      filter.addAction("app_widget_broadcast_pause_action");
      filter.addAction("app_widget_broadcast_resume_action");
      filter.addAction("app_widget_broadcast_stop_action");
      filter.addAction("app_widget_broadcast_add_key_moment_action");
      if(Build.VERSION.SDK_INT >= 33){
        // On API 33 and above, the receiver is registered as not exported, so other apps cannot
        // deliver these widget actions to it.
        registerReceiver(mAppWidgetReceiver, filter, FLAG_RECEIVER_NOT_EXPORTED);
      }
      else{
        registerReceiver(mAppWidgetReceiver, filter);
      }
      Log.d("DEBUG", "---ARS - AppWidgetReceiver register");
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("DEBUG", "---ARS - onStartCommand() " + intent);

    // Without the required permission nothing is recorded, and START_NOT_STICKY keeps the system
    // from recreating the service for this start.
    if(!DataHandler.getInstance().canStartRecording()){
      Crashlytics.log("Can't start AudioRecordService - Permission missing");
      return Service.START_NOT_STICKY;
    }

    Crashlytics.log("Start AudioRecordService");

    // Every start command reaches this line; a repeated command does not restart the recorder
    // because startRecording returns early once the state is past -1 and only rebroadcasts.
    startRecording();
    getUserLocation();

    // A sticky restart can deliver a null intent, so the null check is needed before reading the
    // extra.
    if(intent != null && !TextUtils.isEmpty(intent.getStringExtra("initiating_action")) && TextUtils.isEmpty(mInitiatingAction)){
      mInitiatingAction = intent.getStringExtra("initiating_action");
    }

    // START_STICKY asks the system to recreate the service after it is killed; the recreated
    // service passes a null intent to onStartCommand.
    return Service.START_STICKY;
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    Log.d("DEBUG", "---ARS - onBind()");
    return mBinder;
  }

  public class AudioRecordBinder extends Binder {
    // return current instance
    public AudioRecordService getService(){
      return AudioRecordService.this;
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d("DEBUG", "---ARS - onUnbind()");
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    Log.d("DEBUG", "---ARS - onDestroy()");
    super.onDestroy();

    //Unregister broadcast receiver
    if (mAppWidgetReceiver != null){
      unregisterReceiver(mAppWidgetReceiver);
      Log.d("DEBUG", "---ARS - AppWidgetReceiver unregister");
    }

    // Removes pending location updates in case the callback never fired before the service ended.
    if (mLocationCallback != null){
      LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(mLocationCallback);
    }
    // shutdownNow also ends the ticker, so no further progress updates are posted after
    // destruction.
    mExecutorService.shutdownNow();
  }

  // Get current State
  public int getRecordingState(){
    return mRecordingState;
  }

  // Get current added key moments
  public int getAddedKeyMoments(){
    return mKeyMoments.size();
  }

  // Get current elapsed time
  public int getElapsedTime(){
    return mElapsedTime;
  }

  public String getRecordingUUID() {
    return mRecordingUUID;
  }

  // Get current Title
  public String getTitle() {
    return mTitle;
  }

  // Set new Title (live)
  public void setTitle(String title){
    mTitle = title;
  }

  // Get current location error
  public boolean hasLocationIssue(){
    return mHasLocationIssue;
  }

  // Get current Location
  public String getLocationCity(){
    return mLocationCity;
  }

  public String getLocationPlace(){
    return mLocationPlace;
  }

  /**
   * Get User Location via Google Location Services
   */
  private void getUserLocation() {

    //pass if location exists

    if(mHasLocationIssue || mLocationLoaded){
      Log.d("DEBUG", "---ARS - Location is already loaded");
    }
    else {

      // Sets up the location lookup; it is skipped once an address has been loaded or an issue has
      // been recorded. The settings check runs asynchronously, and its success listener reads
      // mLocationCallback only when it runs, after this method has assigned the callback at its
      // end.
      mLocationCity = "Loading location...";

      //location service - get Location Client
      FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

      LocationRequest mLocationRequest = new LocationRequest();
      // Requests fixes every 10 s, or as often as every 5 s, at high accuracy, but the callback
      // keeps only the first usable fix.
      mLocationRequest.setInterval(10000);
      mLocationRequest.setFastestInterval(5000);
      mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

      LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

      SettingsClient client = LocationServices.getSettingsClient(this);
      Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

      task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
        @Override
        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
          Log.d("DEBUG", "Change location settings - SUCCESS");
          // All location settings are satisfied. The client can initialize
          // location requests here.

          try{
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
          }
          catch (SecurityException e){
            Log.e("DEBUG", "Exception " + e.getMessage());
            Crashlytics.logException(e);
          }
        }
      });

      task.addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
          // Location settings are not satisfied
          Log.d("DEBUG", "Change location settings - FAILURE");
          // Marks the failure so stopRecording stores "Location is not set" instead of the loading
          // text.
          mHasLocationIssue = true;

        }
      });

      mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
          super.onLocationResult(locationResult);

          if (locationResult == null) {
            return;
          }

          // Takes the first location of the batch and, if a Geocoder backend exists, starts the
          // address lookup. It then removes the updates so only one fix is used per recording.
          if(locationResult.getLocations().size() >= 1 && locationResult.getLocations().get(0) != null){
            Log.d("DEBUG", "Location retrieved " + locationResult.getLocations().get(0).getLatitude());

            // Get location
            mLastLocation = locationResult.getLocations().get(0);
            // Without a Geocoder backend the fix cannot be turned into an address, so the issue
            // flag is set.
            if(!Geocoder.isPresent()){
              Log.e("DEBUG", "GeoCoder is not present!");

              mHasLocationIssue = true;
              return;
            }

            startLocationIntentService();
          }
          else{
            mHasLocationIssue = true;
          }

          // remove callback after - just load the once
          mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
      };
    }
  }

  /**
   * Start intent service for geocoder to resolve address
   */
  protected void startLocationIntentService() {
    // Reuses the same receiver for every lookup; results arrive on the thread of the Handler it
    // was created with.
    if(mResultReceiver == null) {
      mResultReceiver = new AddressResultReceiver(new Handler());
    }

    // Create an intent for passing to the intent service to fetch the address.
    Intent intent = new Intent(this, FetchAddressIntentService.class);

    // Pass the result receiver as an extra to the service.
    intent.putExtra("com.brisanex.audiorecorder.RECEIVER", mResultReceiver);

    // Pass the location data as an extra to the service.
    intent.putExtra("com.brisanex.audiorecorder.LOCATION_DATA_EXTRA", mLastLocation);

    // Start the service. If the service isn't already running, it is instantiated and started
    // (creating a process for it if needed); if it is running then it remains running. The
    // service kills itself automatically once all intents are processed.
    startService(intent);
  }

  // Init and start to record
  private void startRecording() {

    // A state other than -1 means this instance already began a recording, so a repeated start
    // only refreshes the activity.
    if(mRecordingState != -1){
      sendBroadcastToActivity();
      return;
    }

    // state: recording
    mRecordingState = 0;

    // check if we come from "holiday"-experiment mode
    if(!TextUtils.isEmpty(DataHandler.getInstance().holidayExperimentRecordingId)) {
      // A pending id from DataHandler is used once and then reset, so the next recording falls
      // back to a fresh random UUID.
      mRecordingUUID = DataHandler.getInstance().holidayExperimentRecordingId;
      DataHandler.getInstance().holidayExperimentRecordingId  = ""; // reset
    }
    else{
      mRecordingUUID = UUID.randomUUID().toString();
    }

    Log.d("DEBUG", "---ARS - startRecording()");

    File folder = new File(Environment.getExternalStorageDirectory(), DataHandler.getInstance().getExternalFolderName());

    // mkdir creates only the last folder level, under the external storage root.
    if(!folder.exists()){
      boolean result = folder.mkdir();
      Log.d("DEBUG", "Creating Folder " + result + "  " + folder.getAbsolutePath());
    }

    // For example, a folder named "Rec" and a UUID "u1" give "<external root>/Rec/u1.m4a".
    mFileName = Environment.getExternalStorageDirectory() + "/" + DataHandler.getInstance().getExternalFolderName() + "/";
    mFileName += mRecordingUUID + ".m4a";
    // Also sets mDateTime, so both the title and the timestamp reflect the moment recording
    // starts.
    mTitle = generateRecordingTitle();
    mRecorder = new MediaRecorder();

    // MediaRecorder needs this order: audio source, then output format, then encoder and audio
    // settings, then output file, then prepare and start.
    mRecorder.setAudioSource(DataHandler.getInstance().getAudioSource());
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    // Records two channels; bit rate and sampling rate come from DataHandler settings.
    mRecorder.setAudioChannels(2);
    mRecorder.setAudioEncodingBitRate(DataHandler.getInstance().getAudioEncodingBitRate());
    mRecorder.setAudioSamplingRate(DataHandler.getInstance().getAudioSamplingRate());

    Log.d("DEBUG", "Recording started encodingBitRate " + DataHandler.getInstance().getAudioEncodingBitRate() + " samplingRate " + DataHandler.getInstance().getAudioSamplingRate());

    mRecorder.setOutputFile(mFileName);

    //start recording
    try {
      // If prepare or start throws, the recorder is released, the state becomes 4, the activity is
      // told, and the partial file is deleted before the service stops. The notification is never
      // started on that path.
      mRecorder.prepare();
      mRecorder.start();

      //start timer update
      scheduleTimerUpdate();

      //send broadcast update to app widget
      sendBroadcastToAppWidget("app_widget_service_start_action");

    } catch (Exception e) {
      Log.e("DEBUG", "MediaRecorder.prepare() failed");
      Crashlytics.logException(e);
      mRecorder.release();
      mRecorder = null;

      // state: finish failed
      mRecordingState = 4;
      sendBroadcastToActivity();
      deleteFileAndStop();

      return;
    }

    //start notification to show status in device header
    mAudioRecordNotificationManager.startNotification();
  }

  /**
   * Cancels any earlier ticker first, so a resume after a pause does not leave two tickers running
   * and double the time count.
   */
  private void scheduleTimerUpdate(){

    stopTimerUpdate();

    // Scheduling on a shut-down executor would throw, so no ticker is started after onDestroy.
    if (!mExecutorService.isShutdown()) {
      mScheduleFuture = mExecutorService.scheduleAtFixedRate(
          new Runnable() {
            @Override
            public void run() {
              // The executor thread only posts the work; the counting itself runs on the main
              // thread through mHandler.
              mHandler.post(mUpdateProgressTask);
            }
          }, PROGRESS_UPDATE_INITIAL_INTERVAL,
          PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * cancel(false) does not interrupt a tick that is already running, and a tick already posted to
   * mHandler can still add one more step.
   */
  private void stopTimerUpdate(){
    if(mScheduleFuture != null){
      mScheduleFuture.cancel(false);
    }
  }

  /**
   * Counts ticks rather than reading a clock; for example, 30 ticks give 3000 ms, while paused
   * time adds nothing because the ticker is cancelled.
   */
  private void updateProgress() {
    mElapsedTime += PROGRESS_UPDATE_INTERNAL;
    sendBroadcastToActivity();
  }

  //Send broadcast to activity to update between service and activity
  private void sendBroadcastToActivity() {
    // The broadcast carries no extras; receivers read the state, time and location through the
    // binder getters.
    Intent intent = new Intent();
    intent.setAction("recording_update");
    sendBroadcast(intent);
  }

  //Send broadcast to App Widget to update
  private void sendBroadcastToAppWidget(String action){
    //Send an update broadcast to the appWidget
    Intent intent = new Intent(this, AudioRecordAppWidget.class);
    intent.setAction(action);
    // Passes the ids of all placed widget instances so that each of them updates.
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), AudioRecordAppWidget.class)));
    sendBroadcast(intent);
  }

  // Add a new key moment
  public void addKeyMoment(String source){

    // The moment is stamped with the current elapsed milliseconds, so a moment added while paused
    // gets the pause time.
    String momentId = UUID.randomUUID().toString();
    mKeyMoments.add(new KeyMoment_Model(momentId, mElapsedTime, ""));

    // The count is taken after the add, so the first moment is logged as 1.
    AnalyticsHandler.getInstance().logKeyMomentAdded(
        momentId,
        mRecordingUUID,
        DataHandler.getInstance().getUserId(),
        mKeyMoments.size(),
        mElapsedTime,
        "recording",
        source);

    mAudioRecordNotificationManager.updateNotification();
    sendBroadcastToActivity();
  }

  //pause current recording
  public void pauseRecording(){
    // MediaRecorder.pause exists only from API 24; below that the method does nothing and the
    // state stays unchanged.
    try {

      if(Build.VERSION.SDK_INT >= 24){
        // state: paused
        mRecordingState = 1;
        // Stops the ticker after pausing, so the elapsed time freezes at its current value.
        mRecorder.pause();

        stopTimerUpdate();
        sendBroadcastToActivity();
        mAudioRecordNotificationManager.updateNotification();
        sendBroadcastToAppWidget("app_widget_service_pause_action");
      }
    }
    catch(Exception e){
      Crashlytics.logException(e);
    }
  }

  // Resume paused recording
  public void resumeRecording(){
    // Also needs API 24; restarting the ticker continues counting from the frozen elapsed time.
    try {
      if(Build.VERSION.SDK_INT >= 24){
        // state: recording
        mRecordingState = 0;
        // Any exception here is only logged, and the state has already been set back to 0.
        mRecorder.resume();

        scheduleTimerUpdate();
        sendBroadcastToActivity();
        mAudioRecordNotificationManager.updateNotification();
        sendBroadcastToAppWidget("app_widget_service_resume_action");
      }
    }
    catch(Exception e){
      Crashlytics.logException(e);
    }
  }

  // reset and cancel recording
  public void cancelRecording(){

    // state: canceled
    mRecordingState = 2;

    // stop notification
    mAudioRecordNotificationManager.stopNotification();

    // stop timer
    stopTimerUpdate();

    // Cancels the recording and discards its file. MediaRecorder.stop can throw, for example when
    // no audio data was received yet, so the exception is logged and the recorder is still
    // released.
    if (mRecorder != null) {
      try{
        mRecorder.stop();
      }
      catch(Exception e){
        Crashlytics.logException(e);
      }
      mRecorder.release();
    }

    mRecorder = null;
    mInitiatingAction = "";

    deleteFileAndStop();
  }

  /**
   * Deletes the output file if it exists, then stops the service. Cancel, start failure and stop
   * failure all end here.
   */
  private void deleteFileAndStop(){
    File file = new File(mFileName);

    if(file.exists()){
      boolean result = file.delete();
      Log.d("DEBUG", "---ARS Recording deleted: " + result);
    }

    // Stop Service
    stopSelf();
  }

  // stop recording and close recording
  public void stopRecording() {

    // stop notification and timer
    mAudioRecordNotificationManager.stopNotification();
    // Stopping the ticker first fixes mElapsedTime before it is logged and saved.
    stopTimerUpdate();

    if (mRecorder != null) {

      // capture new metrics for sampl.rate and bitrate for the recording
      // PersistableBundle only available 26+
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        // getMetrics needs API 26; it logs the configured bit rate and sampling rate next to the
        // values the recorder actually used. Duration goes in whole seconds, so 65400 ms is logged
        // as 65.
        try{
          PersistableBundle metrics = mRecorder.getMetrics();
          int newBitrate = metrics.getInt(MediaRecorder.MetricsConstants.AUDIO_BITRATE);
          int newSamplingRate = metrics.getInt(MediaRecorder.MetricsConstants.AUDIO_SAMPLERATE);

          AnalyticsHandler.getInstance().logRecordingCreated(mRecordingUUID, mElapsedTime / 1000,
                                                             DataHandler.getInstance().getAudioEncodingBitRate(),
                                                             mInitiatingAction,
                                                             DataHandler.getInstance().getAudioEncodingBitRate(),
                                                             newBitrate,
                                                             DataHandler.getInstance().getAudioSamplingRate(),
                                                             newSamplingRate);
        }catch(Exception e){
          Crashlytics.logException(e);
        }
      }
      else{
        AnalyticsHandler.getInstance().logRecordingCreated(mRecordingUUID, mElapsedTime / 1000,
                                                           DataHandler.getInstance().getAudioEncodingBitRate(),
                                                           mInitiatingAction);
      }

      try{
        // If stop throws, the recording cannot be used, so it is handled like a start failure:
        // state 4, activity and widget are told, and the file is deleted.
        mRecorder.stop();
      }catch(Exception e){

        // stopping failed -> discard the recording
        Crashlytics.logException(e);
        mRecorder.release();
        mRecorder = null;

        // state: finish failed
        mRecordingState = 4;
        sendBroadcastToActivity();
        sendBroadcastToAppWidget("app_widget_service_stop_action");
        deleteFileAndStop();
        return;
      }

      mRecorder.release();
    }

    // The location text that follows is "Location is not set" on an issue or when nothing was
    // loaded. Otherwise it is "place, city" when a place exists, for example "P, C", or just the
    // city when the place is empty.
    mRecorder = null;

    // build location text
    String locationAddress = mHasLocationIssue || !mLocationLoaded ? "Location is not set" : !TextUtils.isEmpty(mLocationPlace) ? mLocationPlace + ", " + mLocationCity : mLocationCity;

    GeoPoint geoLocation = null;

    if(mLastLocation != null){
      geoLocation = new GeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
    }

    // add recording to local database and stop recording
    Recording newRecording = new Recording(mRecordingUUID, mTitle, geoLocation, locationAddress, "", mElapsedTime, mFileName, "", "",mDateTime,false, "" , "", false, false, 0, mKeyMoments);
    // The saved Recording keeps the elapsed milliseconds, the file path, the start timestamp and
    // the list of key moments.
    DataHandler.getInstance().addNewRecording(newRecording);

    // State 3 is set only after the Recording has been handed to DataHandler, so listeners that
    // see it can expect the entry to exist.
    mInitiatingAction = "";
    // state: finish success
    mRecordingState = 3;

    sendBroadcastToActivity();
    sendBroadcastToAppWidget("app_widget_service_stop_action");

    // stop service
    stopSelf();
  }

  /**
   * Maps the four widget actions to the public control methods. Every key moment coming through
   * here is logged with the source "quick_settings_tile".
   */
  private BroadcastReceiver mAppWidgetReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("DEBUG", "ARS - Broadcast received from App Widget: " + intent.getAction());

      switch (intent.getAction()){
        case "app_widget_broadcast_pause_action":
          pauseRecording();
          break;
        case "app_widget_broadcast_resume_action":
          resumeRecording();
          break;
        case "app_widget_broadcast_stop_action":
          stopRecording();
          break;
        case "app_widget_broadcast_add_key_moment_action":
          addKeyMoment("quick_settings_tile");
          break;
        default:
          break;
      }
    }
  };

  /**
   * Builds a title from the local hour and minute and records the timestamp in mDateTime.
   */
  private String generateRecordingTitle(){
    String title;
    String timeOfDayString = "";
    String minutesString = "";

    //build recording title by current time
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());

    int currentHour = calendar.get(Calendar.HOUR_OF_DAY); // 24 hour clock
    int currentMinute = calendar.get(Calendar.MINUTE);

    // Hours 0–3 and 22–23 are Night, 4–11 Morning, 12–16 Afternoon and 17–21 Evening. For example,
    // 14:05 gives "Afternoon Recording - 14:05".
    timeOfDayString = currentHour < 4 ? "Night" : currentHour < 12 ? "Morning" : currentHour < 17 ? "Afternoon" : currentHour < 22 ? "Evening" : "Night";
    // Only minutes are zero-padded, so 9:07 gives "Morning Recording - 9:07".
    minutesString = currentMinute < 10 ? "0" + currentMinute : "" + currentMinute;

    title = timeOfDayString + " Recording" + " - " + currentHour + ":" + minutesString;

    // Local time without a zone, for example in the form 2000-01-01T09:07:00.
    mDateTime = new LocalDateTime().toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss"));

    return title;
  }

  /**
   * Receives the address text for the fix sent by startLocationIntentService and stores it in the
   * place and city fields.
   */
  class AddressResultReceiver extends ResultReceiver {

    public AddressResultReceiver(Handler handler) {
      super(handler);
    }

    /**
     * The result code is not checked; only the text under the result key decides the outcome, and
     * a missing string fails inside the try block and sets the issue flag.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

      // in case of result is empty
      if (resultData == null) {
        mHasLocationIssue = true;
        return;
      }

      Log.d("DEBUG", "++++++++++++++++++++ " + resultData.getString("com.brisanex.audiorecorder.RESULT_DATA_KEY"));

      try{
        // The pipe is escaped because split takes a regular expression.
        String[] parts = resultData.getString("com.brisanex.audiorecorder.RESULT_DATA_KEY").split("\\|");

        // Text like "X|Y" gives place X and city Y. Because split drops trailing empty strings,
        // "X|" yields just ["X"] and sets city X with no place.
        if(parts.length >= 2) {
          mLocationPlace = parts[0];
          mLocationCity = parts[1];
        }
        else if(parts.length == 1){ // no "|" separator - only one part
          mLocationCity = parts[0];
        }

        mLocationLoaded = true;

      }catch(Exception e){
        mHasLocationIssue = true;
        Crashlytics.logException(e);
      }
    }
  }
}
