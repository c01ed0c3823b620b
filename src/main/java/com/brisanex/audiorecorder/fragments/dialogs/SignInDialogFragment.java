/*
 * Shows either a sign-out or a sign-in prompt, chosen once in onCreateView from the authenticated
 * flag on DataHandler's user model. The OK button does not sign in or out itself. It posts an
 * Event_AuthenticationStateChange on the default EventBus, with code 2 from the sign-out prompt
 * and code 0 from the sign-in prompt, then dismisses, leaving the work to whatever subscribes.
 * Cancel only dismisses, and onStart sizes the window to the screen width minus a 36 dp margin.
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

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.events.Event_AuthenticationStateChange;

import org.greenrobot.eventbus.EventBus;

public class SignInDialogFragment extends DialogFragment
{
    /**
     * Empty public constructor, which the framework uses to recreate dialog fragments. This class
     * needs no arguments.
     */
    public SignInDialogFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_sign_in, container, false);

        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = (TextView) dialogView.findViewById(R.id.title);
        TextView message = (TextView) dialogView.findViewById(R.id.message);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.button_cancel);
        TextView signInOutButton = (TextView) dialogView.findViewById(R.id.button_ok);

        // We display a sign out dialog if the user is already authenticated
        if (DataHandler.getInstance().getUserModel().isAuthenticated == true)
        {
            // Each branch sets the texts and the OK listener together, so the OK label always
            // matches the event it posts.
            title.setText(getResources().getString(R.string.sign_out_dialog_title));
            message.setText(getResources().getString(R.string.sign_out_dialog_message));
            cancelButton.setText(getResources().getString(R.string.sign_out_dialog_cancel_button));
            signInOutButton.setText(getResources().getString(R.string.sign_out_dialog_ok_button));

            signInOutButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Code 2 is posted only from this sign-out branch. Subscribers using
                    // EventBus's default posting mode run before dismiss is reached.
                    EventBus.getDefault().post(new Event_AuthenticationStateChange(2));
                    dismiss();
                }
            });
        }
        else
        {
            title.setText(getResources().getString(R.string.forced_sign_in_dialog_title));
            message.setText(getResources().getString(R.string.forced_sign_in_dialog_message));
            cancelButton.setText(getResources().getString(R.string.forced_sign_in_dialog_cancel_button));
            signInOutButton.setText(getResources().getString(R.string.forced_sign_in_dialog_ok_button));

            signInOutButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Code 0 is posted from the sign-in branch; SignInToShareDialogFragment posts
                    // the same code.
                    EventBus.getDefault().post(new Event_AuthenticationStateChange(0));
                    dismiss();
                }
            });
        }

        // Cancel only closes the dialog and posts no event.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        // In dark mode the card background follows the variant string: darkGray and black share
        // one colour, and unknown variants keep the layout background. The title, message and
        // cancel texts are recoloured in every variant.
        if (DataHandler.IS_DARK_MODE == true)
        {
            CardView cardView = (CardView) dialogView.findViewById(R.id.card_view);
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray"))
            {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo"))
            {
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            }
            else if (DataHandler.DARK_MODE_VARIANT.equals("black"))
            {
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            }
            title.setTextColor(Color.parseColor("#ffffff"));
            message.setTextColor(Color.parseColor("#7f838b"));
            cancelButton.setTextColor(Color.parseColor("#ffffff"));
        }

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
            // Same sizing as the other dialogs: the whole 36 dp margin comes off the screen width.
            // For example, density 1.5 gives 54 px, so a 720 px screen becomes a 666 px dialog.
            int width = metrics.widthPixels - marginInPixels;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;

            d.getWindow().setLayout(width, height);
        }
    }
}
