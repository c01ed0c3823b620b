/*
 * Shows a dialog for picking the app theme: light, black, dark gray or dark indigo. A tap on an
 * option's row, or a checked change on its radio button, routes to optionSelected. That method
 * updates the global DataHandler theme fields, saves them through PreferenceHandler, posts
 * Event_DarkModeChanged so other screens can restyle, logs the choice, and closes the dialog
 * shortly afterwards. Unlike the other dialogs it extends the androidx DialogFragment, which is
 * why getContext and dismissAllowingStateLoss come from that class.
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
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.events.Event_DarkModeChanged;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;

import org.greenrobot.eventbus.EventBus;

public class DarkModeDialogFragment extends DialogFragment {

    private RadioButton mLightModeRb;
    private RadioButton mBlackModeRb;
    private RadioButton mDarkGrayModeRb;
    private RadioButton mDarkIndigoModeRb;

    /**
     * The fragment takes no arguments; the current theme is read from DataHandler when the view is
     * created.
     */
    public static DarkModeDialogFragment newInstance() { return new DarkModeDialogFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_dark_mode, container, false);

        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView text = (TextView) rootView.findViewById(R.id.message);
        TextView cancelButton = (TextView) rootView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        RelativeLayout lightModeLayout = (RelativeLayout) rootView.findViewById(R.id.light_mode_layout);
        lightModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The light option passes false for dark mode, and each of the other three passes
                // true together with its variant string; the same pairs are repeated in the radio
                // button listeners below.
                optionSelected(mLightModeRb, false, "light");
            }
        });
        mLightModeRb = (RadioButton) rootView.findViewById(R.id.light_mode_rb);

        RelativeLayout blackModeLayout = (RelativeLayout) rootView.findViewById(R.id.black_mode_layout);
        blackModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mBlackModeRb, true, "black");
            }
        });
        mBlackModeRb = (RadioButton) rootView.findViewById(R.id.black_mode_rb);

        RelativeLayout darkGrayLayout = (RelativeLayout) rootView.findViewById(R.id.dark_gray_layout);
        darkGrayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mDarkGrayModeRb, true, "darkGray");
            }
        });
        mDarkGrayModeRb = (RadioButton) rootView.findViewById(R.id.dark_gray_rb);

        RelativeLayout darkIndigoLayout = (RelativeLayout) rootView.findViewById(R.id.dark_indigo_layout);
        darkIndigoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mDarkIndigoModeRb, true, "darkIndigo");
            }
        });
        mDarkIndigoModeRb = (RadioButton) rootView.findViewById(R.id.dark_indigo_rb);

        // The initial check is set before any OnCheckedChangeListener is attached, so restoring
        // the current choice does not trigger optionSelected and close the dialog.
        if (!DataHandler.IS_DARK_MODE) {
            mLightModeRb.setChecked(true);
        }
        else {
            // A variant string other than these three leaves all four buttons unchecked.
            switch (DataHandler.DARK_MODE_VARIANT) {
                case "darkGray":
                    mDarkGrayModeRb.setChecked(true);
                    break;
                case "darkIndigo":
                    mDarkIndigoModeRb.setChecked(true);
                    break;
                case "black":
                    mBlackModeRb.setChecked(true);
                    break;
            }
        }

        mLightModeRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The isChecked test matters because resetAllRadioButtons unchecks every button,
                // which fires these listeners with false; without it a single selection would call
                // optionSelected again from each button.
                if (isChecked) {
                    optionSelected(mLightModeRb, false, "light");
                }
            }
        });

        mBlackModeRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mBlackModeRb, true, "black");
                }
            }
        });

        mDarkGrayModeRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mDarkGrayModeRb, true, "darkGray");
                }
            }
        });

        mDarkIndigoModeRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mDarkIndigoModeRb, true, "darkIndigo");
                }
            }
        });

        // Styling uses the theme that was active when the dialog opened; a selection made here
        // does not restyle this dialog, which closes anyway.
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
            text.setTextColor(Color.parseColor("#7f838b"));
            cancelButton.setTextColor(Color.parseColor("#ffffff"));
            mLightModeRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            mBlackModeRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            mDarkGrayModeRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            mDarkIndigoModeRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            TextView lightModeTitle = (TextView) rootView.findViewById(R.id.light_mode_title);
            lightModeTitle.setTextColor(Color.parseColor("#ffffff"));
            TextView blackModeTitle = (TextView) rootView.findViewById(R.id.black_mode_title);
            blackModeTitle.setTextColor(Color.parseColor("#ffffff"));
            TextView darkGrayTitle = (TextView) rootView.findViewById(R.id.dark_gray_title);
            darkGrayTitle.setTextColor(Color.parseColor("#ffffff"));
            TextView darkIndigoTitle = (TextView) rootView.findViewById(R.id.dark_indigo_title);
            darkIndigoTitle.setTextColor(Color.parseColor("#ffffff"));
        }

        return rootView;
    }

    /**
     * The global fields are written before the event is posted, so subscribers that read
     * DataHandler on Event_DarkModeChanged see the new theme. The preferences keep the choice for
     * the next launch.
     */
    private void optionSelected(RadioButton radioButton, boolean isDarkModeEnabled, String darkModeVariant) {
        // Unchecks every button, including the one just tapped, so the listeners above see only
        // false changes during this call.
        resetAllRadioButtons();
        DataHandler.IS_DARK_MODE = isDarkModeEnabled;
        DataHandler.DARK_MODE_VARIANT = darkModeVariant;
        PreferenceHandler.getInstance().setDarkModeEnabled(getContext(), isDarkModeEnabled);
        PreferenceHandler.getInstance().setDarkModeVariant(getContext(), darkModeVariant);
        EventBus.getDefault().post(new Event_DarkModeChanged());
        // Reads IS_DARK_MODE after it was assigned above, so the log gets the new value and not
        // the old one.
        AnalyticsHandler.getInstance().logDarkModeToggled(DataHandler.IS_DARK_MODE, darkModeVariant);

        dismissDialog();
    }

    private void resetAllRadioButtons() {
        mLightModeRb.setChecked(false);
        mBlackModeRb.setChecked(false);
        mDarkGrayModeRb.setChecked(false);
        mDarkIndigoModeRb.setChecked(false);
    }

    /**
     * Closes the dialog 100 ms later on the looper of the calling thread, which here is the UI
     * thread where click handlers run.
     */
    private void dismissDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // By the time the delay runs, the fragment may already have been removed, for
                // example by Cancel; isAdded skips the dismiss in that case.
                // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the
                // host's state has been saved.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        }, 100);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            // Same sizing as the other dialogs: 36dp in total is taken from the screen width. At
            // density 2.5 on a 1080px-wide screen that is 90px, so the dialog is 990px wide.
            int margin = (int)(metrics.density * 36);
            int width = metrics.widthPixels - margin;

            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
