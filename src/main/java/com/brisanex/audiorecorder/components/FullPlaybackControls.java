/*
 * Builds the full playback panel: the recording title and location with inline editing, a seekbar
 * with the current time, skip, play, add-key-moment and speed controls, and a row of key-moment
 * pins placed over the timeline. User actions go out to a FullPlaybackControlsListener, and the
 * host pushes state back through setRecordingDuration, updatePlaybackState, updatePlaybackTime and
 * the two show methods. Key moments are read from and written to the RecordingHandler singleton. A
 * pin is placed by mapping its timestamp's share of mRecordingDuration onto the display width
 * minus an inset on each side, and dragging reverses that mapping. A long press on a pin of one's
 * own recording selects it and installs a touch listener that moves the pin until release, when
 * the new timestamp is committed and the listener is removed. setRecordingDuration has to run
 * before showRecordingData or showSharedRecordingData, because pin placement divides by the
 * duration.
 */
package com.brisanex.audiorecorder.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.RecordingHandler;
import com.brisanex.audiorecorder.events.Event_TimelinePinSelectionChanged;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;

/**
 * A RelativeLayout that inflates full_playback_controls into itself. Every callback goes through
 * mListener with no null check, so setListener must be called before the user can touch any
 * control.
 */
public class FullPlaybackControls extends RelativeLayout {

    private final static String TAG = "FullPlaybackControls";

    private Context mContext;
    private FullPlaybackControlsListener mListener;

    private TextView mRecordingTitle;
    private EditText mEditRecordingTitle;
    private RelativeLayout mRecordingLocationLayout;
    private TextView mRecordingLocation;
    private ImageView mLocationIndicator;
    private EditText mEditRecordingLocation;
    private View mFader;
    private ImageView mEditLocationIndicator;
    /**
     * Length of the recording in milliseconds. It is the seekbar maximum and the divisor for every
     * pin position; the time labels divide seekbar values by 1000 before formatting them as
     * elapsed seconds.
     */
    private int mRecordingDuration;

    private TextView mPlaybackCurrentTime;
    private RelativeLayout mPlaybackSpeedLayout;
    private TextView mPlaybackSpeedText;

    private RelativeLayout mPinsLayout;
    /**
     * Pin components in the order they were added to mPinsLayout. The show methods replace the
     * list and clear the layout together, and deleteKeyMoment removes from both, so the two stay
     * in step.
     */
    private ArrayList<Component_Timeline_Pin> mTimelinePins = new ArrayList<>();
    /**
     * Bottom margin given to each pin, computed by the show methods from the measured heights of
     * the seekbar and the timeline image.
     */
    private int mTimelinePinsBottomMargin = 0;
    /**
     * Non-null from a successful long press until the drag ends with ACTION_UP or ACTION_CANCEL;
     * the show methods and deleteKeyMoment also reset it.
     */
    private Component_Timeline_Pin mSelectedTimelinePin;

    private ImageView mTimelineBg;
    private TextView mSelectedPinPosition;

    private SeekBar mPlaybackSeekbar;
    private RelativeLayout mLoadingLayout;

    private FloatingActionButton mBackwardButton, mForwardButton, mPlayButton, mAddKeyMomentButton, mPlaybackSpeedButton;

    /**
     * Horizontal inset of the timeline on each side, 16dp converted to pixels in init. Pin
     * placement and the drag mapping both assume the track spans the display width minus this
     * inset twice.
     */
    private int mComponentMargin;
    /**
     * False only after showSharedRecordingData. While false, title and location editing, adding
     * key moments and long-press dragging are all blocked.
     */
    private boolean mIsOwnRecording = true;
    /**
     * Last value passed to updatePlaybackState; the speed dialog reads it to decide whether to
     * pause and resume around a speed change.
     */
    private boolean mIsPlaying = false;

    // Drags the selected pin along the timeline and commits the new timestamp on release.
    private final class TimelinePinTouchListener implements OnTouchListener {

        /**
         * Raw screen X is used because the pin moves under the finger, so coordinates relative to
         * the view would shift as its margin changes. Every event is consumed, and with no
         * selected pin nothing else happens.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (mSelectedTimelinePin == null) return true;
            int mX = (int) event.getRawX();
            int mWidth = mSelectedTimelinePin.getWidth();

            switch (event.getAction() & MotionEvent.ACTION_MASK ) {
                case MotionEvent.ACTION_MOVE:
                    // Worked example with display width 1080, inset 48 and pin width 40: a finger
                    // at 560 gives xPos 540, clamped to 28..1012 so the pin's centre stays between
                    // the insets; the ratio is (540+20-48)/(1080-96) = 512/984, about 0.52, so a
                    // 60000 ms recording gives 31219 ms.
                    int xPos = (mX - mWidth / 2);
                    if (xPos < mComponentMargin - mWidth / 2) {
                        xPos = mComponentMargin - mWidth / 2;
                    } else if (xPos > DataHandler.getDisplayWidth() - mWidth / 2 - mComponentMargin) {
                        xPos = DataHandler.getDisplayWidth() - mWidth / 2 - mComponentMargin;
                    }
                    double percentOfScreen = ((xPos + mWidth / 2) - mComponentMargin) / (double) (DataHandler.getDisplayWidth() - mComponentMargin * 2);
                    // During a move only the in-memory key moment and its place in the list
                    // change; the listener learns the final timestamp on release.
                    updateKeyMoment((int) (mRecordingDuration * percentOfScreen));

                    RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) mSelectedTimelinePin.getLayoutParams();
                    mParams.setMarginStart(xPos);
                    mParams.setMarginEnd(-250);
                    mSelectedTimelinePin.setLayoutParams(mParams);

                    Log.d("DRAG", "------ " + mSelectedPinPosition.getX() + "   " + mSelectedPinPosition.getWidth() / 2 + "    " + DataHandler.getDisplayWidth());

                    // Keep the time bubble above the pins and inside the screen
                    xPos = mX - mSelectedPinPosition.getWidth() / 2;
                    int screenWidth = DataHandler.getDisplayWidth();
                    int bubbleWidth = mSelectedPinPosition.getWidth();
                    RelativeLayout.LayoutParams mParamsBubble = (RelativeLayout.LayoutParams) mSelectedPinPosition.getLayoutParams();
                    mParamsBubble.addRule(RelativeLayout.ABOVE, mPinsLayout.getId());
                    // The bubble follows the raw finger position rather than the clamped pin, then
                    // is pulled back inside the screen. Past the right edge it sits a quarter
                    // inset from that edge, and a negative start becomes a quarter inset from the
                    // left.
                    if (xPos + bubbleWidth > screenWidth) {
                        xPos = screenWidth - bubbleWidth - mComponentMargin / 4;
                    } else if (xPos < 0) {
                        xPos = mComponentMargin / 4;
                    }
                    mParamsBubble.setMarginStart(xPos);
                    mParamsBubble.setMarginEnd(-250);
                    mSelectedPinPosition.setLayoutParams(mParamsBubble);

                    // The label uses the same ratio times the duration, converted to whole
                    // seconds, so 31219 ms shows as 00:31.
                    mSelectedPinPosition.setText(DateUtils.formatElapsedTime((int) ((percentOfScreen * mRecordingDuration) / 1000)));
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // ACTION_UP carries its own coordinates, so the same clamp and ratio are
                    // recomputed here. The timestamp is only handed to the listener on release or
                    // cancel.
                    EventBus.getDefault().post(new Event_TimelinePinSelectionChanged(false));
                    xPos = mX - mWidth / 2;
                    if (xPos < mComponentMargin - mWidth / 2) {
                        xPos = mComponentMargin - mWidth / 2;
                    } else if (xPos > DataHandler.getDisplayWidth() - mWidth / 2 - mComponentMargin) {
                        xPos = DataHandler.getDisplayWidth() - mWidth / 2 - mComponentMargin;
                    }
                    percentOfScreen = ((xPos + mWidth / 2) - mComponentMargin) / (double) (DataHandler.getDisplayWidth() - mComponentMargin * 2);
                    mListener.updateKeyMomentTimestamp(mSelectedTimelinePin.getKeyMomentModel().uuid, (int) (mRecordingDuration * percentOfScreen));

                    // Reverses the long-press animations: the time bubble fades out and is set
                    // invisible when done, while the title, location and current time fade back in
                    // and become visible.
                    AlphaAnimation animation1 = new AlphaAnimation(1, 0);
                    animation1.setDuration(100);
                    animation1.setInterpolator(new LinearInterpolator());
                    mSelectedPinPosition.startAnimation(animation1);
                    animation1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mSelectedPinPosition.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    AlphaAnimation animation2 = new AlphaAnimation(0, 1);
                    animation2.setDuration(100);
                    animation2.setInterpolator(new LinearInterpolator());
                    mRecordingTitle.startAnimation(animation2);
                    mRecordingLocationLayout.startAnimation(animation2);
                    mPlaybackCurrentTime.startAnimation(animation2);
                    animation2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRecordingTitle.setVisibility(VISIBLE);
                            mRecordingLocationLayout.setVisibility(VISIBLE);
                            mPlaybackCurrentTime.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    // Removing the touch listener returns the pin to plain click and long-click
                    // handling. Clearing the selection and sending null to the listener ends the
                    // drag, so a stray later event stops at the null check at the top.
                    mSelectedTimelinePin.deselectPin();
                    view.setOnTouchListener(null);
                    mSelectedTimelinePin = null;
                    mListener.updateSelectedKeyMoment(null);
                    break;
            }

            invalidate();
            return true;
        }
    }

    // Selects the long-pressed pin and starts dragging it.
    private final class TimelinePinOnLongClickListener implements OnLongClickListener {

        /**
         * The view is the pin's inner view, whose tag addTimelinePin set to the key moment uuid.
         * The matching pin becomes the selection, and every pin is restored to full opacity,
         * undoing any dimming from updateSelectedKeyMoment.
         */
        @Override
        public boolean onLongClick(View view) {
            if (!mIsOwnRecording) return true;

            Log.d("DRAG", "ON LONG CLICK!!!!");
            EventBus.getDefault().post(new Event_TimelinePinSelectionChanged(true));
            String uuid = (String) view.getTag();
            for (Component_Timeline_Pin pin : mTimelinePins) {
                if (pin.getKeyMomentModel().uuid.equals(uuid)) mSelectedTimelinePin = pin;
                pin.setAlpha(1.0f);
            }

            // If mSelectedTimelinePin is still null here, no pin carried the tag and no drag
            // starts.
            if (mSelectedTimelinePin == null) return true;

            mSelectedTimelinePin.selectPin();
            mListener.updateSelectedKeyMoment(mSelectedTimelinePin.getKeyMomentModel().uuid);
            // The drag listener goes on the same view that was long-pressed, so the rest of this
            // gesture's move and up events reach it; it removes itself on release.
            view.setOnTouchListener(new TimelinePinTouchListener());

            // The bubble becomes visible at once but fades in only after a 200 ms offset.
            // Meanwhile the title, location and current time fade out over 100 ms and are set
            // invisible when that ends, so the bubble takes their place.
            mSelectedPinPosition.setVisibility(VISIBLE);
            AlphaAnimation animation1 = new AlphaAnimation(0, 1);
            animation1.setDuration(100);
            animation1.setStartOffset(200);
            animation1.setInterpolator(new LinearInterpolator());
            mSelectedPinPosition.startAnimation(animation1);

            AlphaAnimation animation2 = new AlphaAnimation(1, 0);
            animation2.setDuration(100);
            animation2.setInterpolator(new LinearInterpolator());
            mRecordingTitle.startAnimation(animation2);
            mRecordingLocationLayout.startAnimation(animation2);
            mPlaybackCurrentTime.startAnimation(animation2);
            animation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    mRecordingTitle.setVisibility(INVISIBLE);
                    mRecordingLocationLayout.setVisibility(INVISIBLE);
                    mPlaybackCurrentTime.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            return true;
        }
    }

    /**
     * Each of the three constructors stores the context for later resource, system-service and
     * dialog use and then calls init; init receives attrs but does not read it.
     */
    public FullPlaybackControls(Context context) {
        super(context);

        mContext = context;
        init(null);
    }

    public FullPlaybackControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init(attrs);
    }

    public FullPlaybackControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        init(attrs);
    }

    public void setListener(FullPlaybackControlsListener listener) {
        mListener = listener;
    }

    /**
     * Also resets the seekbar to 0 under the new maximum. Pins already placed are not moved, so
     * this call comes before the show methods that build them.
     */
    public void setRecordingDuration(int duration) {
        mRecordingDuration = duration;

        mPlaybackSeekbar.setMax(duration);
        mPlaybackSeekbar.setProgress(0);
    }

    private void init(AttributeSet attrs) {
        // The layout is inflated into this view first, so every findViewById below resolves
        // against it.
        inflate(getContext(), R.layout.full_playback_controls, this);

        // Shared by both edit fields: Done asks the listener to finish the edit, and returning
        // false leaves the default IME action handling in place.
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mListener.finishMetadataEdit();
                }
                return false;
            }
        };

        mFader = findViewById(R.id.fader);
        mEditLocationIndicator = findViewById(R.id.edit_location_indicator);
        mRecordingTitle = findViewById(R.id.recording_title);
        mRecordingTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsOwnRecording) return;

                // The listener gets 0 for the title and 1 for the location, matching
                // startEditMetadata, which focuses the title on 0 and the location otherwise.
                mListener.startMetadataEdit(0);
            }
        });
        mEditRecordingTitle = findViewById(R.id.edit_recording_title);
        // Adding the two InputType constants equals OR-ing them, because they use separate bits:
        // plain text with sentence capitalisation.
        mEditRecordingTitle.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditRecordingTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditRecordingTitle.setOnEditorActionListener(onEditorActionListener);
        mRecordingLocationLayout = findViewById(R.id.location_layout);
        mRecordingLocation = findViewById(R.id.location);
        mRecordingLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsOwnRecording) return;

                mListener.startMetadataEdit(1);
            }
        });
        mLocationIndicator = findViewById(R.id.location_indicator);
        mEditRecordingLocation = findViewById(R.id.edit_location);
        mEditRecordingLocation.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditRecordingLocation.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditRecordingLocation.setOnEditorActionListener(onEditorActionListener);

        mPlaybackCurrentTime = findViewById(R.id.current_time);

        mPinsLayout = findViewById(R.id.playback_pins_layout);
        mTimelineBg = findViewById(R.id.timeline);
        mPlaybackSeekbar = findViewById(R.id.playback_seekbar);
        mPlaybackSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls alike, so the label
                // tracks every change. Integer division truncates, so 61999 ms shows as 01:01.
                mPlaybackCurrentTime.setText(DateUtils.formatElapsedTime((long) (progress / 1000)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Seeking is deferred: while the thumb is dragged only the label changes and the
                // listener stops its seekbar updates. On release it seeks once to the final
                // position and schedules updates again.
                mListener.sendStopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mListener.seekTo(seekBar.getProgress());
                mListener.sendScheduleSeekbarUpdate();
            }
        });
        mBackwardButton = findViewById(R.id.playback_backward);
        mBackwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back 10000 ms, that is 10 seconds, with 0 as the floor: at 25000 it seeks
                // to 15000, at 7000 to 0, and at 0 nothing happens.
                if (mPlaybackSeekbar.getProgress() == 0) return;

                int backwardProgress = 0;
                if (mPlaybackSeekbar.getProgress() - 10000 > 0) {
                    backwardProgress = mPlaybackSeekbar.getProgress() - 10000;
                }
                mListener.seekTo(backwardProgress);
                mPlaybackSeekbar.setProgress(backwardProgress);
                mPlaybackCurrentTime.setText(DateUtils.formatElapsedTime((long) (backwardProgress / 1000)));

                Log.d(TAG, "backward " + backwardProgress);
            }
        });
        mForwardButton = findViewById(R.id.playback_forward);
        mForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps forward 10 seconds, capped at the duration: in a 60000 ms recording, 30000
                // goes to 40000 and 55000 to 60000, and at the end nothing happens.
                if (mPlaybackSeekbar.getProgress() == mRecordingDuration) return;

                int forwardProgress = mRecordingDuration;
                if (mPlaybackSeekbar.getProgress() + 10000 < mRecordingDuration) {
                    forwardProgress = mPlaybackSeekbar.getProgress() + 10000;
                }
                mListener.seekTo(forwardProgress);
                mPlaybackSeekbar.setProgress(forwardProgress);
                mPlaybackCurrentTime.setText(DateUtils.formatElapsedTime((long) (forwardProgress / 1000)));

                Log.d(TAG, "forward " + forwardProgress);
            }
        });
        mPlayButton = findViewById(R.id.playback_play);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from the listener's toggle is reported to Crashlytics instead of
                // propagating out of the click handler.
                try {
                    mListener.togglePlayPause();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        mAddKeyMomentButton = findViewById(R.id.playback_addKeyMoment);
        mAddKeyMomentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsOwnRecording) return;

                // The current seekbar position becomes the new moment's timestamp, and the string
                // names where it was added. A null model means nothing was added, so no listener
                // update or pin follows.
                KeyMoment_Model model = RecordingHandler.getInstance().addKeyMoment(mPlaybackSeekbar.getProgress(), "key_moment_button");
                if (model != null) {
                    Log.d(TAG, "Adding KeyMoment " + mPlaybackSeekbar.getProgress());
                    // The listener is told before the pin is drawn. The new pin is appended at the
                    // end of mTimelinePins whatever its timestamp; only its margin encodes its
                    // position.
                    mListener.updateKeyMoments();
                    addTimelinePin(model);
                }
            }
        });

        mPlaybackSpeedLayout = findViewById(R.id.playback_speed_layout);
        mPlaybackSpeedText = findViewById(R.id.playback_speed_text);
        mPlaybackSpeedButton = findViewById(R.id.playback_speed_button);
        mPlaybackSpeedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog and speed view are built on every tap, seeded with the current
                // global speed; the view's close callback dismisses this dialog.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mContext);
                Component_PlaybackSpeed_BottomSheetView playbackSpeedView = new Component_PlaybackSpeed_BottomSheetView(mContext, DataHandler.PLAYBACK_PARAM_SPEED);
                playbackSpeedView.setListener(new Component_PlaybackSpeed_BottomSheetView.PlaybackSpeedBottomSheetListener() {
                    @Override
                    public void playbackSpeedChanged(float playbackSpeed) {
                        try {
                            // The label shows at most two decimals and no trailing zeros: 1.5
                            // shows 1.5x, 1.0 shows 1x and 0.75 shows 0.75x.
                            NumberFormat format = new DecimalFormat("##.##");
                            mPlaybackSpeedText.setText(format.format(playbackSpeed) + "x");

                            // Pause, apply the new speed, then resume shortly after
                            final boolean wasPlaying = mIsPlaying;
                            // wasPlaying is read once, before the pause, so the resume does not
                            // depend on mIsPlaying after the toggle. The new speed is stored in
                            // the static DataHandler field between the two toggles, and the resume
                            // is posted 20 ms later through a Handler bound to this thread's
                            // looper.
                            if (wasPlaying) mListener.togglePlayPause();
                            DataHandler.PLAYBACK_PARAM_SPEED = playbackSpeed;

                            if (wasPlaying) new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.togglePlayPause();
                                }
                            }, 20);

                            // Analytics are logged only when the handler has a recording uuid.
                            if (RecordingHandler.getInstance().getRecordingUUID() != null) {
                                AnalyticsHandler.getInstance().logPlaybackSpeedChanged(RecordingHandler.getInstance().getRecordingUUID(), playbackSpeed);
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    @Override
                    public void close() {
                        bottomSheetDialog.dismiss();
                    }

                    @Override
                    public void showPremiumFeatureDialog() {
                        // The view only relays this request; the listener decides how to present
                        // the dialog.
                        mListener.showPremiumFeatureDialog();
                    }
                });
                bottomSheetDialog.setContentView(playbackSpeedView);
                bottomSheetDialog.show();
            }
        });
        // Set before any pin is placed, since addTimelinePin and the drag mapping both read it.
        mComponentMargin = DataHandler.getInstance().dpToPx(16);

        mSelectedPinPosition = findViewById(R.id.selected_pin_position);
        mLoadingLayout = findViewById(R.id.loading_layout);

    }

    /**
     * Only three DARK_MODE_VARIANT values set button background tints, and any other value leaves
     * those backgrounds as they were. The text, icon, divider, fader, loading and thumb colours
     * below are set in every case.
     */
    public void switchToDarkMode() {
        if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
            mPlayButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2c2e3a")));
            mForwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2c2e3a")));
            mBackwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2c2e3a")));
            mPlaybackSpeedButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2c2e3a")));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
            mPlayButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1f1b34")));
            mForwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1f1b34")));
            mBackwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1f1b34")));
            mPlaybackSpeedButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#1f1b34")));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
            mPlayButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2c2e3a")));
            mForwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2c2e3a")));
            mBackwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2c2e3a")));
            mPlaybackSpeedButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2c2e3a")));
        }

        mRecordingTitle.setTextColor(Color.parseColor("#ffffff"));
        mEditRecordingTitle.setTextColor(Color.parseColor("#ffffff"));
        mRecordingLocation.setTextColor(Color.parseColor("#7f838b"));
        mEditRecordingLocation.setTextColor(Color.parseColor("#7f838b"));
        mLocationIndicator.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mPlaybackCurrentTime.setTextColor(Color.parseColor("#7f838b"));
        mPlayButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mForwardButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mBackwardButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mPlaybackSpeedText.setTextColor(Color.parseColor("#ffffff"));

        findViewById(R.id.divider_2).setBackgroundColor(Color.parseColor("#1e2126"));
        mFader.setBackgroundColor(Color.parseColor("#cc000000"));
        mEditLocationIndicator.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mLoadingLayout.setBackgroundColor(Color.parseColor("#cc000000"));

        mPlaybackSeekbar.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
    }

    /**
     * Sets every colour that switchToDarkMode sets, so switching back from dark restores them all.
     */
    public void switchToLightMode() {
        mRecordingTitle.setTextColor(Color.parseColor("#090B0F"));
        mEditRecordingTitle.setTextColor(Color.parseColor("#090B0F"));
        mRecordingLocation.setTextColor(Color.parseColor("#747880"));
        mEditRecordingLocation.setTextColor(Color.parseColor("#747880"));
        mLocationIndicator.setImageTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mPlaybackCurrentTime.setTextColor(Color.parseColor("#3A4250"));
        mPlayButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mPlayButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mForwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mForwardButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mBackwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mBackwardButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mPlaybackSpeedButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mPlaybackSpeedText.setTextColor(Color.parseColor("#290873"));

        findViewById(R.id.divider_2).setBackgroundColor(Color.parseColor("#e5e5e5"));
        mFader.setBackgroundColor(Color.parseColor("#ccffffff"));
        mEditLocationIndicator.setImageTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mLoadingLayout.setBackgroundColor(Color.parseColor("#ccffffff"));

        mPlaybackSeekbar.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#2F057E")));
    }

    /**
     * GONE rather than INVISIBLE, so a hidden loading layout takes no space.
     */
    public void showLoadingLayout(boolean show) {
        if (mLoadingLayout == null) return;
        if (show) {
            mLoadingLayout.setVisibility(VISIBLE);
        } else {
            mLoadingLayout.setVisibility(GONE);
        }
    }

    /**
     * A null or empty uuid restores full opacity on every pin. Otherwise the matching pin stays
     * opaque and all others drop to half, so a uuid that matches no pin dims them all.
     */
    public void updateSelectedKeyMoment(String keyMomentModelUUID) {
        if (TextUtils.isEmpty(keyMomentModelUUID)) {
            for (Component_Timeline_Pin mTimelinePin : mTimelinePins) {
                mTimelinePin.setAlpha(1.0f);
            }
        } else {
            for (Component_Timeline_Pin mTimelinePin : mTimelinePins) {
                if (mTimelinePin.getKeyMomentModel().uuid.equals(keyMomentModelUUID)) {
                    mTimelinePin.setAlpha(1.0f);
                } else {
                    mTimelinePin.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Besides swapping the icon, this is the only place mIsPlaying is assigned, and the speed
     * dialog relies on it being current.
     */
    public void updatePlaybackState(boolean isPlaying) {
        mIsPlaying = isPlaying;
        if (isPlaying) {
            mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_pause_white_24dp));
        } else {
            mPlayButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
        }
    }

    /**
     * setProgress fires onProgressChanged, which already formats the label; setting the text here
     * gives the same result.
     */
    public void updatePlaybackTime(int time) {
        mPlaybackSeekbar.setProgress(time);
        mPlaybackCurrentTime.setText(DateUtils.formatElapsedTime((long) (time / 1000)));
    }

    public void showSharedRecordingData(String title, String place, String photo, ArrayList<KeyMoment_Model> keyMoments) {
        // Set before any pin is built, so addTimelinePin attaches no long-press drag listener to
        // the shared recording's pins.
        mIsOwnRecording = false;

        mRecordingTitle.setText(title);
        // The place is formatted into the generic_from string resource, while showRecordingData
        // shows the place unchanged.
        mRecordingLocation.setText(mContext.getString(R.string.generic_from, place));

        // measure(0, 0) passes unspecified specs, giving natural heights before layout. A 96px
        // seekbar over a 16px timeline, for example, yields a 40px bottom margin for each pin.
        mTimelineBg.measure(0, 0);
        mPlaybackSeekbar.measure(0, 0);
        mTimelinePinsBottomMargin = (mPlaybackSeekbar.getMeasuredHeight() - mTimelineBg.getMeasuredHeight()) / 2;

        // Old pins are dropped from both the list and the layout before the new ones are added in
        // the given order.
        mSelectedTimelinePin = null;
        mTimelinePins = new ArrayList<>();
        mPinsLayout.removeAllViews();

        for (KeyMoment_Model mKeyMoment : keyMoments) {
            addTimelinePin(mKeyMoment);
        }

        // The tint is cleared so the photo or fallback icon shows in its own colours. Picasso
        // crops the photo to a circle and uses the account icon on a load error, and the same icon
        // appears when no photo URL is given.
        mLocationIndicator.setImageTintList(null);
        if (!TextUtils.isEmpty(photo)) {
            Picasso.with(mContext)
                    .load(photo)
                    .transform(new CropCircleTransformation())
                    .error(R.drawable.ic_account_circle_purple_24dp)
                    .into(mLocationIndicator);
        } else {
            mLocationIndicator.setImageResource(R.drawable.ic_account_circle_purple_24dp);
        }
        mAddKeyMomentButton.hide();
    }

    /**
     * Reads the title, place and key moments from the RecordingHandler singleton. mIsOwnRecording
     * is set first so the rebuilt pins get long-press listeners and the add button is shown again.
     */
    public void showRecordingData() {
        mIsOwnRecording = true;

        mRecordingTitle.setText(RecordingHandler.getInstance().getRecordingModel().title);
        mRecordingLocation.setText(RecordingHandler.getInstance().getRecordingModel().place);

        mTimelineBg.measure(0, 0);
        mPlaybackSeekbar.measure(0, 0);
        mTimelinePinsBottomMargin = (mPlaybackSeekbar.getMeasuredHeight() - mTimelineBg.getMeasuredHeight()) / 2;

        // The location icon replaces any photo a shared recording left behind, and its tint is
        // restored to match DataHandler.IS_DARK_MODE, since showSharedRecordingData cleared it.
        mLocationIndicator.setImageResource(R.drawable.ic_my_location_black_24dp);
        if (DataHandler.IS_DARK_MODE) {
            mLocationIndicator.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        } else {
            mLocationIndicator.setImageTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        }

        mSelectedTimelinePin = null;
        mTimelinePins = new ArrayList<>();
        mPinsLayout.removeAllViews();

        for (KeyMoment_Model mKeyMoment : RecordingHandler.getInstance().getKeyMoments()) {
            addTimelinePin(mKeyMoment);
        }
        mAddKeyMomentButton.show();
    }

    public void hidePlaybackSpeed() {
        mPlaybackSpeedLayout.setVisibility(GONE);
    }

    /**
     * Clears all dimming and any selection, then removes only the first pin whose uuid matches,
     * from both the layout and the list. The iterator's remove avoids a
     * ConcurrentModificationException, and an unknown uuid changes nothing else.
     */
    public void deleteKeyMoment(String keyMomentUUID) {
        updateSelectedKeyMoment(null);
        mSelectedTimelinePin = null;
        Iterator i = mTimelinePins.iterator();
        while (i.hasNext()) {
            Component_Timeline_Pin pin = (Component_Timeline_Pin) i.next();
            if (pin.getKeyMomentModel().uuid.equals(keyMomentUUID)) {
                mPinsLayout.removeView(pin);
                i.remove();
                break;
            }
        }
    }

    /**
     * Swaps the title and location labels for edit fields filled with their current text, shows
     * the fader and edit indicator, focuses the field picked by field (0 for the title, anything
     * else for the location) and forces the soft keyboard open.
     */
    public void startEditMetadata(int field) {
        mFader.setVisibility(VISIBLE);
        mEditLocationIndicator.setVisibility(VISIBLE);

        mRecordingTitle.setVisibility(INVISIBLE);
        mEditRecordingTitle.setVisibility(VISIBLE);
        mEditRecordingTitle.setText(mRecordingTitle.getText());

        mLocationIndicator.setVisibility(INVISIBLE);
        mRecordingLocation.setVisibility(INVISIBLE);
        mEditRecordingLocation.setVisibility(VISIBLE);
        mEditRecordingLocation.setText(mRecordingLocation.getText());

        if (field == 0) {
            mEditRecordingTitle.requestFocus();
        } else {
            mEditRecordingLocation.requestFocus();
        }

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void finishEditMetadata() {
        Log.d(TAG, "Finish Edit Metadata");
        mFader.setVisibility(GONE);
        mEditLocationIndicator.setVisibility(GONE);

        // An empty title becomes "Untitled recording", while the location is kept even when empty.
        // Both values go back to the labels and are then persisted through
        // RecordingHandler.updateRecordingMetadata.
        String title = (TextUtils.isEmpty(mEditRecordingTitle.getText().toString())) ? "Untitled recording" : mEditRecordingTitle.getText().toString();
        mRecordingTitle.setVisibility(VISIBLE);
        mRecordingTitle.setText(title);
        mEditRecordingTitle.setVisibility(INVISIBLE);

        mLocationIndicator.setVisibility(VISIBLE);
        mRecordingLocation.setVisibility(VISIBLE);
        mRecordingLocation.setText(mEditRecordingLocation.getText().toString());
        mEditRecordingLocation.setVisibility(INVISIBLE);

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The title field's window token closes the keyboard for both fields, since they share one
        // window.
        imm.hideSoftInputFromWindow(mEditRecordingTitle.getWindowToken(), 0);

        RecordingHandler.getInstance().updateRecordingMetadata(title, mEditRecordingLocation.getText().toString());
    }

    /**
     * Builds a pin for one key moment and wires a tap to select it, both through the listener and
     * through local dimming. The pin must be added to mPinsLayout and measured before its width is
     * known for centring.
     */
    private void addTimelinePin(KeyMoment_Model keyMoment) {
        Component_Timeline_Pin pin = new Component_Timeline_Pin(mContext, keyMoment);
        pin.getPin().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.selectKeyMoment(pin.getKeyMomentModel().uuid);
                updateSelectedKeyMoment(pin.getKeyMomentModel().uuid);
            }
        });
        if (mIsOwnRecording) {
            pin.getPin().setOnLongClickListener(new TimelinePinOnLongClickListener());
        }
        // A generated id, plus a tag holding the uuid; the long-press listener finds the pin by
        // this tag.
        pin.setId(generateViewId());
        pin.getPin().setTag(keyMoment.uuid);

        mTimelinePins.add(pin);

        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(0, 0, 0, mTimelinePinsBottomMargin);
        // Double division keeps the fraction. If mRecordingDuration is still 0, the result is
        // Infinity or NaN, so the duration has to be set first.
        double percentOfRecording = (keyMoment.timestamp / (double) mRecordingDuration);

        pin.setLayoutParams(mParams);
        mPinsLayout.addView(pin);
        pin.measure(0, 0);

        // Center the pin over its position on the timeline
        int margin = (int) (((DataHandler.getDisplayWidth() - mComponentMargin * 2) * percentOfRecording) + mComponentMargin - pin.getMeasuredWidth() / 2);
        mParams.setMarginStart(margin);
        mParams.setMarginEnd(-250);
        pin.setLayoutParams(mParams);
    }

    // Moves the selected key moment to the new timestamp and keeps the list sorted by time.
    private void updateKeyMoment(int newTimestamp) {
        // Called on every move event: the pin's displayed time and the shared model timestamp
        // change at once, and the order is then checked against a sorted copy of all timestamps.
        if (mSelectedTimelinePin == null) return;
        mSelectedTimelinePin.updateTime(newTimestamp);
        KeyMoment_Model m = mSelectedTimelinePin.getKeyMomentModel();
        ArrayList<Integer> keyMomentsArray = new ArrayList<>();
        int i = 0, oldIndex = -1, newIndex = -1;
        // oldIndex is the dragged moment's place in getKeyMoments(), and newIndex its place among
        // the sorted timestamps. For [1000, 5000, 9000] with the first moved to 6000, the sorted
        // list is [5000, 6000, 9000], giving 0 to 1.
        for (KeyMoment_Model keyMoment : RecordingHandler.getInstance().getKeyMoments()) {
            if (keyMoment.uuid.equals(m.uuid)) {
                keyMoment.timestamp = newTimestamp;
                oldIndex = i;
            }
            i++;
            keyMomentsArray.add(keyMoment.timestamp);
        }
        Collections.sort(keyMomentsArray);
        newIndex = keyMomentsArray.indexOf(newTimestamp);
        if (oldIndex != newIndex) {
            // The dragged moment is moved to its new position, however many neighbours it crossed
            // since the previous move event. With equal timestamps, indexOf picks the first match,
            // which may be a different moment.
            RecordingHandler.getInstance().getRecordingModel().keyMoments.add(newIndex, RecordingHandler.getInstance().getRecordingModel().keyMoments.remove(oldIndex));
            // The move above is applied to the recording model's keyMoments list, while both
            // indexes were counted over getKeyMoments(), so they agree only while both follow the
            // same order. The listener receives the same pair.
            mListener.updateKeyMomentPosition(oldIndex, newIndex);
        }
    }

    /**
     * Callbacks to the host; each is invoked directly on mListener.
     */
    public interface FullPlaybackControlsListener {

        void togglePlayPause();

        /**
         * Receives a position in milliseconds, the same unit as the seekbar progress.
         */
        void seekTo(int which);

        void sendStopSeekbarUpdate();

        void sendScheduleSeekbarUpdate();

        void updateKeyMoments();

        /**
         * field is 0 for the title and 1 for the location.
         */
        void startMetadataEdit(int field);

        void finishMetadataEdit();

        void selectKeyMoment(String keyMomentUuid);

        /**
         * Called with a uuid when a drag starts and with null when it ends.
         */
        void updateSelectedKeyMoment(String keyMomentUuid);

        /**
         * Called once per drag, on release or cancel, with the final timestamp in milliseconds.
         */
        void updateKeyMomentTimestamp(String keyMomentUuid, int timestamp);

        /**
         * These are indexes in the key moment list before and after the move.
         */
        void updateKeyMomentPosition(int fromPosition, int toPosition);

        void showPremiumFeatureDialog();
    }
}
