/*
 * Shows a fixed sign-in progress card with no arguments, buttons or listeners. Its only logic is
 * the dark-mode recolouring in onCreateView and the window sizing in onStart. Nothing in the class
 * dismisses it.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.DataHandler;

public class SignInInProgressDialogFragment extends DialogFragment
{
    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public SignInInProgressDialogFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_sign_in_in_progress, container, false);

        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Only in dark mode: the card colour follows the variant, with darkGray and black alike,
        // darkIndigo separate and other variants untouched. The title text and spinner tint get
        // the same light colour in every variant.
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
            ((TextView) dialogView.findViewById(R.id.title)).setTextColor(Color.parseColor("#ffffff"));
            ((ProgressBar) dialogView.findViewById(R.id.progressbar)).setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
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
            // getMetrics fills in the default display's width in pixels and the density used to
            // turn the 36 dp margin into pixels.
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            int marginInDp = 36;
            int marginInPixels = (int) (density * marginInDp);
            // The full margin is subtracted from the width. At density 2.0 it is 72 px, so a 1080
            // px screen gives a 1008 px dialog; the height wraps the content.
            int width = metrics.widthPixels - marginInPixels;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;

            d.getWindow().setLayout(width, height);
        }
    }
}
