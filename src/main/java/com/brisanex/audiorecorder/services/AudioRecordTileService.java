/*
 * Runs a Quick Settings tile that starts or stops the app's recording service and keeps the tile's
 * icon and label in step with whether that service is running. While the tile is listening, a
 * handler runnable polls the running-service list once a second through checkRecordingState, which
 * sets mStarted and redraws the tile. onClick first applies subscription-tier limits, posting a
 * notification instead of recording when one is hit, then checks recording permissions, then flips
 * mStarted and either starts NewAudioRecordService or broadcasts a stop action. Stopping listening
 * or removing the tile cancels the polling.
 */
package com.brisanex.audiorecorder.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AudioRecordTileService extends TileService {

    /**
     * Mirrors whether NewAudioRecordService was last seen running; onClick inverts it to choose
     * between start and stop, so it must be refreshed by polling between clicks.
     */
    private boolean mStarted = false;

    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            checkRecordingState();
            // Reposting itself makes the runnable repeat every second until
            // removeCallbacksAndMessages clears the handler's queue.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        Log.d("DEBUG", "ARTS - On Tile Added");
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // The first repeat is delayed one second, so the direct call below redraws the tile at
        // once when the panel opens.
        mHandler.postDelayed(mRunnable, 1000);
        checkRecordingState();
    }

    private void checkRecordingState() {
        Tile tile = this.getQsTile();
        // getQsTile can return null while the tile is not bound, so there is nothing to update.
        if (tile == null) {
            return;
        }

        if (isMyServiceRunning(NewAudioRecordService.class)) {
            Log.d("DEBUG", "ARTS - On Start Listening - Service is running");
            mStarted = true;
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_stop_white_24dp));
            tile.setLabel(this.getString(R.string.tile_stop));
        } else {
            Log.d("DEBUG", "ARTS - On Start Listening - Service is not running");
            mStarted = false;
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_mic_white_24dp));
            tile.setLabel(this.getString(R.string.tile_start));
        }


        tile.updateTile();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for as many entries as the system will give and matches on the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick() {
        super.onClick();
        try {
            // The tier id is matched by substring: the feature-free tier blocks the tile outright,
            // while the recording-count tier blocks only once the user's own recordings reach the
            // limit, since the check is >= and a count equal to the limit already blocks.
            if (PreferenceHandler.getInstance().getActiveSubscriptionTierId(this.getApplicationContext()).contains("strict-feature-free")) {
                AnalyticsHandler.getInstance().logFeatureLimitHit(PreferenceHandler.getInstance().getActiveSubscriptionTierId(this.getApplicationContext()), "qst");
                sendPushNotification("qst");
                return;
            } else if (PreferenceHandler.getInstance().getActiveSubscriptionTierId(this.getApplicationContext()).contains("strict-recording-count-free") && PreferenceHandler.getInstance().getOwnRecordingsCount(getApplicationContext()) >= UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_COUNT) {
                AnalyticsHandler.getInstance().logFeatureLimitHit(PreferenceHandler.getInstance().getActiveSubscriptionTierId(this.getApplicationContext()), "recordingCount");
                sendPushNotification("recordingCount");
                return;
            }
        } catch (Exception e) {
            // Any failure while reading the tier or count is reported and the click does nothing,
            // so no recording starts.
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // When background start is not allowed, canStartRecording picks the message: false
            // means a basic recording permission is missing, true means only the background
            // permission is.
            if (!DataHandler.getInstance().canStartRecordingInBackground(manager)) {
                if (!DataHandler.getInstance().canStartRecording()) {
                    FirebaseCrashlytics.getInstance().log("D/DEBUG: AudioRecordTileService - Can't start recording as permission missing");
                    Toast.makeText(getApplicationContext(), getString(R.string.generic_cant_start_recording_lack_of_permissions), Toast.LENGTH_LONG).show();
                } else {
                    FirebaseCrashlytics.getInstance().log(("D/DEBUG: AudioRecordTileService - Can't start recording as background permission not granted"));
                    Toast.makeText(getApplicationContext(), getString(R.string.generic_cant_start_recording_in_background_lack_of_permissions), Toast.LENGTH_LONG).show();
                }
                return;
            }
        } catch (Exception exception) {
            // Unlike the tier check, a failure here is only reported and the click still goes on
            // to toggle.
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        Log.d("DEBUG", "ARTS - On Click Happened " + mStarted);

        mStarted = !mStarted;

        Tile tile = this.getQsTile();
        if (tile == null) {
            return;
        }

        if (mStarted) {
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_stop_white_24dp));
            tile.setLabel(this.getString(R.string.tile_stop));

            // The extra tells the recording service that the start came from the tile.
            Intent intent = new Intent(AudioRecordTileService.this, NewAudioRecordService.class);
            intent.putExtra("initiating_action", "quick_settings_tile");
            // From Android O on, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                FirebaseCrashlytics.getInstance().log("Start recording from AudioRecordTileService");
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {

            // Stopping is done by broadcasting this action instead of calling stopService, so
            // whatever receives the action ends the recording; the tile then waits for polling to
            // confirm the state.
            Intent intent = new Intent();
            intent.setAction("app_widget_broadcast_stop_action");
            sendBroadcast(intent);

            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_mic_white_24dp));
            tile.setLabel(this.getString(R.string.tile_start));
        }

        tile.updateTile();
    }

    /**
     * "qst" selects the message for the blocked tile feature; any other type gets the
     * recording-limit message.
     */
    private void sendPushNotification(String type) {
        String title;
        String body;
        if (type.equals("qst")) {
            title = "⚠️ Feature is not available";
            body = "Please upgrade to Premium Membership to start using Quick Settings Tile";
        } else {
            title = "You have reached the maximum amount of recordings";
            body = "Find out how to unlock unlimited recordings";
        }

        Intent intent = new Intent(this, MainActivity.class);

        // The activity is opened on tab index 5 when the notification is tapped.
        intent.putExtra("selectedTab", 5);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = this.getString(R.string.heads_up_notification_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_brisanex_logo_transparent)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // On Android O and later a notification is dropped unless its channel exists, so the
        // channel is created before each notify; creating an existing id again does not duplicate
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Comments & Likes",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one from this method.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onStopListening() {
        super.onStopListening();

        Log.d("DEBUG", "ARTS - On Stop Listening");

        // Clearing every queued callback stops the one-second polling while the tile is not
        // visible.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        Log.d("DEBUG", "ARTS - On Tile Removed");

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

    }

}
