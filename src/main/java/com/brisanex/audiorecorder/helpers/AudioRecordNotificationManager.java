/*
 * Keeps the ongoing notification for a recording run by AudioRecordService and turns taps on its
 * buttons back into calls on that service. The constructor builds one broadcast PendingIntent per
 * action, limited to this app's package, and clears any existing notifications. startNotification
 * registers this object as the receiver for those actions and moves the service into the
 * foreground, and stopNotification undoes both. onReceive forwards each action to the service and,
 * except for stop, reposts a fresh notification. createNotification takes the title and buttons
 * from the service's recording state and key-moment count, so it must be rebuilt after every state
 * change for the notification to stay in step.
 */
package com.brisanex.audiorecorder.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.services.AudioRecordService;
import com.crashlytics.android.Crashlytics;

/**
 * Each instance serves one service and acts as its own receiver, so it hears the actions only
 * between startNotification and stopNotification.
 */
public class AudioRecordNotificationManager extends BroadcastReceiver  {

    /**
     * startForeground, notify and cancel all use this id, so each update replaces the single
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 413;
    /**
     * The four broadcasts share this request code but carry different actions, so the system keeps
     * them as separate PendingIntents; FLAG_CANCEL_CURRENT replaces any earlier one with the same
     * action.
     */
    private static final int REQUEST_CODE = 101;

    private static final String CHANNEL_ID = "com.brisanex.audiorecorder.AUDIO_RECORD_CHANNEL_ID";
    public static final String ACTION_PAUSE_RECORD = "com.brisanex.audiorecorder.pause_record";
    public static final String ACTION_RESUME_RECORD = "com.brisanex.audiorecorder.resume_record";
    public static final String ACTION_ADD_KEY_MOMENT = "com.brisanex.audiorecorder.add_key_moment";
    public static final String ACTION_STOP_RECORD = "com.brisanex.audiorecorder.stop_record";

    private final AudioRecordService mService;
    private final int mNotificationColor;

    private NotificationManager mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mResumeIntent;
    private final PendingIntent mAddKeyMomentIntent;
    private final PendingIntent mStopIntent;

    /**
     * True from a successful startNotification until the next stopNotification; it keeps the
     * receiver from being registered or unregistered twice.
     */
    private boolean mStarted = false;

    public AudioRecordNotificationManager(AudioRecordService service) {
        mService = service;

        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationColor = ResourceHelper.getThemeColor(mService, R.attr.colorPrimary, Color.DKGRAY);

        String pkg = mService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_PAUSE_RECORD).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mResumeIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_RESUME_RECORD).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_STOP_RECORD).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mAddKeyMomentIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, new Intent(ACTION_ADD_KEY_MOMENT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Removes notifications left by an earlier instance before this one posts its own.
        mNotificationManager.cancelAll();
    }

    public void startNotification() {
        if (!mStarted) {
            Notification notification = createNotification();
            // Registration and the foreground start happen only with a built notification;
            // otherwise mStarted stays false, so a later call tries again.
            if (notification != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_PAUSE_RECORD);
                filter.addAction(ACTION_RESUME_RECORD);
                filter.addAction(ACTION_STOP_RECORD);
                filter.addAction(ACTION_ADD_KEY_MOMENT);
                // From API 26 it is registered as not exported, so only broadcasts from this app reach the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    mService.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    mService.registerReceiver(this, filter);

                // Posts the notification under NOTIFICATION_ID and marks the service as foreground
                // in one step.
                mService.startForeground(NOTIFICATION_ID, notification);

                mStarted = true;
            }
        }
    }

    /**
     * Reposts a freshly built notification under the same id so the title and buttons match the
     * current state; it neither registers the receiver nor changes mStarted.
     */
    public void updateNotification() {
        Notification notification = createNotification();
        if (notification != null) {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void stopNotification() {
        if (mStarted) {
            // The flag is cleared before cleanup, so even if unregistering throws, a second call
            // does not try again.
            mStarted = false;
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
                Crashlytics.logException(ex);
            }
            // Passing true also removes the notification, and this runs even when the cancel or
            // unregister above threw.
            mService.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Log.d("DEBUG" , "++++++++ Received intent with action " + action);

        switch (action) {
            case ACTION_PAUSE_RECORD:
                mService.pauseRecording();
                // Rebuilding after pause changes the title to paused and swaps the buttons for the
                // single resume button.
                Notification notification = createNotification(); // Update for new state
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
                break;
            case ACTION_RESUME_RECORD:
                mService.resumeRecording();
                Notification notification2 = createNotification(); // Update for new state
                if (notification2 != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification2);
                }
                break;
            case ACTION_ADD_KEY_MOMENT:
                // The string passed tells the service where the key moment came from.
                mService.addKeyMoment("notification_widget");
                Notification notification3 = createNotification(); // Update key moments
                if (notification3 != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification3);
                }
                break;
            case ACTION_STOP_RECORD:
                mService.stopRecording();
                // Stop does not rebuild; it unregisters the receiver and removes the notification.
                stopNotification();
                break;
        }
    }

    private Notification createNotification() {

        // On API 26 and later a notification needs an existing channel, so the channel is ensured
        // before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Example: recording with two key moments gives "Recording in progress - 2 Key Moments
        // added", and paused with one gives "Recording paused - 1 Key Moment added"; with none,
        // nothing is appended.
        String cancelApp = "Recording in progress";

        // State 1 means the recording is paused
        if (mService.getRecordingState() == 1) {
            cancelApp = "Recording paused";
        }
        if (mService.getAddedKeyMoments() > 0) {
            if (mService.getAddedKeyMoments() == 1) {
                cancelApp += " - " + mService.getAddedKeyMoments() + " Key Moment added";
            } else {
                cancelApp += " - " + mService.getAddedKeyMoments() + " Key Moments added";
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService, CHANNEL_ID);
        // The count covers only the buttons added before Stop, which is always added last.
        int numActions = addActions(notificationBuilder);

        // The count is used as an index, so the compact view shows just Stop: with key moment and
        // pause first, index 2 is Stop; when paused, index 1; below API 24 the count is 0 and Stop
        // is the only action.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(numActions);

        // The delete intent is the stop broadcast, so swiping the notification away ends the
        // recording just as the Stop button does.
        notificationBuilder.setStyle(mediaStyle)
                .setDeleteIntent(mStopIntent)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_brisanex_logo_transparent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(createContentIntent())
                .setContentTitle(cancelApp)
                .setShowWhen(false);

        return notificationBuilder.build();
    }

    private int addActions(final NotificationCompat.Builder builder) {
        int numActions = 0;

        // Below API 24 only the Stop button is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // While paused, the only extra button resumes recording, with the record label;
            // otherwise key moment and pause are added, in that order, ahead of Stop.
            if (mService.getRecordingState() == 1) {
                String label = mService.getString(R.string.label_record);
                int icon = R.drawable.ic_fiber_manual_record_white_24dp;
                PendingIntent intent = mResumeIntent;
                builder.addAction(new NotificationCompat.Action(icon, label, intent));
                numActions++;
            } else {
                String label = mService.getString(R.string.label_add_key_moment);
                int icon = R.drawable.ic_outline_bookmark_border_white_24dp;
                PendingIntent intent = mAddKeyMomentIntent;
                builder.addAction(new NotificationCompat.Action(icon, label, intent));
                numActions++;

                label = mService.getString(R.string.label_pause);
                icon =  R.drawable.ic_pause_white_24dp;
                intent = mPauseIntent;
                builder.addAction(new NotificationCompat.Action(icon, label, intent));
                numActions++;
            }
        }

        String label = mService.getString(R.string.stop_casting);
        int icon = R.drawable.ic_stop_white_24dp;
        PendingIntent intent = mStopIntent;
        builder.addAction(new NotificationCompat.Action(icon, label, intent));

        return numActions;
    }

    /**
     * Creates Content {@link PendingIntent}.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mService, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top rather than stacking a second
        // copy.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(mService, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // The channel is created only if absent, with low importance, so updates make no sound.
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, mService.getString(R.string.notification_channel_recording),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(mService.getString(R.string.notification_channel_description_recording));

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

}
