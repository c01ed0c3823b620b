package com.brisanex.audiorecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;

/**
 * Told by the share chooser which target was picked. Records the current shared recording as
 * shared and logs the share with the picked app as its channel, as the pre-chooser-callback code
 * paths do inline.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_SHARE_EVENT_ID = "com.brisanex.audiorecorder.receivers.ShareBroadcastReceiver.share_event_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosenComponent = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        String outboundChannelId = chosenComponent != null ? chosenComponent.getPackageName() : null;
        String recordingId = DataHandler.getInstance().getCurrentSharedRecordingModelId();

        DataHandler.getInstance().addOwnSharedRecording(recordingId);
        AnalyticsHandler.getInstance().logRecordingSharedExternallyHelper(
                DataHandler.getInstance().getRecordingModels().get(recordingId), outboundChannelId,
                intent.getStringExtra(EXTRA_SHARE_EVENT_ID));
    }
}
