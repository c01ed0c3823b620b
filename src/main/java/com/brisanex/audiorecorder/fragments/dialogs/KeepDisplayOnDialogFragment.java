/*
 * Shows a two-option dialog that controls whether the display stays on during playback, and
 * preselects the boolean passed to newInstance. Tapping either row or either radio button leads to
 * optionSelected. That method saves the choice in PreferenceHandler, reports it to the target
 * fragment through OnKeepDisplayOnSelectedListener and closes the dialog 250 ms later. The caller
 * must set a target fragment that implements the listener before the view is created, because
 * onCreateView casts it. Cancel closes without saving, and onStart sizes the window to the screen
 * width minus a margin.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;

public class KeepDisplayOnDialogFragment extends DialogFragment {
    private OnKeepDisplayOnSelectedListener mListener;

    private RadioButton mEnabledRb, mDisabledRb;

    /**
     * The current setting is stored in the arguments bundle under "selected_option", so it is
     * still there when the fragment is recreated from its arguments.
     */
    public static KeepDisplayOnDialogFragment newInstance(boolean selectedOption){
        KeepDisplayOnDialogFragment dialogFragment = new KeepDisplayOnDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("selected_option",selectedOption);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_keep_display_on,container, false);

        if(getDialog() != null &&  getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // An absent key falls back to false, which preselects the disabled option. getArguments()
        // must be non-null, as it is when the fragment is built through newInstance.
        boolean selectedOption = getArguments().getBoolean("selected_option",false);

        // Throws ClassCastException if the target fragment does not implement
        // OnKeepDisplayOnSelectedListener.
        mListener = (OnKeepDisplayOnSelectedListener) getTargetFragment();

        RelativeLayout enabledLayout = v.findViewById(R.id.option_enabled_layout);
        mEnabledRb = v.findViewById(R.id.option_enabled_rb);

        RelativeLayout disabledLayout = v.findViewById(R.id.option_disabled_layout);
        mDisabledRb = v.findViewById(R.id.option_disabled_rb);

        // The initial state is set before any change listener is attached, so opening the dialog
        // neither saves a value nor dismisses it.
        if (selectedOption){
            mEnabledRb.setChecked(true);
        }else{
            mDisabledRb.setChecked(true);
        }

        mEnabledRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the change to checked acts; the unchecked callbacks caused by
                // resetAllRadioButtons are ignored.
                if (isChecked){
                    optionSelected(mEnabledRb,true);
                }
            }
        });

        enabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking first forces a real state change, because the change listener fires
                // only when the checked state differs. A tap on the row that is already selected
                // therefore still saves the value and closes the dialog.
                mEnabledRb.setChecked(false);
                mEnabledRb.setChecked(true);
            }
        });

        mDisabledRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    optionSelected(mDisabledRb,false);
                }
            }
        });

        disabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same false-then-true toggle, so tapping the current choice again still
                // reaches optionSelected.
                mDisabledRb.setChecked(false);
                mDisabledRb.setChecked(true);
            }
        });

        Button buttonCancel = v.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Dark colors apply only while the global dark mode flag is set. A variant other than the
        // three named leaves the card in its layout color.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = v.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }

            TextView title = v.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#ffffff"));

            mEnabledRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            mDisabledRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());

            TextView enabledTitle = v.findViewById(R.id.option_enabled_title);
            enabledTitle.setTextColor(Color.parseColor("#ffffff"));

            TextView disabledTitle = v.findViewById(R.id.option_disabled_title);
            disabledTitle.setTextColor(Color.parseColor("#ffffff"));
        }

        return v;
    }

    /**
     * Clears both buttons and then checks rb. The preference is written before the listener is
     * told, and dismissal is scheduled last.
     */
    private void optionSelected(RadioButton rb, boolean selection){
        resetAllRadioButtons();

        rb.setChecked(true);

        PreferenceHandler.getInstance().setKeepDisplayOnDuringPlayback(getActivity(),selection);

        // Sends the listener the same boolean that was just stored.
        mListener.onKeepDisplayOnOptionSelected(selection);

        dismissDialog();
    }

    private void resetAllRadioButtons(){
        mEnabledRb.setChecked(false);
        mDisabledRb.setChecked(false);
    }

    private void dismissDialog(){
        // The 250 ms delay keeps the new check mark on screen before the dialog closes. The
        // Handler uses the looper of the calling thread, which is the UI thread for these click
        // callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips dismissal if the fragment was removed during the delay.
                // dismissAllowingStateLoss also avoids the exception dismiss() would throw if the
                // activity saved its state in the meantime.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        },250L);

    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and in that case no
        // sizing is done.
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // Converts 36 dp to pixels. For example, on a 1080 px wide screen with density 2.75,
            // padding is 99 px and the dialog is 981 px wide, while its height wraps the content.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);

        }
    }

    /**
     * Implemented by the target fragment and called once per selection with the value just saved.
     */
    public interface OnKeepDisplayOnSelectedListener {
        void onKeepDisplayOnOptionSelected(boolean selected);
    }
}
