/*
 * Shows a confirmation dialog for cropping a recording. OK tells the hosting EditRecordingActivity
 * to start the crop and then closes the dialog, while Cancel only closes it. The dialog has a
 * transparent window, is recolored for dark mode when that is on, and in onStart is widened to the
 * screen width minus 36dp.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.EditRecordingActivity;
import com.brisanex.audiorecorder.datalayer.DataHandler;

public class CropRecordingDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_crop_recording, container, false);
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView cancelButton = (TextView) rootView.findViewById(R.id.button_cancel);

        TextView okButton = (TextView) rootView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the dialog to be shown from an EditRecordingActivity; the null
                // check only covers a fragment that is no longer attached to an activity.
                EditRecordingActivity editRecordingActivity = (EditRecordingActivity) getActivity();
                if (editRecordingActivity != null) {
                    editRecordingActivity.startCrop();
                }
                // Dismisses whether or not an activity was found, so the dialog never stays open
                // after OK.
                CropRecordingDialogFragment.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropRecordingDialogFragment.this.dismiss();
            }
        });

        // As in the other dialogs, darkGray and black share one card color, and other variants
        // keep the layout's default card background.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = (CardView) rootView.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
            TextView title = (TextView) rootView.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#ffffff"));
            TextView message = (TextView) rootView.findViewById(R.id.message);
            message.setTextColor(Color.parseColor("#7f838b"));
            cancelButton.setTextColor(Color.parseColor("#ffffff"));
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            // The margin is 36dp in total. For example, at density 3.0 on a 1440px-wide screen
            // that is 108px, which leaves a 1332px-wide dialog.
            int margin = (int)(metrics.density * 36);
            int width = metrics.widthPixels - margin;

            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
