/*
 * Shows a sync progress card whose title depends on one integer argument, syncType, which
 * newInstance stores. onCreateView reads the argument, picks the local or cloud title and applies
 * the dark-mode colours, and onStart sizes the window. The class keeps no fields, listens for no
 * events and has no code that dismisses it.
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

public class SyncInProgressDialogFragment extends DialogFragment
{
    /**
     * Create the dialog through this factory. onCreateView calls getArguments().getInt, which
     * needs the bundle set here.
     */
    public static SyncInProgressDialogFragment newInstance(int syncType)
    {
        SyncInProgressDialogFragment syncInProgressDialogFragment = new SyncInProgressDialogFragment();

        Bundle args = new Bundle();
        args.putInt("syncType", syncType);

        syncInProgressDialogFragment.setArguments(args);

        return syncInProgressDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_sync_in_progress, container, false);

        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = (TextView) dialogView.findViewById(R.id.title);

        // Sync type 0 is the local sync, anything else the cloud sync
        if (getArguments().getInt("syncType") == 0)
        {
            // getActivity() is attached by the time onCreateView runs, so its resources can supply
            // the title string.
            title.setText(getActivity().getResources().getString(R.string.sync_dialog_local));
        }
        else
        {
            // Any non-zero syncType, including negative values, gets the cloud title.
            title.setText(getActivity().getResources().getString(R.string.sync_dialog_cloud));
        }

        // Dark-mode rules match the other dialogs: the card colour follows the variant, with
        // darkGray and black alike. The title and spinner tint are then recoloured for every
        // variant.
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
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            int marginInDp = 36;
            int marginInPixels = (int) (density * marginInDp);
            int width = metrics.widthPixels - marginInPixels;
            // Example: density 2.75 turns the 36 dp margin into 99 px, so a 1080 px wide screen
            // gives a 981 px wide dialog.
            int height = WindowManager.LayoutParams.WRAP_CONTENT;

            d.getWindow().setLayout(width, height);
        }
    }
}
