/*
 * Shows a two-button prompt whose texts come from the sign_in_to_share strings. Confirming posts
 * Event_AuthenticationStateChange with code 0 on the default EventBus and dismisses, the same
 * request the sign-in dialog sends; cancelling only dismisses. Unlike the other dialogs here it
 * applies no dark-mode colours, so the card keeps its layout styling in every theme.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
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

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.events.Event_AuthenticationStateChange;

import org.greenrobot.eventbus.EventBus;

public class SignInToShareDialogFragment extends DialogFragment
{
    /**
     * Public no-argument constructor, which the framework uses to recreate the fragment; no
     * arguments are read.
     */
    public SignInToShareDialogFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_sign_in_to_share, container, false);

        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.button_cancel);
        TextView signInButton = (TextView) dialogView.findViewById(R.id.button_ok);

        // All four texts are set in code, replacing whatever the inflated layout holds.
        title.setText(getResources().getString(R.string.sign_in_to_share_dialog_title));
        message.setText(getResources().getString(R.string.sign_in_to_share_dialog_message));
        cancelButton.setText(getResources().getString(R.string.sign_in_to_share_dialog_cancel_button));
        signInButton.setText(getResources().getString(R.string.sign_in_to_share_dialog_ok_button));

        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dialog performs no sign-in itself. Subscribers to the event act on it, and
                // the dialog closes right after posting.
                EventBus.getDefault().post(new Event_AuthenticationStateChange(0));
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel closes the dialog without posting any event.
                dismiss();
            }
        });

        return dialogView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Dialog d = getDialog();
        if (d != null)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            int marginInDp = 36;
            int marginInPixels = (int) (density * marginInDp);
            // Example: at density 3.5 the 36 dp margin is 126 px, so a 1440 px wide screen gives a
            // 1314 px wide dialog.
            int width = metrics.widthPixels - marginInPixels;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;

            d.getWindow().setLayout(width, height);
        }
    }
}
