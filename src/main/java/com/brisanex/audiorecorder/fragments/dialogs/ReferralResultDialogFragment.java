/*
 * Shows the outcome of applying a referral code. newInstance stores a success flag and a result
 * code string, and onCreateView turns them into a title and a message. On failure the code is
 * mapped in two steps, first to an index and then to a reason string. That reason is formatted
 * into a problem message and rendered as HTML. The OK button only closes the dialog, and onStart
 * sizes the window to the screen width less a margin.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;

public class ReferralResultDialogFragment extends DialogFragment {


    /**
     * errorResultCode is stored under the key "message" and is read only when isSuccessful is
     * false.
     */
    public static ReferralResultDialogFragment newInstance(boolean isSuccessful, String errorResultCode) {
        ReferralResultDialogFragment dialogFragment = new ReferralResultDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("successful", isSuccessful);
        bundle.putString("message", errorResultCode);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_referral_result, container, false);

        if(getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // result code
        String errorCode = getArguments().getString("message");

        // is successful?
        boolean isSuccessful = getArguments().getBoolean("successful");


        // OK BUTTON
        Button okButton = (Button) rootView.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        TextView titleTV = (TextView) rootView.findViewById(R.id.title);
        TextView messageTV = (TextView) rootView.findViewById(R.id.message);


        // A successful result uses fixed texts and ignores the code entirely.
        if (isSuccessful) {
            titleTV.setText(getString(R.string.referral_result_dialog_success_title));
            messageTV.setText(getString(R.string.referral_result_dialog_success_message));
        }
        else {
            titleTV.setText(getString(R.string.referral_result_dialog_problem_title));

            // Known codes map to 0 through 3, and any other string keeps -1 and falls to the
            // default branch below. Example: CODE_INACTIVE becomes 2 and selects the inactive-code
            // reason.
            int errorCodeNum = -1;
            switch (errorCode) {
                case "USER_ALREADY_EXISTS":
                    errorCodeNum = 0;
                    break;

                case "CODE_DOES_NOT_EXIST":
                    errorCodeNum = 1;
                    break;

                case "CODE_INACTIVE":
                    errorCodeNum = 2;
                    break;

                case "CODE_ALREADY_APPLIED":
                    errorCodeNum = 3;
                    break;
            }

            String errorMessage;
            switch (errorCodeNum) {
                case 0:
                    errorMessage = getString(R.string.referral_result_dialog_problem_reason_user_already_exists);
                    break;

                case 1:
                    errorMessage = getString(R.string.referral_result_dialog_problem_reason_code_does_not_exists);
                    break;

                case 2:
                    errorMessage = getString(R.string.referral_result_dialog_problem_reason_code_inactive);
                    break;

                case 3:
                    errorMessage = getString(R.string.referral_result_dialog_problem_reason_code_already_applied);
                    break;

                default:
                    // An unrecognised code still shows the problem message, with an empty string
                    // as its reason.
                    errorMessage = "";
                    break;
            }

            // The reason is passed as a format argument of the problem string, and Html.fromHtml
            // renders any markup that string holds.
            messageTV.setText(Html.fromHtml(getString(R.string.referral_result_dialog_problem_message, errorMessage)));
        }

        // Colors are applied after the texts are chosen, so the same styling covers both the
        // success and the problem case.
        if (DataHandler.IS_DARK_MODE) {
            CardView cardView = (CardView) rootView.findViewById(R.id.card_view);

            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray"))
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo"))
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            else if (DataHandler.DARK_MODE_VARIANT.equals("black"))
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));

            titleTV.setTextColor(Color.parseColor("#ffffff"));
            messageTV.setTextColor(Color.parseColor("#7f838b"));

            okButton.setTextColor(Color.parseColor("#ffffff"));
        }



        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);

            // 36dp converted to pixels: at density 2.0 that is 72 px, so a 1080 px wide screen
            // gives a 1008 px window.
            int margin = (int) (36 * dm.density);
            dialog.getWindow().setLayout(dm.widthPixels - margin, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
