/*
 * Shows a two-step rating prompt. The user taps one of five star images, and sendRating swaps the
 * prompt text and reveals either a store-rating panel (for 4 or 5) or a feedback panel (for 1 to
 * 3). The chosen value is kept in mRating. Every later button handler reads it when it logs the
 * outcome through AnalyticsHandler, together with the user id from DataHandler and the
 * initiatingPlace argument given to newInstance. The store button fires an ACTION_VIEW intent for
 * the app's market page, and the feedback send button shows a confirmation and closes the dialog a
 * second later. onCreateDialog removes the title, and onStart sizes the window to the screen width
 * less a margin.
 */
package com.brisanex.audiorecorder.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;

public class RateDialogFragment extends DialogFragment {


    /**
     * Kept as fields because sendRating and the button handlers change their text and visibility
     * after onCreateView has returned.
     */
    private TextView mTitle, mDescription;
    private EditText mFeedbackEditText;
    private RelativeLayout mRateStoreLayout, mFeedbackLayout;
    private LinearLayout mRatingLayout;

    /**
     * Star value from 1 to 5, set by sendRating. It stays -1 until a star is tapped, and every
     * analytics call logs whatever value it holds at that moment.
     */
    private int mRating = -1;


    /**
     * Stores initiatingPlace in the arguments bundle so it survives fragment re-creation.
     * onCreateView reads it back with an empty-string default, so a missing value is logged as
     * empty.
     */
    public static RateDialogFragment newInstance(String initiatingPlace) {
        RateDialogFragment dialogFragment = new RateDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("initiatingPlace", initiatingPlace);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_rate, container, false);

        // A transparent window background lets only the layout's own card show, without the
        // default dialog frame behind it.
        if(getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // initiating place, for analytics purposes
        final String initiatingPlace = getArguments().getString("initiatingPlace", "");


        /** INITIAL STATE */
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mDescription = (TextView) rootView.findViewById(R.id.description);
        mRatingLayout = (LinearLayout) rootView.findViewById(R.id.rating_ll);


        // Each star image calls sendRating with its fixed value; the five handlers differ only in
        // that number.
        ImageView rate1 = (ImageView) rootView.findViewById(R.id.rate_1);
        rate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating(1);
            }
        });

        ImageView rate2 = (ImageView) rootView.findViewById(R.id.rate_2);
        rate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating(2);
            }
        });

        ImageView rate3 = (ImageView) rootView.findViewById(R.id.rate_3);
        rate3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating(3);
            }
        });

        ImageView rate4 = (ImageView) rootView.findViewById(R.id.rate_4);
        rate4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating(4);
            }
        });

        ImageView rate5 = (ImageView) rootView.findViewById(R.id.rate_5);
        rate5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRating(5);
            }
        });


        /** FOR RATING 4 AND 5 */
        mRateStoreLayout = (RelativeLayout) rootView.findViewById(R.id.rate_in_store_layout);
        Button rateButton = (Button) rootView.findViewById(R.id.rate_button);
        // Logs the rating with empty feedback and the second boolean set to true, the only path
        // that passes true there, then tries to open the store page.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // log event in analytics
                AnalyticsHandler.getInstance().logUserRatingSent(DataHandler.getInstance().getUserId(), mRating, "", false, true, initiatingPlace);

                // open play store
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.brisanex.audiorecorder"));
                // The try block wraps only startActivity, so dismiss below runs whether or not an
                // activity could be launched.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No store app on the device: the dialog just closes.
                }

                dismiss();
            }
        });


        Button doNotRateButton = (Button) rootView.findViewById(R.id.no_rate_button);
        // Declining the store rating logs the same event with both booleans false and empty
        // feedback, then closes at once.
        doNotRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // log event in analytics
                AnalyticsHandler.getInstance().logUserRatingSent(DataHandler.getInstance().getUserId(), mRating, "", false, false, initiatingPlace);

                dismiss();
            }
        });


        /** FOR RATING 1 TO 3 */
        mFeedbackLayout = (RelativeLayout) rootView.findViewById(R.id.feedback_layout);
        mFeedbackEditText = (EditText) rootView.findViewById(R.id.feedback_et);
        Button doNotSendFeedbackButton = (Button) rootView.findViewById(R.id.no_feedback_button);
        // This call is identical to the store-decline one, so the logged rating is the only thing
        // that tells the two outcomes apart.
        doNotSendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // log event in analytics
                AnalyticsHandler.getInstance().logUserRatingSent(DataHandler.getInstance().getUserId(), mRating, "", false, false, initiatingPlace);

                dismiss();
            }
        });


        Button sendFeedbackButton = (Button) rootView.findViewById(R.id.send_feedback_button);
        // Sends the EditText content as the feedback string; an untouched field logs an empty
        // string.
        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // log event in analytics
                AnalyticsHandler.getInstance().logUserRatingSent(DataHandler.getInstance().getUserId(), mRating, mFeedbackEditText.getText().toString(), false, false, initiatingPlace);

                // Hiding the title and the input leaves only the confirmation text in the card
                // while the delayed dismiss below is pending.
                mTitle.setVisibility(View.GONE);
                mDescription.setText(getString(R.string.rate_dialog_feedback_sent));

                mFeedbackLayout.setVisibility(View.GONE);
                mFeedbackEditText.setVisibility(View.GONE);

                // The no-argument Handler binds to the calling thread's Looper, which is the UI
                // thread inside a click handler. The 1000 ms delay keeps the confirmation text
                // visible for one second before the dialog closes, if it is still shown by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been removed during the delay, and isAdded skips
                        // the dismiss then. dismissAllowingStateLoss avoids an exception if the
                        // activity has already saved its state.
                        if (isAdded()) {
                            dismissAllowingStateLoss();
                        }
                    }
                }, 1000);
            }
        });




        // if user chose to use dark mode
        if (DataHandler.IS_DARK_MODE) {
            // A DARK_MODE_VARIANT other than the three checked below keeps the layout's own card
            // color; only the text colors change then.
            CardView cardView = (CardView) rootView.findViewById(R.id.card_view);

            mTitle.setTextColor(Color.parseColor("#ffffff"));
            mDescription.setTextColor(Color.parseColor("#7f838b"));

            // dark mode variants
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray"))
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
            else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo"))
                cardView.setBackgroundColor(Color.parseColor("#1e162d"));
            else if (DataHandler.DARK_MODE_VARIANT.equals("black"))
                cardView.setBackgroundColor(Color.parseColor("#1d1f25"));
        }


        return rootView;
    }


    /**
     * Records the rating and replaces the stars with the follow-up step. Ratings 1 to 3 show the
     * feedback panel with the rating-3 texts, and 4 and 5 show the store panel with their own
     * texts. Any other value only hides the stars and stores the value.
     */
    private void sendRating(int rating) {
        mRating = rating;

        // hide rating stars
        mRatingLayout.setVisibility(View.GONE);

        // Example: tapping the second star calls sendRating(2), which takes this branch and so
        // asks for feedback rather than a store rating.
        if (rating == 1 || rating == 2 || rating == 3) { // good to send feedback
            mTitle.setText(getString(R.string.rate_dialog_rating_3_title));
            mDescription.setText(getString(R.string.rate_dialog_rating_3_description));
            mFeedbackLayout.setVisibility(View.VISIBLE);
            mFeedbackEditText.setVisibility(View.VISIBLE);
        }
        else if (rating == 4) { // good to rate
            mTitle.setText(getString(R.string.rate_dialog_rating_4_title));
            mDescription.setText(getString(R.string.rate_dialog_rating_4_description));
            mRateStoreLayout.setVisibility(View.VISIBLE);
        }
        else if (rating == 5) {
            mTitle.setText(getString(R.string.rate_dialog_rating_5_title));
            mDescription.setText(getString(R.string.rate_dialog_rating_5_description));
            mRateStoreLayout.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // super.onCreateDialog builds the Dialog before any content view is set, which is when
        // requestWindowFeature has to be called.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the card don't close the dialog, so it ends through its buttons or the
        // system back action.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }


    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is used as a plain embedded view, so the sizing is
        // skipped then.
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);

            // The 48dp margin is converted to pixels with the display density. On a 1080 px wide
            // screen at density 2.0 it is 96 px, giving a 984 px window; the height wraps the
            // content.
            int margin = (int) (48 * dm.density);
            dialog.getWindow().setLayout(dm.widthPixels - margin, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }
}
