/*
 * Shows a share-progress card whose text and controls depend on two integer arguments, state and
 * shareType, which newInstance stores and onCreateView reads back. State 0 keeps the spinner and
 * shows a preparing message. State 2 hides the spinner and shows an error message. State 3 reveals
 * the title and a learn-more button that opens SyncLimitActivity. The fragment holds no fields and
 * subscribes to nothing, so its content is fixed once the view is built; onStart only sizes the
 * window.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.SyncLimitActivity;
import com.brisanex.audiorecorder.datalayer.DataHandler;

public class ShareInProgressDialogFragment extends DialogFragment
{
    /**
     * Both values go into the arguments bundle so they are still available when the framework
     * recreates the fragment.
     */
    public static ShareInProgressDialogFragment newInstance(int state, int shareType)
    {
        ShareInProgressDialogFragment shareInProgressDialogFragment = new ShareInProgressDialogFragment();

        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putInt("shareType", shareType);

        shareInProgressDialogFragment.setArguments(args);

        return shareInProgressDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View dialogView = inflater.inflate(R.layout.dialog_share_in_progress, container, false);

        if (getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressbar);
        TextView description = (TextView) dialogView.findViewById(R.id.description);

        int state = getArguments().getInt("state");
        int shareType = getArguments().getInt("shareType");

        // A state with no matching case, such as 1, leaves the inflated layout unchanged apart
        // from the dark-mode colours below.
        switch (state)
        {
            // Preparing the share
            case 0:
            {
                // shareType 0 picks the recording text, 1 the album text and 4 the referral-code
                // text. Any other type leaves the description as inflated.
                if (shareType == 0)
                {
                    description.setText(getString(R.string.share_in_progress_dialog_preparing_recording));
                }
                else if (shareType == 1)
                {
                    description.setText(getString(R.string.share_in_progress_dialog_preparing_album));
                }
                else if (shareType == 4)
                {
                    description.setText(getString(R.string.share_in_progress_dialog_preparing_referral_code));
                }

                break;
            }
            // Preparing the share failed
            case 2:
            {
                progressBar.setVisibility(View.GONE);

                // Only types 0 and 1 have an error message. Type 4 or any other type keeps the
                // inflated description, although the spinner is still hidden.
                if (shareType == 0)
                {
                    description.setText(getString(R.string.share_in_progress_dialog_preparing_error_recording));
                }
                else if (shareType == 1)
                {
                    description.setText(getString(R.string.share_in_progress_dialog_preparing_error_album));
                }

                break;
            }
            // Sync limit reached
            case 3:
            {
                RelativeLayout layout = (RelativeLayout) dialogView.findViewById(R.id.layout);
                // The cast requires the layout's parent to use FrameLayout params. The margins are
                // changed on the existing params object before the view is returned, so the first
                // layout pass uses them: 36 dp on three sides and 12 dp at the bottom.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();

                layoutParams.setMargins(DataHandler.getInstance().dpToPx(36), DataHandler.getInstance().dpToPx(36), DataHandler.getInstance().dpToPx(36), DataHandler.getInstance().dpToPx(12));

                TextView title = (TextView) dialogView.findViewById(R.id.title);
                title.setVisibility(View.VISIBLE);

                Button learnMoreButton = (Button) dialogView.findViewById(R.id.button_learn_more);
                learnMoreButton.setVisibility(View.VISIBLE);
                learnMoreButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Starts the activity from the hosting activity without dismissing this
                        // dialog.
                        Intent intent = new Intent(getActivity(), SyncLimitActivity.class);
                        getActivity().startActivity(intent);
                    }
                });

                progressBar.setVisibility(View.GONE);

                // The sync-limit text is the same for every shareType.
                description.setText(getString(R.string.share_in_progress_dialog_sync_limit_recording));
            }
        }

        // Same colour rules as the other dialogs. The title is recoloured in every state although
        // only state 3 makes it visible here, and the spinner tint is set even where the spinner
        // was hidden.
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
            description.setTextColor(Color.parseColor("#7f838b"));
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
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
            // Example: density 3.0 gives a 108 px margin, so a 1440 px wide screen yields a 1332
            // px dialog.
            int marginInPixels = (int) (density * marginInDp);
            int width = metrics.widthPixels - marginInPixels;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;

            d.getWindow().setLayout(width, height);
        }
    }
}
