/*
 * Shows a three-step explanation of the referral programme in a dialog and closes it on OK. The
 * third step's text is filled from UserInfoHandler.BONUS_SYNC_MINUTES when the view is built. Dark
 * mode recolours the card and the texts, and onStart sizes the window to nearly the full screen
 * width.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;

/**
 * Explains the referral programme in three steps. The bonus is the current
 * UserInfoHandler.BONUS_SYNC_MINUTES, the same number the referral screen shows.
 */
public class ReferralHowItWorksDialogFragment extends DialogFragment {

    public static ReferralHowItWorksDialogFragment newInstance() {
        return new ReferralHowItWorksDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_referral_how_it_works, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // A transparent window background leaves the layout's own card as the only visible
            // background.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = v.findViewById(R.id.title);
        TextView step1 = v.findViewById(R.id.step_1);
        TextView step2 = v.findViewById(R.id.step_2);
        TextView step3 = v.findViewById(R.id.step_3);
        TextView okButton = v.findViewById(R.id.button_ok);

        // The bonus minutes are formatted into the string resource when the view is created, so a
        // later change to BONUS_SYNC_MINUTES shows only when the dialog is opened again.
        step3.setText(getString(R.string.referral_how_it_works_dialog_step_3, UserInfoHandler.BONUS_SYNC_MINUTES));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Only dark mode changes colours; the light look comes from the layout. The darkGray and
        // black variants get the same card colour, and any other variant keeps the layout's card
        // colour while the texts are still recoloured.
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
            step1.setTextColor(Color.parseColor("#7f838b"));
            step2.setTextColor(Color.parseColor("#7f838b"));
            step3.setTextColor(Color.parseColor("#7f838b"));
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            // The width is the screen width in pixels minus 36dp, and the height follows the
            // content. For example, a 1080 px wide screen at density 3 gives 1080 - 108 = 972 px.
            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(metrics);
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
