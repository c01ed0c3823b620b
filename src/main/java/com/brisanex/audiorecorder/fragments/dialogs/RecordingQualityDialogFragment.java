/*
 * Lets the user choose among three recording qualities, each carried as a fixed int (256000,
 * 128000 or 96000), which is the value that gets saved. newInstance passes the current value in
 * the arguments, and onCreateView checks the matching radio button before any listener is
 * attached. Tapping a radio button or its surrounding row runs optionSelected. That method checks
 * only that button, writes the value to PreferenceHandler and to DataHandler's audio encoding bit
 * rate, reports it to the target fragment through OnRecordQualitySelectedListener, and closes the
 * dialog after a short delay. Cancel closes without saving anything.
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
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;

/**
 * {@link DialogFragment} subclass that shows several recording quality settings.
 */
public class RecordingQualityDialogFragment extends DialogFragment {


    /**
     * Kept as fields so resetAllRadioButtons and optionSelected can uncheck and check them outside
     * onCreateView.
     */
    private RadioButton mQualityHighRb, mQualityNormalRb, mQualityBasicRb;

    /**
     * The caller's target fragment, cast to the listener interface; optionSelected calls it on
     * every selection.
     */
    private OnRecordQualitySelectedListener mListener;


    /**
     * selectedQuality should be one of the three values handled in onCreateView; any other value
     * leaves all three buttons unchecked.
     */
    public static RecordingQualityDialogFragment newInstance(int selectedQuality) {
        RecordingQualityDialogFragment dialogFragment = new RecordingQualityDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selected_quality", selectedQuality);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_recording_quality, container, false);

        if(getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // current quality setting
        final int selectedQuality = getArguments().getInt("selected_quality");

        // The target fragment must implement OnRecordQualitySelectedListener, or this cast throws
        // ClassCastException.
        mListener = (RecordingQualityDialogFragment.OnRecordQualitySelectedListener) getTargetFragment();


        // QUALITY - High
        final RelativeLayout qualityHighLayout = (RelativeLayout) rootView.findViewById(R.id.quality_high_layout);
        mQualityHighRb = (RadioButton) rootView.findViewById(R.id.quality_high_rb);

        // QUALITY - Normal
        final RelativeLayout qualityNormalRLayout = (RelativeLayout) rootView.findViewById(R.id.quality_normal_layout);
        mQualityNormalRb = (RadioButton) rootView.findViewById(R.id.quality_normal_rb);

        // QUALITY - Basic
        final RelativeLayout qualityBasicLayout = (RelativeLayout) rootView.findViewById(R.id.quality_basic_layout);
        mQualityBasicRb = (RadioButton) rootView.findViewById(R.id.quality_basic_rb);


        // set initial selection
        switch (selectedQuality) {
            // The initial check happens before the change listeners are attached below. Restoring
            // the saved value therefore neither saves it again nor dismisses the dialog.
            case 256000:
                mQualityHighRb.setChecked(true);
                break;
            case 128000:
                mQualityNormalRb.setChecked(true);
                break;
            case 96000:
                mQualityBasicRb.setChecked(true);
                break;
        }


        // ----------------------- QUALITY - High ------------------------- //
        mQualityHighRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change to checked acts; the unchecked callbacks fired by
                // resetAllRadioButtons are ignored here.
                if (isChecked) {
                    optionSelected(mQualityHighRb, 256000);
                }
            }
        });

        // The whole row is clickable, so a tap on its text selects the option just like a tap on
        // the radio button itself.
        qualityHighLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mQualityHighRb, 256000);
            }
        });


        // ----------------------- QUALITY - Normal ------------------------- //
        mQualityNormalRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mQualityNormalRb, 128000);
                }
            }
        });

        qualityNormalRLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mQualityNormalRb, 128000);
            }
        });


        // ----------------------- QUALITY - Basic ------------------------- //
        mQualityBasicRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mQualityBasicRb, 96000);
                }
            }
        });

        qualityBasicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mQualityBasicRb, 96000);
            }
        });



        // CANCEL BUTTON
        Button cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
        // Cancel leaves the preference, DataHandler and the listener untouched.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        // if user chose to use dark mode
        if (DataHandler.IS_DARK_MODE) {
            // set card view background color
            CardView cardView = (CardView) rootView.findViewById(R.id.card_view);
            // Variants other than the three named keep the layout's card background, while the
            // text and tint changes below still apply.
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray"))
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo"))
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            else if (DataHandler.DARK_MODE_VARIANT.equals("black"))
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));

            TextView titleTV = (TextView) rootView.findViewById(R.id.title);
            titleTV.setTextColor(Color.parseColor("#ffffff"));

            // tint radio buttons for dark mode
            mQualityHighRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            mQualityNormalRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            mQualityBasicRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());

            TextView qualityHighTitleTV = (TextView) rootView.findViewById(R.id.quality_high_title);
            qualityHighTitleTV.setTextColor(Color.parseColor("#ffffff"));
            TextView qualityHighDescTV = (TextView) rootView.findViewById(R.id.quality_high_description);
            qualityHighDescTV.setTextColor(Color.parseColor("#7f838b"));

            TextView qualityNormalTitleTV = (TextView) rootView.findViewById(R.id.quality_normal_title);
            qualityNormalTitleTV.setTextColor(Color.parseColor("#ffffff"));
            TextView qualityNormalDescTV = (TextView) rootView.findViewById(R.id.quality_normal_description);
            qualityNormalDescTV.setTextColor(Color.parseColor("#7f838b"));

            TextView qualityBasicTitleTV = (TextView) rootView.findViewById(R.id.quality_basic_title);
            qualityBasicTitleTV.setTextColor(Color.parseColor("#ffffff"));
            TextView qualityBasicDescTV = (TextView) rootView.findViewById(R.id.quality_basic_description);
            qualityBasicDescTV.setTextColor(Color.parseColor("#7f838b"));
        }


        return rootView;
    }



    /**
     * Clearing all three before checking one leaves exactly one button checked, whether a row
     * click or a radio button triggered the call.
     */
    private void optionSelected(RadioButton radioButtonChecked, int selectedQuality) {
        resetAllRadioButtons();

        radioButtonChecked.setChecked(true);


        // The value is stored in preferences and DataHandler before the listener is called, so
        // both already hold the new value when the target fragment is notified.
        PreferenceHandler.getInstance().setRecordingQuality(getActivity(), selectedQuality);
        DataHandler.getInstance().setAudioEncodingBitRate(selectedQuality);
        mListener.onRecordQualitySelected(selectedQuality);


        // Closing is deferred so the newly checked button stays visible briefly before the dialog
        // goes.
        dismissDialog();
    }



    private void resetAllRadioButtons() {
        mQualityHighRb.setChecked(false);
        mQualityNormalRb.setChecked(false);
        mQualityBasicRb.setChecked(false);
    }



    /**
     * The no-argument Handler posts to the calling thread's Looper, which is the UI thread for
     * these click and check callbacks. After 250 ms it closes only if the fragment is still added,
     * using the state-loss variant so a state save in between does not throw.
     */
    private void dismissDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        }, 250);
    }



    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);

            // Example: at density 3.0 the 36dp margin is 108 px, so a 1440 px wide display gives a
            // 1332 px window; the height wraps the content.
            int margin = (int) (36 * dm.density);
            dialog.getWindow().setLayout(dm.widthPixels - margin, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * Implemented by the target fragment; it receives the chosen value after the value has already
     * been stored.
     */
    public interface OnRecordQualitySelectedListener {
        void onRecordQualitySelected(int quality);
    }

}
