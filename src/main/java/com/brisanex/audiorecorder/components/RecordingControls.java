/*
 * Shows the live recording screen's timer, length-limit note, location lines and control buttons
 * as a compound view inflated from its own layout. Taps on the add-key-moment, stop and pause
 * buttons go to a single RecordingControlsListener, which must be set with setListener before any
 * button is tapped. The owner pushes state in through updateTime, updateState, updateLocation and
 * switchToDarkMode. Apart from that, the view keeps no recording state of its own; the pause
 * button reads RecordingHandler when tapped.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.RecordingHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class RecordingControls extends RelativeLayout {
    private Context mContext;

    private RecordingControlsListener mListener;

    private RelativeLayout mInfoLayout;

    private TextView mRecordingTimer;
    private TextView mRecordingLimit;
    private TextView mRecordingLocationPlace;
    private TextView mRecordingLocationCity;
    private RelativeLayout mControlButtonsLayout;
    private FloatingActionButton mAddKeyMomentButton;
    private FloatingActionButton mStopRecordingButton;
    private FloatingActionButton mPauseRecordingButton;


    public void setListener(RecordingControlsListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks for the button row. updateRecording receives one of the plain strings "stop",
     * "pause" or "resume".
     */
    public interface RecordingControlsListener {
        void addKeyMoment();
        void updateRecording(String recordingType);
    }

    public RecordingControls(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public RecordingControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public RecordingControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(attrs);
    }

    /**
     * Every constructor calls this. It inflates the layout into this view and binds the children,
     * so the fields are set before any public update method runs. attrs is accepted but not read.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.recording_controls, this);

        mInfoLayout = findViewById(R.id.info_layout);
        mRecordingTimer = findViewById(R.id.recording_timer);
        mRecordingLimit = findViewById(R.id.limit);
        mRecordingLocationPlace = findViewById(R.id.location_place);
        mRecordingLocationCity = findViewById(R.id.location_city);
        mControlButtonsLayout = findViewById(R.id.control_buttons_layout);
        mAddKeyMomentButton = (FloatingActionButton) findViewById(R.id.addKeyMoment);
        mAddKeyMomentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.addKeyMoment();
            }
        });
        mStopRecordingButton = (FloatingActionButton) findViewById(R.id.stopRecord);
        mStopRecordingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.updateRecording("stop");
            }
        });
        mPauseRecordingButton = (FloatingActionButton) findViewById(R.id.pauseRecord);
        // Before Android 7.0 (API 24) the pause button is hidden and never gets a click listener,
        // so only stop and key moments are offered there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mPauseRecordingButton.hide();
        } else {
            mPauseRecordingButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button toggles. It asks to pause only while RecordingHandler reports
                    // state 0, and asks to resume for any other state.
                    if (RecordingHandler.getInstance().getRecordingState() == 0 /*RECORDING*/) {
                        mListener.updateRecording("pause");
                    } else {
                        mListener.updateRecording("resume");
                    }
                }
            });
        }



        // The limit label is shown only for an unsubscribed user whose tier id contains the
        // strict-length free marker; otherwise it keeps the visibility set in the layout. Any
        // exception during the check is sent to Crashlytics, so building the view still completes.
        try {
            if (!UserInfoHandler.getInstance().isUserSubscribed() &&
                    UserInfoHandler.getInstance().activeSubscriptionTierId.contains("strict-recording-length-free")) {
                mRecordingLimit.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }

    /**
     * Recolors the text and the divider for a dark background. It only sets colors, and nothing
     * here switches them back.
     */
    public void switchToDarkMode() {
        mRecordingTimer.setTextColor(Color.parseColor("#ffffff"));
        mRecordingLimit.setTextColor(Color.parseColor("#7f838b"));
        mRecordingLocationCity.setTextColor(Color.parseColor("#7f838b"));
        mRecordingLocationPlace.setTextColor(Color.parseColor("#7f838b"));
        findViewById(R.id.divider).setBackgroundColor(Color.parseColor("#1e2126"));
    }

    /**
     * Only "paused" and "recording" are handled; any other string leaves the buttons unchanged.
     * While paused, the pause button shows the record icon and key moments cannot be added.
     */
    public void updateState(String state) {
        if (state.equals("paused")) {
            mPauseRecordingButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_fiber_manual_record_white_24dp));
            mAddKeyMomentButton.setVisibility(View.GONE);
        } else if (state.equals("recording")) {
            mPauseRecordingButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_pause_white_24dp));
            mAddKeyMomentButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On error only the city line changes, to the not-found string in red, and the place line
     * keeps its previous text. Otherwise both lines take the given strings.
     */
    public void updateLocation(String locationCity, String locationPlace, boolean showError) {
        if (showError) {
            mRecordingLocationCity.setText(R.string.generic_location_not_found);
            mRecordingLocationCity.setTextColor(Color.parseColor("#d2000d"));
        } else {
            mRecordingLocationCity.setText(locationCity);
            mRecordingLocationPlace.setText(locationPlace);
        }
    }

    public void updateTime(int timeMilliSeconds) {
        // Integer division drops the sub-second part before formatting. For example, 125400 ms
        // becomes 125 s and shows as 02:05; an hour field is added once the time passes 59:59.
        mRecordingTimer.setText(DateUtils.formatElapsedTime(timeMilliSeconds / 1000));
    }
}
