/*
 * Keeps the recording id in its arguments and, on OK, passes it to DataHandler.deleteRecording,
 * then closes; Cancel just closes. The delete is called directly inside the click handler, so
 * whatever part of it runs synchronously does so on the main thread before the dialog goes away.
 * onStart sets the window width to the screen width less a 36 dp margin.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Confirms deleting one of the user's recordings. DataHandler removes it from its collections,
 * memory, the sync queue, the database, the disk and the cloud, and posts Event_RecordingDeleted.
 * It extends the platform android.app.DialogFragment, not the AndroidX one.
 */
public class DeleteRecordingDialogFragment extends DialogFragment {

    public static DeleteRecordingDialogFragment newInstance(String recordingId) {
        DeleteRecordingDialogFragment dialogFragment = new DeleteRecordingDialogFragment();

        Bundle args = new Bundle();
        args.putString("recordingId", recordingId);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_delete_recording, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = v.findViewById(R.id.title);
        TextView message = v.findViewById(R.id.message);
        TextView cancelButton = v.findViewById(R.id.button_cancel);
        TextView okButton = v.findViewById(R.id.button_ok);

        // Read once when the view is built. A missing argument gives null, which is passed to
        // deleteRecording unchanged.
        final String recordingId = getArguments().getString("recordingId");

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the delete is logged and sent to Crashlytics, and the dialog
                // closes anyway, so the user sees no error here.
                try {
                    DataHandler.getInstance().deleteRecording(recordingId);
                } catch (Exception e) {
                    Log.e("DEBUG", "Recording not found to delete");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The card, title, message and cancel button are recolored. darkGray and black share a
        // card color, and other variants keep the layout's card background.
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
            message.setTextColor(Color.parseColor("#7f838b"));
            cancelButton.setTextColor(Color.parseColor("#ffffff"));
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // For example, a 720 px wide screen at density 1.5 gives a 54 px margin and a 666 px
            // wide window; height wraps the content.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
