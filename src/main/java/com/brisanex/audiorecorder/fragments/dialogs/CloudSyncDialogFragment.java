/*
 * Shows two radio choices, seeded from the boolean passed to newInstance, and turns the first real
 * pick into one call on the target fragment's listener. A tap on either row or either radio button
 * goes through optionSelected. That method latches mIsOptionSelected, moves the check marks,
 * reports the choice and schedules dismissDialog. Cancel closes without reporting anything.
 * onCreateView must run before optionSelected, because it sets mListener and both radio fields;
 * onStart then sizes the window.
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
import com.brisanex.audiorecorder.helpers.DarkModeHelper;

/**
 * Turns cloud sync on or off. The pick is only passed to the target fragment, which saves it and
 * starts or stops the sync; then the dialog closes.
 */
public class CloudSyncDialogFragment extends DialogFragment {
    /**
     * Taken from getTargetFragment in onCreateView. It stays null when no target fragment is set;
     * a pick is then not reported, but the dialog still closes.
     */
    private OnCloudSyncOptionSelectedListener mListener;

    private RadioButton mEnabledRb, mDisabledRb;

    /**
     * Set on the first pick and never cleared in this instance, so each dialog reports at most one
     * choice.
     */
    private boolean mIsOptionSelected = false;

    /**
     * The flag travels in the arguments Bundle under "selected_option" and is read back in
     * onCreateView.
     */
    public static CloudSyncDialogFragment newInstance(boolean isCloudSyncEnabled) {
        CloudSyncDialogFragment dialogFragment = new CloudSyncDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("selected_option", isCloudSyncEnabled);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_cloud_sync, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // A missing key falls back to true, so the enabled option is checked when no value was
        // stored.
        boolean selectedOption = getArguments().getBoolean("selected_option", true);

        // The target fragment must implement OnCloudSyncOptionSelectedListener.
        mListener = (OnCloudSyncOptionSelectedListener) getTargetFragment();

        RelativeLayout enabledLayout = v.findViewById(R.id.option_enabled_layout);
        mEnabledRb = v.findViewById(R.id.option_enabled_rb);

        RelativeLayout disabledLayout = v.findViewById(R.id.option_disabled_layout);
        mDisabledRb = v.findViewById(R.id.option_disabled_rb);

        // The initial check is set before the listeners are attached, so it doesn't count as a pick.
        if (selectedOption) {
            mEnabledRb.setChecked(true);
        } else {
            mDisabledRb.setChecked(true);
        }

        // The radio button and its whole row both call optionSelected, so a tap anywhere on the
        // option counts. The isChecked test skips the unchecking half of each toggle.
        mEnabledRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mEnabledRb, true);
                }
            }
        });

        enabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mEnabledRb, true);
            }
        });

        mDisabledRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    optionSelected(mDisabledRb, false);
                }
            }
        });

        disabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionSelected(mDisabledRb, false);
            }
        });

        TextView cancelButton = v.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The card is recolored per variant: darkGray and black share one card color, and any
        // other variant keeps the layout's card background. The text colors and radio tints change
        // for every dark variant.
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

            mEnabledRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());
            mDisabledRb.setButtonTintList(DarkModeHelper.getRadioButtonDarkColorStateList());

            TextView enabledTitle = v.findViewById(R.id.option_enabled_title);
            enabledTitle.setTextColor(Color.parseColor("#ffffff"));

            TextView disabledTitle = v.findViewById(R.id.option_disabled_title);
            disabledTitle.setTextColor(Color.parseColor("#ffffff"));
        }

        return v;
    }

    private void optionSelected(RadioButton rb, boolean selection) {
        // Checking a button below fires its listener, which calls back in here; the flag also
        // ignores a second tap while the dialog is closing.
        if (mIsOptionSelected) return;
        mIsOptionSelected = true;

        // Example: tapping the disabled row calls optionSelected(mDisabledRb, false). The enabled
        // button is set unchecked, which its listener ignores. The disabled one is set checked,
        // and its listener re-enters and returns at the latch. The listener then receives false.
        mEnabledRb.setChecked(rb == mEnabledRb);
        mDisabledRb.setChecked(rb == mDisabledRb);

        if (mListener != null) {
            mListener.onSelectedCloudSync(selection);
        }

        dismissDialog();
    }

    private void dismissDialog() {
        // A short delay lets the new check mark show before the dialog closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the close if the fragment is no longer added when the 250 ms delay ends,
                // for example after Cancel. dismissAllowingStateLoss avoids an
                // IllegalStateException if the activity saved its state in that window.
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
            // Width is the screen width minus 36 dp, and height wraps the content. For example, at
            // density 2.0 on a 1080 px wide screen, padding is 72 px and the width is 1008 px.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * The target fragment receives true to turn cloud sync on and false to turn it off.
     */
    public interface OnCloudSyncOptionSelectedListener {
        void onSelectedCloudSync(boolean cloudSync);
    }
}
