/*
 * Builds the foreground notification shown while audio is recording and receives the broadcasts
 * fired by its buttons. The constructor prepares one package-restricted broadcast PendingIntent
 * per action. startNotification must run first: it registers this receiver and promotes the
 * service to foreground. After that, updateNotification and onReceive rebuild the notification
 * from the current RecordingHandler state, and stopNotification undoes both the registration and
 * the foreground state. The mStarted flag keeps registering and unregistering paired.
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
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.RecordingHandler;
import com.brisanex.audiorecorder.services.NewAudioRecordService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NewAudioRecordNotificationManager extends BroadcastReceiver {

    /**
     * The one id used by startForeground, notify and cancel, so every call replaces or removes the
     * same notification.
     */
    public static final int NOTIFICATION_ID = 413;
    private static final String CHANNEL_ID = "com.brisanex.audiorecorder.AUDIO_RECORD_CHANNEL_ID";
    public static final String ACTION_PAUSE_RECORD = "com.brisanex.audiorecorder.pause_record";
    public static final String ACTION_RESUME_RECORD = "com.brisanex.audiorecorder.resume_record";
    public static final String ACTION_STOP_RECORD = "com.brisanex.audiorecorder.stop_record";
    public static final String ACTION_ADD_KEY_MOMENT = "com.brisanex.audiorecorder.add_key_moment";

    /**
     * Shared by every PendingIntent here; the broadcast ones still stay distinct because their
     * intents differ by action, and the content intent targets an activity.
     */
    private static final int REQUEST_CODE = 101;

    private NewAudioRecordService mService;

    private NotificationManager mNotificationManager;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mResumeIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mAddKeyMomentIntent;
    /**
     * True between a successful startNotification and the next stopNotification; guards against
     * registering the receiver twice or unregistering it when it was never registered.
     */
    private boolean mStarted = false;
    /**
     * Resolved once from the app theme's colorPrimary, falling back to dark gray when the
     * attribute is undefined.
     */
    private final int mNotificationColor;

    public NewAudioRecordNotificationManager(NewAudioRecordService mService) {
        super();
        this.mService = mService;

        mNotificationManager =
                (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationColor =
                ResourceHelper.getThemeColor(mService, R.attr.colorPrimary,
                        Color.DKGRAY);

        String pkg = mService.getPackageName();
        // FLAG_CANCEL_CURRENT drops any matching PendingIntent left from an earlier instance, so
        // each construction hands out fresh tokens.
        mPauseIntent =
                PendingIntent.getBroadcast(
                        mService,
                        REQUEST_CODE,
                        new Intent(ACTION_PAUSE_RECORD).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mResumeIntent =
                PendingIntent.getBroadcast(
                        mService,
                        REQUEST_CODE,
                        new Intent(ACTION_RESUME_RECORD).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent =
                PendingIntent.getBroadcast(
                        mService,
                        REQUEST_CODE,
                        new Intent(ACTION_STOP_RECORD).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT);
        mAddKeyMomentIntent =
                PendingIntent.getBroadcast(
                        mService,
                        REQUEST_CODE,
                        new Intent(ACTION_ADD_KEY_MOMENT).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        mNotificationManager.cancelAll();
    }

    /**
     * Returns null when already started, so only the first call yields the notification that was
     * passed to startForeground.
     */
    public Notification startNotification() {
        Notification notification = null;
        if (!mStarted) {
            notification = createNotification();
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

                // The receiver is registered before the notification becomes visible, so its
                // buttons work as soon as they appear.
                mService.startForeground(NOTIFICATION_ID, notification);
                mStarted = true;
            }
        }
        return notification;
    }

    public void updateNotification() {

        Notification notification = createNotification();
        if (notification != null) {
            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public void stopNotification() {
        if (mStarted) {
            // The flag is cleared before the try so that a failing cancel or unregister still
            // leaves this in the stopped state, and a repeated call does nothing.
            mStarted = false;
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                // ignore if the receiver is not registered.
            }
            if (mService != null) {
                // Passing true also removes the notification from the shade.
                mService.stopForeground(true);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        Log.d("DEBUG", "++++++++ Received intent with action " + action);
        // Each branch calls the service first, because the rebuilt notification reads its title
        // and buttons from RecordingHandler and must show the state after the change.
        switch (action) {
            case ACTION_PAUSE_RECORD:
                mService.pauseRecording();
                Notification notification = createNotification();

                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
                break;
            case ACTION_ADD_KEY_MOMENT:
                mService.addKeyMomentExternal("notification_widget");
                notification = createNotification();

                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
                break;
            case ACTION_RESUME_RECORD:
                mService.resumeRecording();

                notification = createNotification();

                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
                break;
            case ACTION_STOP_RECORD:
                // No rebuild here, since stopNotification removes the notification.
                mService.stopRecording();
                stopNotification();
                break;
        }
    }

    private Notification createNotification() {
        // From API 26 a notification on a channel that doesn't exist is not shown, so the channel
        // is ensured before every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        String title;
        // recording state 1 means paused
        if (RecordingHandler.getInstance().getRecordingState() == 1) {
            title = "Recording paused";
        } else {
            title = "Recording in progress";
        }

        int keyMomentCount = RecordingHandler.getInstance().getKeyMomentsSize();
        // Example: paused with two pins gives "Recording paused - 2 Pins added"; with zero pins
        // only the base title remains.
        if (keyMomentCount > 0) {
            if (keyMomentCount == 1) {
                title += " - " + keyMomentCount + " Pin added";
            } else {
                title += " - " + keyMomentCount + " Pins added";
            }
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mService, CHANNEL_ID);

        // The count excludes the stop button, which addActions always adds last, so the count
        // equals the stop button's index.
        int nActions = addActions(builder);

        // The count is passed as a single index, so the compact view always shows stop: index 2
        // while recording, 1 while paused, and 0 below API 24.
        builder
                .setStyle(
                        new MediaStyle().setShowActionsInCompactView(nActions))
                .setDeleteIntent(mStopIntent)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_brisanex_logo_transparent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(createContentIntent())
                .setContentTitle(title)
                .setShowWhen(false);

        return builder.build();
    }

    private int addActions(final NotificationCompat.Builder builder) {
        // A one-element array serves as a mutable counter.
        int[] actionNumbers = {0};
        // Below API 24 only the stop button is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // While paused, a single resume button is shown, using the record icon.
            if (RecordingHandler.getInstance().getRecordingState() == 1) {
                String label = mService.getString(R.string.label_record);
                int icon = R.drawable.ic_fiber_manual_record_white_24dp;
                PendingIntent intent = mResumeIntent;
                builder.addAction(new NotificationCompat.Action(icon, label, intent));
                actionNumbers[0]++;
            } else {
                // While recording, the add-pin button comes first and pause second, giving two
                // counted actions.
                String label = mService.getString(R.string.label_add_key_moment);
                PendingIntent intent = mAddKeyMomentIntent;
                builder.addAction(new NotificationCompat.Action(R.drawable.ic_outline_bookmark_border_white_24dp, label, intent));
                actionNumbers[0]++;

                label = mService.getString(R.string.label_pause);
                int icon = R.drawable.ic_pause_white_24dp;
                intent = mPauseIntent;
                builder.addAction(new NotificationCompat.Action(icon, label, intent));
                actionNumbers[0]++;
            }
        }

        {
            String label = mService.getString(R.string.stop_casting);
            int icon = R.drawable.ic_stop_white_24dp;
            PendingIntent intent = mStopIntent;
            builder.addAction(new NotificationCompat.Action(icon, label, intent));
        }

        return actionNumbers[0];
    }

    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(mService, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a new
        // instance.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                mService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void createNotificationChannel() {
        // Created only when missing; IMPORTANCE_LOW keeps the ongoing notification silent.
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            CHANNEL_ID,
                            mService.getString(R.string.notification_channel_recording),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(
                    mService.getString(R.string.notification_channel_description_recording));

            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
