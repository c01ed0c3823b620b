/*
 * Home-screen widget provider for audio recording that draws one of three layouts (idle,
 * recording, paused) on every placed instance and turns button taps into recording commands. Each
 * button fires a broadcast back to this class. onReceive then starts the recording service, sends
 * a stop, pause or resume broadcast, or opens the main screen, and redraws all instances through
 * updateAppWidget. Broadcasts named app_widget_service_*_action only redraw. The fields are
 * reassigned on each callback, so they carry state only within one call.
 */
package com.brisanex.audiorecorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.services.NewAudioRecordService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AudioRecordAppWidget extends AppWidgetProvider {

    /**
     * Display states passed to updateAppWidget; each one picks a layout and the buttons wired on
     * it.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_PAUSED = 2;

    /**
     * Actions set on the widget's own button intents; onReceive matches the incoming action
     * against these with equals.
     */
    public static String ACTION_OPEN_APP = "action_open_app";
    public static String ACTION_START_RECORD = "action_start_record";
    public static String ACTION_PAUSE_RECORD = "action_pause_record";
    public static String ACTION_RESUME_RECORD = "action_resume_record";
    public static String ACTION_STOP_RECORD = "action_stop_record";

    private RemoteViews mRemoteViews;
    private int[] mAppWidgetIds;
    private Context mContext;

    /**
     * Every listed instance is drawn idle, because no recording state is consulted here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.d("DEBUG", "ARAW - onUpdate");


        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, STATE_IDLE);
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * super.onReceive first routes the standard widget broadcasts to onUpdate and the other
     * callbacks, and the custom actions are handled below. The ID list covers every placed
     * instance of this provider, so each branch redraws all of them, not only the one tapped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);

        mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), AudioRecordAppWidget.class.getName()));
        mContext = context;
        mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_audio_record_idle);

        if (intent.getAction().equals(ACTION_OPEN_APP)) {

            Log.d("DEBUG", "ARAW - ACTION - Open app");

            Intent openAppIntent = new Intent(mContext, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity task
            // to launch into.
            openAppIntent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
            mContext.startActivity(openAppIntent);

        } else if (intent.getAction().equals(ACTION_START_RECORD)) {

            // Check permissions
            try {
                // canStartRecording returning false ends the tap with only a log line. A tier ID
                // containing strict-recording-count-free with an own-recording count at or above
                // SUBSCRIPTION_VARIANT_RECORDING_COUNT logs the limit hit and posts an upgrade
                // notification instead. For example, with a limit of 10, ten saved recordings stop
                // the tap here. If either check throws, the exception is recorded and the service
                // is still started.
                if (!DataHandler.getInstance().canStartRecording()){

                    FirebaseCrashlytics.getInstance().log("D/DEBUG: AudioRecordAppWidget - Can't start recording as permission missing");
                    return;
                }

                if (PreferenceHandler.getInstance().getActiveSubscriptionTierId(mContext).contains("strict-recording-count-free")
                        && PreferenceHandler.getInstance().getOwnRecordingsCount(mContext) >= UserInfoHandler.SUBSCRIPTION_VARIANT_RECORDING_COUNT) {
                    AnalyticsHandler.getInstance().logFeatureLimitHit(PreferenceHandler.getInstance().getActiveSubscriptionTierId(mContext), "recordingCount");
                    sendPushNotification("recordingCount");
                    return;
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            Intent serviceIntent = new Intent(mContext, NewAudioRecordService.class);
            serviceIntent.putExtra("initiating_action", "app_widget");
            // From Android O, startForegroundService is used, and the service must then call
            // startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                FirebaseCrashlytics.getInstance().log("Start recording from AudioRecordAppWidget");
                mContext.startForegroundService(serviceIntent);
            } else {
                mContext.startService(serviceIntent);
            }

            // The widgets switch to the recording layout right away, without waiting for the
            // service to confirm.
            for (int appWidgetId : mAppWidgetIds) {
                updateAppWidget(mContext, mAppWidgetManager, appWidgetId, STATE_RECORDING);
            }

        } else if (intent.getAction().equals("app_widget_service_start_action")) {

            // Redraw only: no command is sent, so every instance is simply aligned with a started
            // recording; the other service notices below work the same way.
            for (int appWidgetId : mAppWidgetIds) {
                updateAppWidget(mContext, mAppWidgetManager, appWidgetId, STATE_RECORDING);
            }

        } else if (intent.getAction().equals(ACTION_STOP_RECORD)) {

            Log.d("DEBUG", "ARAW - Send STOP broadcast");

            // Stop is sent as an implicit broadcast, and the widgets go idle at once. Pause and
            // resume below follow the same pattern with their own action strings.
            Intent stopIntent = new Intent();
            stopIntent.setAction("app_widget_broadcast_stop_action");
            mContext.sendBroadcast(stopIntent);

            for (int appWidgetId : mAppWidgetIds) {
                updateAppWidget(mContext, mAppWidgetManager, appWidgetId, STATE_IDLE);
            }

        } else if (intent.getAction().equals("app_widget_service_stop_action")) {

            for (int appWidgetId : mAppWidgetIds) {
                updateAppWidget(mContext, mAppWidgetManager, appWidgetId, STATE_IDLE);
            }

        } else if (intent.getAction().equals(ACTION_PAUSE_RECORD)) {

            Log.d("DEBUG", "ARAW - Send PAUSE broadcast");

            Intent pauseIntent = new Intent();
            pauseIntent.setAction("app_widget_broadcast_pause_action");
            mContext.sendBroadcast(pauseIntent);

            for (int appWidgetId : mAppWidgetIds) {
                updateAppWidget(mContext, mAppWidgetManager, appWidgetId, STATE_PAUSED);
            }

        } else if (intent.getAction().equals("app_widget_service_pause_action")) {

            for (int appWidgetId : mAppWidgetIds) {
                updateAppWidget(mContext, mAppWidgetManager, appWidgetId, STATE_PAUSED);
            }

        } else if (intent.getAction().equals(ACTION_RESUME_RECORD)) {

            Log.d("DEBUG", "ARAW - Send RESUME broadcast");

            Intent resumeIntent = new Intent();
            resumeIntent.setAction("app_widget_broadcast_resume_action");
            mContext.sendBroadcast(resumeIntent);

            for (int appWidgetId : mAppWidgetIds) {
                updateAppWidget(mContext, mAppWidgetManager, appWidgetId, STATE_RECORDING);
            }

        } else if (intent.getAction().equals("app_widget_service_resume_action")) {

            for (int appWidgetId : mAppWidgetIds) {
                updateAppWidget(mContext, mAppWidgetManager, appWidgetId, STATE_RECORDING);
            }

        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Builds a fresh RemoteViews for the state, wires its buttons and pushes it to one instance.
     * One Intent is reused with a new action before each getBroadcast. PendingIntents sharing
     * request code 0 stay distinct because intent equality compares actions.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int appWidgetState) {

        PendingIntent pendingIntent;
        Intent intent = new Intent(context, AudioRecordAppWidget.class);

        // Set here because the recording and paused branches read mContext, and onUpdate calls
        // this method without going through onReceive.
        mContext = context;

        // Construct the RemoteViews object
        switch (appWidgetState) {

            case STATE_RECORDING:

                mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_audio_record_recording);

                intent.setAction(ACTION_PAUSE_RECORD);
                pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mRemoteViews.setOnClickPendingIntent(R.id.action_pause_record, pendingIntent);

                intent.setAction(ACTION_STOP_RECORD);
                pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mRemoteViews.setOnClickPendingIntent(R.id.action_stop_record, pendingIntent);

                break;

            case STATE_PAUSED:

                mRemoteViews =  new RemoteViews(mContext.getPackageName(), R.layout.app_widget_audio_record_paused);

                intent.setAction(ACTION_RESUME_RECORD);
                pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mRemoteViews.setOnClickPendingIntent(R.id.action_resume_record, pendingIntent);

                intent.setAction(ACTION_STOP_RECORD);
                pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mRemoteViews.setOnClickPendingIntent(R.id.action_stop_record, pendingIntent);

                break;

            case STATE_IDLE:

                mRemoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_audio_record_idle);

                intent.setAction(ACTION_START_RECORD);
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                mRemoteViews.setOnClickPendingIntent(R.id.action_start_record, pendingIntent);

                break;
        }

        // Wired after the switch, so every layout gets the open-app button; it also routes through
        // this receiver.
        intent.setAction(ACTION_OPEN_APP);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        mRemoteViews.setOnClickPendingIntent(R.id.action_open_app, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, mRemoteViews);
    }

    /**
     * Posts a high-priority notification whose tap opens MainActivity with selectedTab 5, clearing
     * activities above it. The value qst selects the Quick Settings Tile text; any other value,
     * such as the recordingCount passed from onReceive, selects the recording-limit text. It reads
     * mContext, so onReceive must set that field first.
     */
    private void sendPushNotification(String recordingState) {

        String messageTitle;
        String messageBody;

        if (recordingState.equals("qst")) {
            messageTitle = "⚠️ Feature is not available";
            messageBody = "Please upgrade to Premium Membership to start using Quick Settings Tile";
        } else {
            messageTitle = "You have reached the maximum amount of recordings";
            messageBody = "Find out how to unlock unlimited recordings";
        }

        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("selectedTab", 5);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = mContext.getString(R.string.heads_up_notification_channel_id);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(R.drawable.ic_brisanex_logo_transparent)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the notice is dropped, after the limit hit has already
        // been logged.
        if (notificationManager == null) {
            return;
        }

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Comments & Likes";
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 makes a later limit notice replace an earlier one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());

    }
}
