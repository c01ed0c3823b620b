/*
 * Shows the cloud sync state as an icon and a line of text, plus a progress bar and a text for how
 * much of the synced-time limit is used. The four view fields are set in onCreateView and then
 * filled by updateStatusText. That method runs once there and again whenever the host calls it. It
 * rereads the preference and SyncHandler each time, so it can be called any number of times.
 * onStart widens the window to the screen width less 36dp.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.SyncHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;

/**
 * Shows what cloud sync is doing and how many of the allowed cloud minutes are used. The settings
 * tab calls updateStatusText on every Event_SyncUpdated while this dialog is visible.
 */
public class SyncStatusDialogFragment extends DialogFragment {

    /**
     * These are kept as fields so updateStatusText can refill them after creation; mStatusText
     * also serves as the sign that the views exist.
     */
    private ImageView mStatusIcon;
    private TextView mStatusText;
    private ProgressBar mUsageProgressBar;
    private TextView mUsageText;

    public static SyncStatusDialogFragment newInstance() {
        return new SyncStatusDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sync_status, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = v.findViewById(R.id.title);
        mStatusIcon = v.findViewById(R.id.status_icon);
        mStatusText = v.findViewById(R.id.status_text);
        mUsageProgressBar = v.findViewById(R.id.usage_progressbar);
        mUsageText = v.findViewById(R.id.usage_text);
        TextView okButton = v.findViewById(R.id.button_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = v.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setCardBackgroundColor(Color.parseColor("#1d1f25"));
            }

            title.setTextColor(Color.parseColor("#ffffff"));
            // Only the usage text is recoloured here; the status text and icon colours depend on
            // the state and are set in updateStatusText.
            mUsageText.setTextColor(Color.parseColor("#7f838b"));
        }

        // Fills the views before the dialog first shows.
        updateStatusText();

        return v;
    }

    /**
     * Rebuilds the status line and the usage line from SyncHandler's current state. Must run on the
     * UI thread; does nothing before the views exist.
     */
    public void updateStatusText() {
        // isAdded is checked as well because getString and getActivity need the fragment attached,
        // so a call after dismissal returns here.
        if (mStatusText == null || !isAdded()) return;

        SyncHandler syncHandler = SyncHandler.getInstance();

        String statusText;
        int iconResource;
        boolean isError = false;

        // The branches go from the preference down to the sync state. A disabled preference wins
        // over any state SyncHandler still reports, and any state other than the three checked
        // falls through to the not-started text.
        if (!PreferenceHandler.getInstance().isCloudSyncEnabled(getActivity())) {
            statusText = getString(R.string.sync_status_dialog_disabled);
            iconResource = R.drawable.ic_cloud_off_black_24dp;
        } else if (syncHandler.getSyncState() == SyncHandler.State.IN_PROGRESS) {
            // A queue of exactly one uses the singular text; any other size, including zero, uses
            // the plural text with the count.
            if (syncHandler.getRecordingQueueSize() == 1) {
                statusText = getString(R.string.tab_settings_recording_syncing_in_progress_one);
            } else {
                statusText = getString(R.string.tab_settings_recording_syncing_in_progress_more, syncHandler.getRecordingQueueSize());
            }
            iconResource = R.drawable.ic_cloud_upload_black_24dp;
        } else if (syncHandler.getSyncState() == SyncHandler.State.STOPPED) {
            // The limit counts as exceeded only above it, as in SyncHandler.checkSyncQueue.
            if (UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT < syncHandler.getTotalSyncedRecordingsTime()) {
                statusText = getString(R.string.tab_settings_recording_syncing_limit);
                iconResource = R.drawable.ic_cloud_off_red_24dp;
                isError = true;
            } else {
                statusText = getString(R.string.tab_settings_recording_syncing_stopped);
                iconResource = R.drawable.ic_cloud_off_black_24dp;
            }
        } else if (syncHandler.getSyncState() == SyncHandler.State.FINISHED) {
            statusText = getString(R.string.tab_settings_recording_syncing_finished);
            iconResource = R.drawable.ic_cloud_done_black_24dp;
        } else {
            statusText = getString(R.string.sync_status_dialog_not_started);
            iconResource = R.drawable.ic_cloud_queue_black_24dp;
        }

        mStatusText.setText(statusText);
        mStatusIcon.setImageResource(iconResource);

        // Every branch sets both the text colour and the icon filter, because this runs again on
        // the same views; otherwise red text or a white tint from an earlier state would remain.
        // The error icon is left unfiltered so its red drawable shows.
        if (isError) {
            mStatusText.setTextColor(Color.parseColor("#f44336"));
            mStatusIcon.clearColorFilter();
        } else if (DataHandler.IS_DARK_MODE) {
            mStatusText.setTextColor(Color.parseColor("#ffffff"));
            mStatusIcon.setColorFilter(Color.parseColor("#ffffff"));
        } else {
            mStatusText.setTextColor(Color.parseColor("#000000"));
            mStatusIcon.clearColorFilter();
        }

        // Both values are in seconds; they are shown in whole minutes.
        int syncedSeconds = syncHandler.getTotalSyncedRecordingsTime();
        int limitSeconds = UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT;
        // The percentage is computed in long to avoid int overflow and is capped at 100: 900 s of
        // 3600 s gives 25, and 5400 s gives 150, which is capped to 100. A limit of zero or less
        // shows a full bar.
        int usedPercent = limitSeconds > 0 ? (int) Math.min(100, (syncedSeconds * 100L) / limitSeconds) : 100;

        mUsageProgressBar.setProgress(usedPercent);
        // Minutes are truncated, not rounded: 89 s shows as 1 minute, and a 3600 s limit shows as
        // 60.
        mUsageText.setText(getString(R.string.sync_status_dialog_usage, syncedSeconds / 60, limitSeconds / 60));
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            // This uses the same sizing as the other dialogs: the screen width minus 36dp in
            // pixels, with the height wrapping the content.
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
