/*
 * Shows an upsell message, optionally replaced by the text passed to newInstance, with an upgrade
 * button and a close button. The upgrade button asks UserInfoHandler at tap time which
 * subscription screen applies, starts that activity and dismisses the dialog. The close button
 * only dismisses. onStart sets the window width from the display metrics.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.SubscriptionActivity;
import com.brisanex.audiorecorder.activities.SubscriptionOfferActivity;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;

/**
 * Shown when a free tier hits a premium-only feature. Upgrade opens the offer screen or the plain
 * subscription screen, as UserInfoHandler decides; the other button just closes.
 */
public class PremiumFeatureDialogFragment extends DialogFragment {

    /**
     * A non-empty message replaces the default explanation; the callers pass "".
     */
    public static PremiumFeatureDialogFragment newInstance(String message) {
        PremiumFeatureDialogFragment dialogFragment = new PremiumFeatureDialogFragment();

        Bundle args = new Bundle();
        // Stored under "message"; a null value is accepted and ends up treated like an empty
        // string.
        args.putString("message", message);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_premium_feature, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = v.findViewById(R.id.title);
        TextView message = v.findViewById(R.id.message);
        TextView cancelButton = v.findViewById(R.id.button_cancel);
        TextView okButton = v.findViewById(R.id.button_ok);

        // The null check covers a fragment created without arguments. TextUtils.isEmpty treats
        // null and "" alike, so either one keeps the layout's default text.
        String customMessage = getArguments() != null ? getArguments().getString("message") : null;
        if (!TextUtils.isEmpty(customMessage)) {
            message.setText(customMessage);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // Decided on each tap rather than when the dialog opens, so the choice follows
                // UserInfoHandler's state at that moment.
                if (UserInfoHandler.getInstance().shouldShowSubscriptionOfferActivity()) {
                    intent = new Intent(getActivity(), SubscriptionOfferActivity.class);
                } else {
                    intent = new Intent(getActivity(), SubscriptionActivity.class);
                }
                // The activity is started before dismiss, while the fragment is still attached.
                // Calling startActivity on a fragment that is not attached throws
                // IllegalStateException.
                startActivity(intent);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The card, title, message and cancel button are recolored. darkGray and black share a
        // card color, and other variants keep the layout's card background.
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
            // For example, at density 3.0 the margin is 108 px, so a 1440 px wide screen gives a
            // 1332 px wide window; height wraps the content.
            int padding = (int) (36 * metrics.density);
            int width = metrics.widthPixels - padding;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }
}
