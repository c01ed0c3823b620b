/*
 * Shows a sheet of seven playback speed choices, colors them by subscription state, and reports
 * the chosen speed through a listener. Three lists share one index: option_1 to option_7 are added
 * to mOptions in that order, so the index a click passes selects both the TextView and the speed
 * in mPlaybackSpeeds, and is checked against mPremiumOptionIndexes. The constructor runs init,
 * which preselects the speed it was given by looking up that speed's index.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Component_PlaybackSpeed_BottomSheetView extends RelativeLayout {

    /**
     * Callbacks to the host: close when Save is tapped, playbackSpeedChanged with the speed for an
     * allowed choice, and showPremiumFeatureDialog when an unsubscribed user taps a premium
     * choice.
     */
    public interface PlaybackSpeedBottomSheetListener {
        void close();
        void playbackSpeedChanged(float playbackSpeed);
        void showPremiumFeatureDialog();
    }
    private PlaybackSpeedBottomSheetListener mListener;
    private TextView mOption1;
    private TextView mOption2;
    private TextView mOption3;
    private TextView mOption4;
    private TextView mOption5;
    private TextView mOption6;
    private TextView mOption7;
    /**
     * Filled by init in option_1 to option_7 order, so position i here matches position i in
     * mPlaybackSpeeds.
     */
    private ArrayList<TextView> mOptions = new ArrayList<>();
    /**
     * Index-to-speed table; index 2 is normal speed (1x).
     */
    private List<Float> mPlaybackSpeeds =  Arrays.asList(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f);
    /**
     * Indexes locked without a subscription: 0.75x, 1.25x, 1.5x and 3x, which leaves 0.5x, 1x and
     * 2x free.
     */
    private List<Integer> mPremiumOptionIndexes =  Arrays.asList(1, 3, 4, 6);
    /**
     * Set only in the constructor and used only for the initial selection; later taps do not
     * update it.
     */
    private float mSelectedSpeed;

    public Component_PlaybackSpeed_BottomSheetView(Context context, float selectedSpeed) {
        super(context);
        mSelectedSpeed = selectedSpeed;
        init();
    }

    public void setListener(PlaybackSpeedBottomSheetListener listener){
        mListener = listener;
    }

    private void init(){
        inflate(getContext(), R.layout.component_playback_speed_bottom_sheet, this);

        mOption1 = findViewById(R.id.option_1);
        mOptions.add(mOption1);
        mOption1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelectedSpeed(0);
            }
        });

        mOption2 = findViewById(R.id.option_2);
        mOptions.add(mOption2);
        mOption2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelectedSpeed(1);
            }
        });

        mOption3 = findViewById(R.id.option_3);
        mOptions.add(mOption3);
        mOption3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelectedSpeed(2);
            }
        });

        mOption4 = findViewById(R.id.option_4);
        mOptions.add(mOption4);
        mOption4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelectedSpeed(3);
            }
        });

        mOption5 = findViewById(R.id.option_5);
        mOptions.add(mOption5);
        mOption5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelectedSpeed(4);
            }
        });

        mOption6 = findViewById(R.id.option_6);
        mOptions.add(mOption6);
        mOption6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelectedSpeed(5);
            }
        });

        mOption7 = findViewById(R.id.option_7);
        mOptions.add(mOption7);
        mOption7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelectedSpeed(6);
            }
        });

        // indexOf compares Float values, so the given speed must equal a table entry exactly. Any
        // other value gives -1: the options are still repainted, then mOptions.get(-1) throws, the
        // exception is recorded, and no option is highlighted.
        updateSelectedSpeed(mPlaybackSpeeds.indexOf(mSelectedSpeed));

        Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.close();
            }
        });

        // Only the title text and the root background are restyled here; a variant other than the
        // three named keeps the layout's own background.
        if (DataHandler.IS_DARK_MODE){
            RelativeLayout layout = findViewById(R.id.layout);
            TextView title = findViewById(R.id.playback_speed_title);

            title.setTextColor(Color.parseColor("#ffffff"));
            if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
                layout.setBackgroundColor(Color.parseColor("#16191e"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
                layout.setBackgroundColor(Color.parseColor("#0a0018"));
            } else if (DataHandler.DARK_MODE_VARIANT.equals("black")){
                layout.setBackgroundColor(Color.parseColor("#16191e"));
            }
        }
    }

    /**
     * Example: an unsubscribed user taps option_4 (index 3). Index 3 is premium, so the limit hit
     * is logged with the current tier id, the dialog is requested, and nothing is repainted or
     * reported. A subscribed user tapping the same option gets all seven options reset to
     * unselected, option_4 highlighted, and playbackSpeedChanged(1.25f).
     */
    private void updateSelectedSpeed(int index){
        try {
            if (!UserInfoHandler.getInstance().isUserSubscribed() && mPremiumOptionIndexes.contains(index)){
                AnalyticsHandler.getInstance().logFeatureLimitHit(UserInfoHandler.getInstance().activeSubscriptionTierId, "playbackSpeed");
                mListener.showPremiumFeatureDialog();
                return;
            }

            if (UserInfoHandler.getInstance().isUserSubscribed()){
                for (TextView textView : mOptions){
                    setUnselectedColor(textView);
                }
            } else {
                // tempIndex follows the loop position, so every locked option is greyed even when
                // it was not tapped.
                int tempIndex = 0;
                for (TextView textView : mOptions){
                    if (mPremiumOptionIndexes.contains(tempIndex)){
                        setDisabledColor(textView);
                    } else {
                        setUnselectedColor(textView);
                    }
                    tempIndex++;
                }
            }
            // Highlighting runs after the reset loop, so only the chosen option ends up in the
            // selected color.
            setSelectedColor(mOptions.get(index));
            mListener.playbackSpeedChanged(mPlaybackSpeeds.get(index));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void setSelectedColor(TextView textView){
        if (DataHandler.IS_DARK_MODE){
            textView.setTextColor(Color.parseColor("#497aff"));
        } else {
            textView.setTextColor(Color.parseColor("#497aff"));
        }
    }
    private void setUnselectedColor(TextView textView){
        if (DataHandler.IS_DARK_MODE){
            textView.setTextColor(Color.parseColor("#ffffff"));
        } else {
            textView.setTextColor(Color.parseColor("#595960"));
        }
    }

    /**
     * These are eight-digit #AARRGGBB strings, which Color.parseColor reads with an alpha channel,
     * so disabled text is drawn partly transparent.
     */
    private void setDisabledColor(TextView textView){
        if (DataHandler.IS_DARK_MODE){
            textView.setTextColor(Color.parseColor("#88757575"));
        } else {
            textView.setTextColor(Color.parseColor("#44595960"));
        }
    }

}
