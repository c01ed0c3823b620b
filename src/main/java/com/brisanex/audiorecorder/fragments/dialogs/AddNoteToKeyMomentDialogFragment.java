/*
 * Shows a dialog for editing the note of one key moment, identified by a UUID passed in through
 * the fragment arguments. newInstance stores the UUID and current note, and onCreateView reads
 * them back, prefills the text field and wires the two buttons. OK posts an
 * Event_KeyMomentNoteUpdated on the default EventBus with the UUID and the edited text, then
 * closes the dialog, while Cancel closes it without posting. onCreateDialog removes the title bar
 * and ignores outside touches, and onStart sizes the window to the screen width less a fixed
 * margin.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.events.Event_KeyMomentNoteUpdated;

import org.greenrobot.eventbus.EventBus;

public class AddNoteToKeyMomentDialogFragment extends DialogFragment {

    @Nullable
    private RelativeLayout mRateStoreLayout;

    @Nullable
    private LinearLayout mRatingLayout;

    @Nullable
    private RelativeLayout mFeedbackLayout;

    @Nullable
    private TextView mTitle;

    @Nullable
    private TextView mDescription;

    @Nullable
    private Button mRateButton;

    private int mRating = -1;

    @Nullable
    private EditText mFeedbackEditText;

    @Nullable
    private Button mSendFeedbackButton;

    @Nullable
    private Button mNoFeedbackButton;

    @Nullable
    private Button mNoRateButton;

    /**
     * Build the fragment through this factory so the UUID and note live in the arguments bundle
     * and survive recreation; onCreateView reads them back under the same two keys.
     */
    public static AddNoteToKeyMomentDialogFragment newInstance(String keyMomentUuid, String currentNote) {
        AddNoteToKeyMomentDialogFragment fragment = new AddNoteToKeyMomentDialogFragment();
        Bundle args = new Bundle();
        args.putString("keyMomentUuid", keyMomentUuid);
        args.putString("currentNote", currentNote);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_note_to_key_moment, container, false);
        final String keyMomentUuid = getArguments().getString("keyMomentUuid");
        String currentNote = getArguments().getString("currentNote");

        final EditText note = (EditText) view.findViewById(R.id.note);
        // A null or empty note leaves the field at whatever the layout defines.
        if (! TextUtils.isEmpty(currentNote)) {
            note.setText(currentNote);
        }

        TextView pos = (TextView) view.findViewById(R.id.button_ok);
        pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The text is read at click time, so whatever is in the field is posted,
                    // including an empty string, and subscribers match it to the key moment by
                    // UUID.
                    EventBus.getDefault().post(new Event_KeyMomentNoteUpdated(keyMomentUuid, note.getText().toString()));
                    // Runs only if posting did not throw; when it throws, the exception is logged
                    // and the dialog stays open.
                    dismiss();
                } catch (Exception e) {
                    Log.e("DEBUG", "Recording not found to delete");
                }
            }
        });
        TextView neg = (TextView) view.findViewById(R.id.button_cancel);
        neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A stray tap outside the window therefore cannot discard a half-typed note.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is shown embedded rather than as a dialog, and
        // the window layout is then left untouched.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // The 48dp margin is converted to pixels; at density 2.0 it is 96 px, so on a 1080 px
            // wide screen the dialog is 984 px wide, and its height wraps the content.
            int dialogMargin = (int) (48 * metrics.density);
            int width = metrics.widthPixels - dialogMargin;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
