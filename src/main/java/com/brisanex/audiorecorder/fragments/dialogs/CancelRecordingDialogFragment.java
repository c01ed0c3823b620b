/*
 * Shows a two-button confirmation. newInstance stores the message argument, and onCreateView
 * applies it only when it is non-empty. OK posts Event_RecordingCancelled and then dismisses;
 * cancel only dismisses. The dialog stops nothing itself, since the work is left to whichever
 * EventBus subscriber handles that event. onStart sizes the window.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_RecordingCancelled;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks before a live recording is thrown away. OK posts Event_RecordingCancelled, which the
 * recording screen handles by stopping the service and finishing. It extends the platform
 * android.app.DialogFragment, not the AndroidX one.
 */
public class CancelRecordingDialogFragment extends DialogFragment {

    /**
     * A non-empty message replaces the default explanation; the callers pass "".
     */
    public static CancelRecordingDialogFragment newInstance(String message) {
        // The message goes in the arguments rather than a constructor parameter because fragments
        // are re-created through their no-argument constructor.
        CancelRecordingDialogFragment dialogFragment = new CancelRecordingDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", message);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_cancel_recording, container, false);

        // Clears the window background so only the layout's card shows.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = v.findViewById(R.id.title);
        TextView message = v.findViewById(R.id.message);
        TextView cancelButton = v.findViewById(R.id.button_cancel);
        TextView okButton = v.findViewById(R.id.button_ok);

        // getArguments() is null when the fragment is created without newInstance. In that case
        // the layout's default message stays, as it does for null or empty text.
        String customMessage = getArguments() != null ? getArguments().getString("message") : null;
        if (!TextUtils.isEmpty(customMessage)) {
            message.setText(customMessage);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is posted whether or not anything listens; with no subscriber it has
                // no effect, and the dialog still closes.
                EventBus.getDefault().post(new Event_RecordingCancelled());
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // In dark mode, darkGray and black share a card colour and other variants keep the
        // layout's colour. The title, message and cancel texts are recoloured, and OK keeps its
        // own colour.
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
            // Window width is the screen width less 36dp. On a 720 px screen at density 2 that is
            // 72 px of padding, leaving 648 px; the height wraps the content.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
