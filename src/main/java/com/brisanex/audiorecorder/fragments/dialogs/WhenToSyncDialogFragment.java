/*
 * Offers two network options as rows with radio buttons. Whichever is picked first, by row or by
 * button, goes through optionSelected, which saves it, rechecks the sync queue, reports it to the
 * target fragment and closes the dialog after a short delay. The current choice arrives as an
 * argument and is only shown, not saved. mIsOptionSelected lets only one pick through per dialog
 * instance, which also stops the programmatic check changes from re-entering. onStart sizes the
 * window as in the other dialogs.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.PreferenceHandler;
import com.brisanex.audiorecorder.datalayer.SyncHandler;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;

/**
 * Picks the networks file sync may use: Wi-Fi only, or Wi-Fi and mobile data. The pick is saved
 * to the preferences, passed to the target fragment, and then the dialog closes.
 */
public class WhenToSyncDialogFragment extends DialogFragment {
    /**
     * This is null when there is no target fragment; the pick is then still saved, but no one is
     * told.
     */
    private OnNetworkOptionSelectedListener mListener;

    private RadioButton mWifiOnlyRb, mWifiAndDataRb;

    /**
     * Set by the first pick and never cleared, so the dialog acts on at most one pick.
     */
    private boolean mIsOptionSelected = false;

    public static WhenToSyncDialogFragment newInstance(boolean isWifiOnly) {
        WhenToSyncDialogFragment dialogFragment = new WhenToSyncDialogFragment();

        Bundle args = new Bundle();
        // true means Wi-Fi only, the same meaning as the listener's argument.
        args.putBoolean("selected_option", isWifiOnly);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_when_to_sync, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // A missing argument counts as Wi-Fi only.
        boolean selectedOption = getArguments().getBoolean("selected_option", true);

        // The target fragment must implement OnNetworkOptionSelectedListener.
        mListener = (OnNetworkOptionSelectedListener) getTargetFragment();

        RelativeLayout wifiOnlyLayout = v.findViewById(R.id.option_wifi_only_layout);
        mWifiOnlyRb = v.findViewById(R.id.option_wifi_only_rb);

        RelativeLayout wifiAndDataLayout = v.findViewById(R.id.option_wifi_and_data_layout);
        mWifiAndDataRb = v.findViewById(R.id.option_wifi_and_data_rb);

        // The initial check is set before the listeners are attached, so it doesn't count as a pick.
        if (selectedOption) {
            mWifiOnlyRb.setChecked(true);
        } else {
            mWifiAndDataRb.setChecked(true);
        }

        // Only a change to checked counts: unchecking the other button inside optionSelected fires
        // this listener with false, which is ignored. Tapping a button that is already checked
        // changes nothing and fires nothing, but tapping its row still does.
        mWifiOnlyRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mWifiOnlyRb, true);
                }
            }
        });

        // A row tap picks its option even when it is already the checked one, so picking the
        // current setting again still saves it and closes the dialog.
        wifiOnlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mWifiOnlyRb, true);
            }
        });

        mWifiAndDataRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mWifiAndDataRb, false);
                }
            }
        });

        wifiAndDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mWifiAndDataRb, false);
            }
        });

        TextView cancelButton = v.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without saving or notifying anyone.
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

            TextView title = v.findViewById(R.id.title);
            title.setTextColor(Color.parseColor("#ffffff"));
            TextView message = v.findViewById(R.id.message);
            message.setTextColor(Color.parseColor("#7f838b"));
            cancelButton.setTextColor(Color.parseColor("#ffffff"));

            // The shared tint list is built in DarkModeHelper.init; before init runs, the getter
            // returns null.
            mWifiOnlyRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            mWifiAndDataRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());

            TextView wifiOnlyTitle = v.findViewById(R.id.option_wifi_only_title);
            wifiOnlyTitle.setTextColor(Color.parseColor("#ffffff"));

            TextView wifiAndDataTitle = v.findViewById(R.id.option_wifi_and_data_title);
            wifiAndDataTitle.setTextColor(Color.parseColor("#ffffff"));
        }

        return v;
    }

    private void optionSelected(RadioButton rb, boolean selection) {
        // Checking a button below fires its listener, which calls back in here; the flag also
        // ignores a second tap while the dialog is closing.
        if (mIsOptionSelected) return;
        mIsOptionSelected = true;

        // Each button is set explicitly from the pick, so the pair ends with exactly the picked
        // one checked, even when a row was tapped.
        mWifiOnlyRb.setChecked(rb == mWifiOnlyRb);
        mWifiAndDataRb.setChecked(rb == mWifiAndDataRb);

        // The setting is saved before the target fragment is notified; SyncHandler reads it from
        // the preferences.
        PreferenceHandler.getInstance().setWifiOnlyFileSync(getActivity(), selection);
        // Recordings waiting for a network that is now allowed start syncing.
        SyncHandler.getInstance().checkSyncQueue();

        if (mListener != null) {
            // The listener gets the same boolean that was saved.
            mListener.onSelectedNetworkOption(selection);
        }

        dismissDialog();
    }

    private void dismissDialog() {
        // A short delay lets the new check mark show before the dialog closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be removed during the 250 ms. dismissAllowingStateLoss also
                // works if the activity has saved its state in the meantime, where dismiss would
                // throw.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        }, 250L);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            // 36dp is converted to pixels: at density 2.625 that is 94 px, so a 1080 px screen
            // gets a 986 px wide dialog.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * The target fragment receives true for Wi-Fi only and false for Wi-Fi and mobile data.
     */
    public interface OnNetworkOptionSelectedListener {
        void onSelectedNetworkOption(boolean wifiOnly);
    }
}
