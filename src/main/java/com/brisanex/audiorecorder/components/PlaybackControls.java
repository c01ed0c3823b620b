/*
 * Implements the app's audio player as one custom RelativeLayout holding a compact mini-player
 * bar, a fullscreen player with editable recording details, key-moment pins, a slide-up activity
 * feed and an action bar. All playback goes through the host activity's MediaControllerCompat, so
 * setActivity and setIsOwnRecording must be called before onConnected or any button tap.
 * onConnected pulls the current metadata and state once and registers mCallback, which keeps both
 * layouts in sync from then on. Seekbar movement is driven by a single-thread scheduler that posts
 * to a main-thread Handler. The handler extrapolates position from the last PlaybackStateCompat,
 * while edits and key moments are written back through DataHandler.updateRecording and logged via
 * AnalyticsHandler.
 */
package com.brisanex.audiorecorder.components;

import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.EditRecordingActivity;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.datalayer.SharedRecordingHandler;
import com.brisanex.audiorecorder.fragments.dialogs.DeleteRecordingDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.PremiumFeatureDialogFragment;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.receivers.ShareBroadcastReceiver;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Implements KeyMomentListener so that every pin this view creates reports its taps and long
 * presses back here, where they are fanned out across all pins.
 */
public class PlaybackControls extends RelativeLayout implements Component_KeyMoment.KeyMomentListener {

    /**
     * Key passed to MaterialShowcaseView.singleUse, so the pin tutorial in fullScreenExpanded is
     * shown only once for this id.
     */
    private static final String SHOWCASE_ID = "showcaseId";

    public static final int EDIT_TEXT_1 = 0;
    private static final int EDIT_TEXT_2 = 1;
    private static final int EDIT_TEXT_4 = 3;

    /**
     * Both the first delay and the repeat period are 50 ms, so the seekbars are redrawn about
     * twenty times a second while the refresh task is scheduled.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 50;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 50;

    // Handler for triggering progress animations
    private final Handler mHandler = new Handler();
    // Scheduler for handling progress animations
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    // General task to trigger progress animations
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread that owns mHandler, because scheduleSeekbarUpdate posts this task
            // to it rather than calling it from the executor thread.
            updateProgress();
        }
    };

    // Current id of playback
    private String mCurrentMediaId = "";
    // Parent activity
    private AppCompatActivity mActivity = null;
    // Layouts
    private RelativeLayout mEditLayout;
    /**
     * Holds the fullscreen pins; removeKeyMoments and deleteKeyMoment detach views from it.
     */
    private RelativeLayout mProgressbarLayout;
    /**
     * Row of fullscreen transport buttons; made visible again when the state becomes playing or
     * paused.
     */
    private LinearLayout mControllers;
    /**
     * Root of the mini player, which also hosts the compact pins above its seekbar.
     */
    private RelativeLayout mMiniPlayerLayout;
    private RelativeLayout mFullscreenLayout;
    // Title of recording / shared recording
    private TextView mTitle;
    // Place of recording / "from [username]" for shared recordings
    private TextView mDescription;
    // Button for starting / pausing playback
    private ImageButton mPlayPauseButton;
    // Button for rewinding 10sec back
    private ImageButton mRewindButton;
    // Progressbar of recording
    private SeekBar mSeekBar;
    /**
     * Fullscreen play/pause button, separate from mPlayPauseButton in the mini player;
     * updatePlaybackState swaps its icon, while onPlaybackStateChanged swaps the mini one.
     */
    private FloatingActionButton mPlayPause;
    /**
     * Spinner shown while buffering or after an error, in place of the play state.
     */
    private ProgressBar mLoading;
    private FloatingActionButton mRewButton;
    private FloatingActionButton mForwardButton;
    private SeekBar mFullscreenSeekBar;
    private RelativeLayout mPlaybackSpeedLayout;
    private FloatingActionButton mAddKeyMomentButton;
    /**
     * Track start and usable width of the fullscreen seekbar in pixels; both stay -1 until the
     * first global layout pass measures the bar, and addKeyMomentComponent reads them to place
     * pins along the track.
     */
    private int mFullScreenSeekbarStartPos = -1;
    private int mFullScreenSeekbarWidth = -1;
    private TextView mStart;
    /**
     * Holds two views per key-moment model, the compact mini-player pin followed by the fullscreen
     * pin, so lookups by uuid always match a pair.
     */
    private List<Component_KeyMoment> mKeyMoments = new ArrayList<>();
    private TextView mLine1;
    private TextView mLine2;
    private TextView mLine3;
    private TextView mLine4;
    private EditText mEditLine1;
    private EditText mEditLine2;
    private EditText mEditLine4;
    private ImageView mFinishEditButton;
    private FloatingActionButton mPlaybackSpeedButton;
    private Component_SharedRecordingActivityFeed mActivityFeed;
    private RelativeLayout mActivityFeedOverviewLayout;
    private TextView mPlaybackSpeedText;
    private ImageView mOwnerAvatar;
    private TextView mOwnerName;
    /**
     * Chooses whether metadata is resolved against the user's own recordings or against shared and
     * album recordings, and which actions are shown; it is read at every metadata change.
     */
    private boolean mIsOwnRecording;
    /**
     * Model of the own or album recording now playing; it is set to null when a shared recording
     * is resolved, and several handlers resolve it lazily from mCurrentMediaId.
     */
    private Recording_Model mRecordingModel;
    /**
     * Latest state from the controller; updateProgress uses its position and update time as the
     * base for extrapolation.
     */
    private PlaybackStateCompat mLastPlaybackState;
    /**
     * Duration in milliseconds from the metadata; it is the max of both seekbars, so seekbar
     * progress is also in milliseconds.
     */
    private int mRecordingDuration;
    /**
     * Handle of the repeating refresh task, kept so that stopSeekbarUpdate can cancel it.
     */
    private ScheduledFuture<?> mScheduleFuture;
    private BottomSheetDialog mKeyMomentBottomSheetDialog;
    private ProgressBar mShareProgressBar;
    private ImageView mShareAction;
    private ImageView mMore;
    private ImageView mCommentButton;
    private ImageButton mLikeButton;
    /**
     * Shared recording now shown; the feed, like button and notification menu all read it.
     */
    private SharedRecording_Model mSharedRecordingModel;

    //
    // Constructors
    //
    public PlaybackControls(Context context) {
        super(context);
        // All three constructors end in init, so the view tree and listeners are built the same
        // way whether the view is created in code or inflated from XML.
        init(null);
    }

    public PlaybackControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PlaybackControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void setActivity(AppCompatActivity activity) {
        // Required before anything touches the media controller, window or dialogs;
        // onMetadataChanged and onPlaybackStateChanged ignore events while it is null.
        mActivity = activity;
    }

    public void setIsOwnRecording(boolean isOwnRecording) {
        // Should be set before the next metadata arrives, because the metadata handlers branch on
        // it to pick the model source and the visible controls.
        mIsOwnRecording = isOwnRecording;
    }

    /**
     * Inflates the layout, then wires the mini player, fullscreen player, activity feed and action
     * bar in that order. The dark theme is applied last because switchToDarkMode touches views
     * found by every init step.
     */
    private void init(AttributeSet attrs) {
        // Set up the clock, progressbar and details layout
        inflate(getContext(), R.layout.playback_controls, this);
        initBottomComponentLayout();
        initFullscreenLayout();
        initActivityFeedLayout();
        initActionBar();

        // The theme is decided once from the static flag at construction; later switches must call
        // switchToDarkMode or switchToLightMode explicitly.
        if (DataHandler.IS_DARK_MODE) {
            switchToDarkMode();
        }
    }

    /**
     * Re-tints every themed view with the dark palette. It mirrors switchToLightMode entry for
     * entry, so a newly themed view needs a line in both methods.
     */
    public void switchToDarkMode() {
        findViewById(R.id.bg).setBackgroundColor(Color.parseColor("#000000"));
        ((LinearLayout) findViewById(R.id.content)).setBackgroundColor(Color.parseColor("#000000"));
        mFullscreenLayout.setBackgroundColor(Color.parseColor("#000000"));
        mTitle.setTextColor(Color.parseColor("#cccccc"));
        mDescription.setTextColor(Color.parseColor("#7f838b"));
        mPlayPauseButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
        mRewindButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
        mSeekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#4f4ebc")));
        ((RelativeLayout) findViewById(R.id.top_layout)).setBackgroundColor(Color.parseColor("#000000"));
        ((ImageView) findViewById(R.id.collapse_button)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mShareProgressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mShareAction.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mMore.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mCommentButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mLikeButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mLine1.setTextColor(Color.parseColor("#cccccc"));
        mEditLine1.setTextColor(Color.parseColor("#cccccc"));
        mLine2.setTextColor(Color.parseColor("#7f838b"));
        mEditLine2.setTextColor(Color.parseColor("#7f838b"));
        mLine4.setTextColor(Color.parseColor("#7f838b"));
        mEditLine4.setTextColor(Color.parseColor("#7f838b"));
        findViewById(R.id.divider).setBackgroundColor(Color.parseColor("#1e2126"));
        mFullscreenSeekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#505ebe")));
        mFullscreenSeekBar.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#505ebe")));
        mStart.setTextColor(Color.parseColor("#7f838b"));
        mPlayPause.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#18181a")));
        mPlayPause.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mForwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#18181a")));
        mForwardButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mRewButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#18181a")));
        mRewButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mPlaybackSpeedButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#18181a")));
        mPlaybackSpeedText.setTextColor(Color.parseColor("#ffffff"));
        mActivityFeedOverviewLayout.setBackground(getContext().getDrawable(R.drawable.bottom_navbar_bg_dark));
        ((ImageView) findViewById(R.id.comments_icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
        ((TextView) findViewById(R.id.comments_number)).setHintTextColor(Color.parseColor("#7f838b"));
        mEditLayout.setBackgroundColor(Color.parseColor("#18181a"));
    }

    /**
     * Restores the light palette for exactly the views that switchToDarkMode changes.
     */
    public void switchToLightMode() {
        findViewById(R.id.bg).setBackgroundColor(Color.parseColor("#ffffff"));
        ((LinearLayout) findViewById(R.id.content)).setBackgroundColor(Color.parseColor("#ffffff"));
        mFullscreenLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        mTitle.setTextColor(Color.parseColor("#000000"));
        mDescription.setTextColor(Color.parseColor("#747880"));
        mPlayPauseButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
        mRewindButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
        mSeekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        ((RelativeLayout) findViewById(R.id.top_layout)).setBackgroundColor(Color.parseColor("#ffffff"));
        ((ImageView) findViewById(R.id.collapse_button)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#353946")));
        mShareProgressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mShareAction.setImageTintList(ColorStateList.valueOf(Color.parseColor("#333A46")));
        mMore.setImageTintList(ColorStateList.valueOf(Color.parseColor("#333A46")));
        mCommentButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#333A46")));
        mLikeButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#333A46")));
        mLine1.setTextColor(Color.parseColor("#090B0F"));
        mEditLine1.setTextColor(Color.parseColor("#090B0F"));
        mLine2.setTextColor(Color.parseColor("#747880"));
        mEditLine2.setTextColor(Color.parseColor("#747880"));
        mLine4.setTextColor(Color.parseColor("#727272"));
        mEditLine4.setTextColor(Color.parseColor("#333A46"));
        findViewById(R.id.divider).setBackgroundColor(Color.parseColor("#ededed"));
        mFullscreenSeekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mFullscreenSeekBar.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#4654b6")));
        mStart.setTextColor(Color.parseColor("#2d2d2d"));
        mPlayPause.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mPlayPause.setImageTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mForwardButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mForwardButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mRewButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mRewButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mPlaybackSpeedButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mPlaybackSpeedText.setTextColor(Color.parseColor("#290873"));
        mActivityFeedOverviewLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        ((ImageView) findViewById(R.id.comments_icon)).setImageTintList(ColorStateList.valueOf(Color.parseColor("#747880")));
        ((TextView) findViewById(R.id.comments_number)).setHintTextColor(Color.parseColor("#686868"));
        mEditLayout.setBackgroundColor(Color.parseColor("#290873"));
    }


    /*
     * ---------------------------------------------
     * |                                           |
     * | Initialization of all three UI parts      |
     * |                                           |
     * ---------------------------------------------
     */
    private void initBottomComponentLayout(){
        // Looks up the mini-player views and attaches the seek, play/pause and rewind behaviour.
        // mStart is assigned later in initFullscreenLayout, but the listeners only read it once
        // the user interacts.
        mMiniPlayerLayout = findViewById(R.id.component_layout);
        mTitle = findViewById(R.id.title);
        mDescription = findViewById(R.id.description);
        mPlayPauseButton = findViewById(R.id.play_pause);
        mRewindButton = findViewById(R.id.rewind);
        mSeekBar = findViewById(R.id.seekBar);

        // Progress is in milliseconds, so the label divides by 1000. For example, progress 75000
        // with a 180000 ms duration shows "01:15 / 03:00" in the shared fullscreen time label.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                mStart.setText(DateUtils.formatElapsedTime(position/1000) + " / "
                        + DateUtils.formatElapsedTime(mRecordingDuration/1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing the periodic refresh during a drag keeps updateProgress from pulling the
                // thumb back to the player's position under the user's finger.
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only when the finger lifts, so dragging does not flood the
                // controller; the refresh then resumes.
                MediaControllerCompat.getMediaController(mActivity).getTransportControls()
                        .seekTo(seekBar.getProgress());
                scheduleSeekbarUpdate();
            }
        });

        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing state is treated as STATE_NONE, so the first tap before any state
                // arrives still requests play.
                PlaybackStateCompat state = MediaControllerCompat.getMediaController(mActivity)
                        .getPlaybackState();
                final int playState = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
                Log.d("DEBUG", "Playback Control pressed in state " + playState);
                // Paused, stopped or idle means play; playing, buffering or connecting means
                // pause. Any other state, such as an error, does nothing.
                if (playState == PlaybackStateCompat.STATE_PAUSED ||
                        playState == PlaybackStateCompat.STATE_STOPPED ||
                        playState == PlaybackStateCompat.STATE_NONE) {
                    playMedia();
                    scheduleSeekbarUpdate();
                } else if (playState == PlaybackStateCompat.STATE_PLAYING ||
                        playState == PlaybackStateCompat.STATE_BUFFERING ||
                        playState == PlaybackStateCompat.STATE_CONNECTING) {
                    // Stopping the refresh on pause freezes the bars at the last drawn position
                    // until the next state callback.
                    pauseMedia();
                    stopSeekbarUpdate();
                }
            }
        });

        mRewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calculate seek back position
                int seekbackPos;
                // Steps back 10 seconds, clamped at zero: progress 25000 seeks to 15000, and
                // progress 7000 seeks to 0.
                if (mSeekBar.getProgress() - 10000 > 0) {
                    seekbackPos = mSeekBar.getProgress() - 10000;
                } else {
                    seekbackPos = 0;
                }

                // Update progress bars
                MediaControllerCompat.getMediaController(mActivity)
                        .getTransportControls().seekTo(seekbackPos);
                mStart.setText(DateUtils.formatElapsedTime(seekbackPos) + " / "
                        + DateUtils.formatElapsedTime(mRecordingDuration/1000));
                // Both bars move at once, so the mini and fullscreen views agree before the
                // controller reports the new state.
                mFullscreenSeekBar.setProgress(seekbackPos);
                mSeekBar.setProgress(seekbackPos);

                // Restarts the refresh; when not playing, updateProgress simply repaints the last
                // reported position.
                scheduleSeekbarUpdate();
            }
        });
    }

    private void initFullscreenLayout(){
        // Looks up the fullscreen views and wires metadata editing, transport buttons, playback
        // speed, the seekbar and the add-pin button. The seekbar's layout listener must run before
        // pins can be positioned correctly.
        mFullscreenLayout = findViewById(R.id.full_screen_playback_layout);
        mEditLayout = findViewById(R.id.edit_layout);
        mFinishEditButton = findViewById(R.id.finish_edit_button);
        mProgressbarLayout = findViewById(R.id.progressbar_layout);
        mStart = findViewById(R.id.startText);
        // Initial label before any duration is known.
        mStart.setText("00:00 / 00:00");

        // Shared by all three editors, so pressing Done in any field commits every edited line at
        // once. Returning false leaves the keyboard's default Done handling in place.
        TextView.OnEditorActionListener mOnEditorDoneListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    finishEditRecordingMetadata();
                }
                return false;
            }
        };

        mEditLine1 = findViewById(R.id.edit_line1);
        // Single-line text with sentence capitalisation and a Done key, so Enter commits instead
        // of adding a line.
        mEditLine1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditLine1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditLine1.setOnEditorActionListener(mOnEditorDoneListener);

        mEditLine2 = findViewById(R.id.edit_line2);
        mEditLine2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditLine2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditLine2.setOnEditorActionListener(mOnEditorDoneListener);

        mEditLine4 = findViewById(R.id.edit_line4);
        // The description allows multiple lines but still shows the Done action, which commits
        // through the shared listener.
        mEditLine4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mEditLine4.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditLine4.setOnEditorActionListener(mOnEditorDoneListener);

        mLine1 = findViewById(R.id.line1);
        mLine2 = findViewById(R.id.line2);
        mLine3 = findViewById(R.id.line3);
        mLine4 = findViewById(R.id.line4);
        mOwnerAvatar = findViewById(R.id.owner_avatar);
        mOwnerName = findViewById(R.id.owner_name);

        // Commits the edit the same way as the keyboard Done action.
        mFinishEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditRecordingMetadata();
            }
        });

        // Tapping a detail line opens edit mode with focus on the matching field; for shared
        // recordings startMetaDataEdit returns at once.
        mLine1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startMetaDataEdit(EDIT_TEXT_1);
            }
        });

        mLine2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startMetaDataEdit(EDIT_TEXT_2);
            }
        });

        mLine4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startMetaDataEdit(EDIT_TEXT_4);
            }
        });

        mLoading = findViewById(R.id.progressBar1);
        mControllers = findViewById(R.id.controllers);

        // Fullscreen play/pause; its state-driven icon is set in updatePlaybackState.
        mPlayPause = findViewById(R.id.play_pause_2);

        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the mini button, a null state does nothing here, and idle or connecting
                // states are ignored.
                PlaybackStateCompat stateObj = MediaControllerCompat.getMediaController(mActivity)
                        .getPlaybackState();
                if (stateObj != null) {
                    final MediaControllerCompat.TransportControls controls =
                            MediaControllerCompat.getMediaController(mActivity)
                                    .getTransportControls();
                    final int state = stateObj.getState();

                    switch (state) {
                        case PlaybackStateCompat.STATE_PLAYING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            controls.pause();
                            stopSeekbarUpdate();
                            break;
                        case PlaybackStateCompat.STATE_STOPPED:
                        // For the user's own recording, an analytics playback session starts only
                        // when none is open or the open one belongs to another recording. Resuming
                        // the same recording therefore does not start a new session; each new
                        // session gets a fresh random id.
                        case PlaybackStateCompat.STATE_PAUSED:
                            // Check if we have to start the analytics
                            if (mRecordingModel != null && mIsOwnRecording &&
                                    (TextUtils.isEmpty(AnalyticsHandler.getInstance().getCurrentRecordingId()) ||
                                            !AnalyticsHandler.getInstance().getCurrentRecordingId().equals(mRecordingModel.uuid))) {
                                AnalyticsHandler.getInstance().logRecordingPlaybackStarted(mRecordingModel,
                                        DataHandler.getInstance().getUserId(),
                                        DataHandler.getInstance().getUserId(),
                                        UUID.randomUUID().toString(),
                                        "own",
                                        null);
                            }
                            // Play is requested after the analytics check, so the session is
                            // logged before playback resumes.
                            controls.play();
                            scheduleSeekbarUpdate();
                            break;
                        // STATE_NONE, STATE_CONNECTING, STATE_ERROR and other states leave the
                        // button inert.
                        default:
                            break;
                    }
                }
            }
        });

        mRewButton = findViewById(R.id.rew);
        mRewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calculate seek back position
                int seekbackPos;
                // Same 10-second clamp as the mini rewind, but based on the fullscreen bar's
                // progress.
                if (mFullscreenSeekBar.getProgress() - 10000 > 0) {
                    seekbackPos = mFullscreenSeekBar.getProgress() - 10000;
                } else {
                    seekbackPos = 0;
                }

                // Update progress bars
                MediaControllerCompat.getMediaController(mActivity)
                        .getTransportControls().seekTo(seekbackPos);
                mStart.setText(DateUtils.formatElapsedTime(seekbackPos) + " / "
                        + DateUtils.formatElapsedTime(mRecordingDuration/1000));
                mFullscreenSeekBar.setProgress(seekbackPos);
                mSeekBar.setProgress(seekbackPos);

                scheduleSeekbarUpdate();
            }
        });

        mForwardButton = findViewById(R.id.ffwd);
        mForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Already at the end, so there is nothing to skip to and no seek is sent.
                if (mFullscreenSeekBar.getProgress() == mRecordingDuration) {
                    return;
                }

                // Calculate seek forward position
                int seekforwardPos;
                // Skips 10 seconds, clamped to the duration: with 60000 ms total, progress 30000
                // goes to 40000 and progress 55000 goes to 60000.
                if (mFullscreenSeekBar.getProgress() + 10000 < mRecordingDuration) {
                    seekforwardPos = mFullscreenSeekBar.getProgress() + 10000;
                } else {
                    seekforwardPos = mRecordingDuration;
                }

                MediaControllerCompat.getMediaController(mActivity)
                        .getTransportControls().seekTo(seekforwardPos);
                mStart.setText(DateUtils.formatElapsedTime(seekforwardPos) + " / "
                        + DateUtils.formatElapsedTime(mRecordingDuration/1000));
                mFullscreenSeekBar.setProgress(seekforwardPos);
                mSeekBar.setProgress(seekforwardPos);

                scheduleSeekbarUpdate();
            }
        });

        // The speed button opens a bottom sheet that reports a chosen speed back to this view.
        mPlaybackSpeedLayout = findViewById(R.id.playback_speed_layout);
        mPlaybackSpeedText = findViewById(R.id.playback_speed_text);
        mPlaybackSpeedButton = findViewById(R.id.playback_speed_button);
        mPlaybackSpeedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog and sheet view are built on every tap, with the current static
                // speed passed in; the listener closes over this particular dialog.
                final BottomSheetDialog mPlaybackSpeedBottomSheetDialog = new BottomSheetDialog(mActivity);
                Component_PlaybackSpeed_BottomSheetView playbackSpeedBottomSheetView
                        = new Component_PlaybackSpeed_BottomSheetView(mActivity, DataHandler.PLAYBACK_PARAM_SPEED);
                playbackSpeedBottomSheetView.setListener(new Component_PlaybackSpeed_BottomSheetView.PlaybackSpeedBottomSheetListener() {
                    @Override
                    public void playbackSpeedChanged(float speed) {
                        // "##.##" trims trailing zeros, so 1.5 shows "1.5x", 1.25 shows "1.25x"
                        // and 2.0 shows "2x". The static speed is changed between pause and play,
                        // so the new value is in place when play is requested. updateProgress also
                        // multiplies elapsed time by this value.
                        try {
                            DecimalFormat df = new DecimalFormat("##.##");
                            mPlaybackSpeedText.setText(df.format(speed) + "x");
                            pauseMedia();
                            DataHandler.PLAYBACK_PARAM_SPEED = speed;
                            playMedia();
                            AnalyticsHandler.getInstance().logPlaybackSpeedChanged(
                                    mRecordingModel.uuid, speed);
                        } catch (Exception e) {
                            // Any exception in the speed change is recorded rather than thrown, so
                            // the sheet stays usable.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    @Override
                    public void close() {
                        // Only hides the dialog; a new one is built on the next tap.
                        mPlaybackSpeedBottomSheetDialog.hide();
                    }

                    @Override
                    public void showPremiumFeatureDialog() {
                        // Shown when the sheet reports that the selected speed needs the premium
                        // feature.
                        PremiumFeatureDialogFragment.newInstance("")
                                .show(mActivity.getSupportFragmentManager(), "dialog");
                    }
                });
                mPlaybackSpeedBottomSheetDialog.setContentView(playbackSpeedBottomSheetView);
                mPlaybackSpeedBottomSheetDialog.show();
            }
        });

        mFullscreenSeekBar = findViewById(R.id.seekBar1);
        // Re-measures on every global layout pass, so the pin geometry follows size changes of the
        // bar.
        ViewTreeObserver vto = mFullscreenSeekBar.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The usable track starts after the bar's start padding, and its width excludes
                // both paddings. For example, left 40 with 16 px padding on each side and width
                // 1000 gives start 56 and width 968.
                mFullScreenSeekbarStartPos = mFullscreenSeekBar.getLeft() + mFullscreenSeekBar.getPaddingStart();
                mFullScreenSeekbarWidth = mFullscreenSeekBar.getWidth()
                        - mFullscreenSeekBar.getPaddingStart() - mFullscreenSeekBar.getPaddingEnd();
            }
        });

        // Mirrors the mini seekbar listener so that drags on either bar behave the same.
        mFullscreenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                mStart.setText(DateUtils.formatElapsedTime(position/1000) + " / "
                        + DateUtils.formatElapsedTime(mRecordingDuration/1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MediaControllerCompat.getMediaController(mActivity).getTransportControls()
                        .seekTo(seekBar.getProgress());
                scheduleSeekbarUpdate();
            }
        });

        mAddKeyMomentButton = findViewById(R.id.addKeyMoment);
        mAddKeyMomentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops a pin at the fullscreen bar's current progress.
                addKeyMoment();
            }
        });
    }

    private void initActivityFeedLayout() {
        // Wires the slide-up comment feed and its collapsed summary row.
        mActivityFeedOverviewLayout = findViewById(R.id.activity_feed_overview_layout);
        mActivityFeed = findViewById(R.id.component_activity_feed);

        // Lets the feed's own close control run the animated hide below.
        mActivityFeed.setActivityFeedListener(new Component_SharedRecordingActivityFeed.ActivityFeedListener() {
            @Override
            public void hideActivityFeed() {
                PlaybackControls.this.hideActivityFeed();
            }
        });

        // The feed is parked below the screen by translation until showActivityFeed slides it up.
        mActivityFeed.setTranslationY(DataHandler.getInstance().dpToPx(DataHandler.getDisplayHeight()));
        mActivityFeed.setNestedScrollingEnabled(true);

        // Opening the feed from the summary row logs the same analytics event as the comment
        // button.
        mActivityFeedOverviewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHandler.getInstance().logRecordingFeedOpened(
                        SharedRecordingHandler.getInstance().getDeepLinkSharedRecordingId(), "app");
                showActivityFeed(true);
            }
        });
    }

    /**
     * Switches the window to resize mode so the keyboard shrinks the feed around its comment box,
     * then slides it up over 600 ms or jumps there. The feed is then marked as opened and checked
     * in SharedRecordingHandler, which needs a non-null mSharedRecordingModel.
     */
    public void showActivityFeed(boolean animate) {
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mActivityFeed.setVisibility(View.VISIBLE);
        if (animate) {
            ObjectAnimator translate = ObjectAnimator.ofFloat(mActivityFeed, "translationY", 0);
            translate.setDuration(600);
            translate.setInterpolator(new AccelerateDecelerateInterpolator());
            translate.start();
        } else {
            mActivityFeed.setTranslationY(0f);
        }

        SharedRecordingHandler.getInstance().setOpenedSharedRecordingId(
                mSharedRecordingModel.uuid);
        SharedRecordingHandler.getInstance()
                .setSharedRecordingActivityFeedChecked(mSharedRecordingModel.uuid);
    }

    /**
     * Clears the opened id and restores pan mode before sliding the feed down over 500 ms. The
     * view becomes GONE only in the end action, so isActivityFeedVisible reports true until the
     * animation finishes.
     */
    public void hideActivityFeed() {
        SharedRecordingHandler.getInstance().setOpenedSharedRecordingId("");
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mActivityFeed.animate().translationY(DataHandler.getInstance().dpToPx(DataHandler.getDisplayHeight()))
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mActivityFeed.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * Refreshes from DataHandler only when the given uuid is the shared recording now shown;
     * updates for other recordings and calls with no shared recording are ignored.
     */
    public void updateSharedRecordingModel(String uuid) {
        if (mSharedRecordingModel == null) {
            return;
        }

        if (!uuid.equals(mSharedRecordingModel.uuid)) {
            return;
        }

        // Re-reads the model from the map instead of mutating the held instance, so the feed and
        // like icon show the latest stored copy.
        mSharedRecordingModel = DataHandler.getInstance().getSharedRecordingModels().get(uuid);
        mActivityFeed.setSharedRecordingModel(mSharedRecordingModel);

        updateLikeButton();
    }

    /**
     * The likes map is keyed by user id, so the filled heart is shown exactly when the current
     * user's id is present.
     */
    private void updateLikeButton() {
        if (mSharedRecordingModel.likes.containsKey(DataHandler.getInstance().getUserId())) {
            mLikeButton.setImageResource(R.drawable.ic_favorite_red_24dp);
        } else {
            mLikeButton.setImageResource(R.drawable.ic_favorite_border_dark_gray_24dp);
        }
    }







    private void initActionBar() {
        // Wires the share, overflow menu, comment and like actions in the fullscreen top bar.
        mShareProgressBar = findViewById(R.id.share_progressbar);
        mShareAction = findViewById(R.id.share);
        mShareAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model may not be set yet, so it is resolved from the current media id; with
                // no match the tap does nothing.
                if (mRecordingModel == null) {
                    mRecordingModel = DataHandler.getInstance().getRecordingModels().get(mCurrentMediaId);
                    if (mRecordingModel == null) {
                        return;
                    }
                }
                DataHandler.getInstance().setCurrentSharedRecordingModelId(mRecordingModel.uuid);

                // Signed-in users share through ShareHandler, and the icon is swapped for a
                // spinner until hideShareProgressBar restores it.
                if (DataHandler.getInstance().isUserSignedIn()) {
                    ShareHandler.getInstance().startRecordingShare(mActivity, mRecordingModel);
                    mShareAction.setVisibility(GONE);
                    mShareProgressBar.setVisibility(VISIBLE);
                } else {
                    // Create share intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Other users send the audio file itself, which needs a local copy; without
                    // one a toast is shown instead.
                    File recording = new File(mRecordingModel.localLocation);
                    if (recording.exists()) {
                        // The file is sent as audio/aac through the app's FileProvider authority,
                        // so the receiving app gets a content URI rather than a file path.
                        shareIntent.setType("audio/aac");

                        // Generate a URI using fileprovider for the recording and add it to the intent
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(mActivity,
                                        getContext().getPackageName() + ".fileprovider",
                                        recording));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                "Sharing recording: " + mRecordingModel.title);
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                "Hey, please listen to my Brisanex recording of '"
                                        + mRecordingModel.title + "'. Click on the attachment to listen.");

                        // A broadcast PendingIntent whose IntentSender goes to the chooser, so
                        // ShareBroadcastReceiver hears which target was picked.
                        // FLAG_UPDATE_CURRENT with request code 0 reuses a single pending intent
                        // across taps.
                        Intent intentReceiver = new Intent(mActivity, ShareBroadcastReceiver.class);
                        intentReceiver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 0, intentReceiver, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The IntentSender form of createChooser is used only above LOLLIPOP_MR1;
                        // the older branch logs the send up front because no callback will report
                        // it.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            // On devices reporting this manufacturer, the send is logged and
                            // recorded as shared immediately, as in the older-SDK branch.
                            if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                                AnalyticsHandler.getInstance().logRecordingSentHelper(mRecordingModel, null);
                                DataHandler.getInstance().addOwnSharedRecording(mRecordingModel.uuid);
                            }

                            // Create intent to show the chooser dialog
                            if (DataHandler.getInstance().isUserSignedIn()) {
                                mActivity.startActivity(Intent.createChooser(shareIntent,
                                        "Share Recording", pendingIntent.getIntentSender()));
                            } else {
                                // For anonymous users, they can only send files (no sharing)
                                mActivity.startActivity(Intent.createChooser(shareIntent,
                                        "Send Recording", pendingIntent.getIntentSender()));
                            }
                        } else {
                            // The send is logged and the recording is marked as shared before the
                            // chooser opens, whatever the user then picks.
                            AnalyticsHandler.getInstance().logRecordingSentHelper(mRecordingModel, null);
                            DataHandler.getInstance().addOwnSharedRecording(mRecordingModel.uuid);
                            // Create intent to show the chooser dialog
                            if (DataHandler.getInstance().isUserSignedIn()) {
                                mActivity.startActivity(Intent.createChooser(shareIntent, "Share Recording"));
                            } else {
                                // For anonymous users, they can only send files (no sharing)
                                mActivity.startActivity(Intent.createChooser(shareIntent, "Send Recording"));
                            }
                        }
                    } else {
                        // Reached when the recording's file is missing locally.
                        Toast.makeText(mActivity, R.string.generic_demo_recording_not_shareable, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mMore = findViewById(R.id.more);
        // The menu resource depends on ownership and state: demo recordings, own recordings with
        // no local file (no crop entry), full own recordings, and shared recordings offering
        // either mute or enable of notifications.
        mMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("DEBUG", "Popup menu opened");
                //Creating the instance of PopupMenu
                PopupMenu popup = DarkModeHelper.getPopupMenu(getContext(), mMore);
                //Inflating the Popup using xml file
                if (mIsOwnRecording) {
                    // Own recording without a resolved model shows no menu.
                    if (mRecordingModel == null) {
                        return;
                    }
                    if (mRecordingModel.isDemoRecording) {
                        popup.getMenuInflater().inflate(R.menu.full_screen_player_options_demo, popup.getMenu());
                    } else {
                        // The crop entry needs a local file, so recordings without one get the
                        // no-crop menu.
                        if (TextUtils.isEmpty(mRecordingModel.localLocation)) {
                            popup.getMenuInflater().inflate(R.menu.full_screen_player_options_no_crop, popup.getMenu());
                        } else {
                            popup.getMenuInflater().inflate(R.menu.full_screen_player_options, popup.getMenu());
                        }
                    }
                } else {
                    // Shared recordings show only the notification toggle matching the current
                    // muted flag.
                    if (mSharedRecordingModel == null) {
                        return;
                    }
                    if (mSharedRecordingModel.notificationsMuted) {
                        popup.getMenuInflater().inflate(R.menu.full_screen_player_enable_notifications, popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.full_screen_player_mute_notifications, popup.getMenu());
                    }
                }
                popup.show();
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Item ids not in the inflated menu never arrive, so each case runs only
                        // for the variants that contain it.
                        switch(item.getItemId()) {
                            case R.id.action_edit:
                                // 0 is EDIT_TEXT_1, so editing starts with focus on the title.
                                startMetaDataEdit(0);
                                break;
                            case R.id.action_crop:
                                // Playback is stopped before the crop editor opens with the
                                // recording's uuid.
                                MediaControllerCompat.getMediaController(mActivity)
                                        .getTransportControls().stop();

                                // Start new activity with the edit recording layout
                                Intent intent = new Intent(getContext(), EditRecordingActivity.class);
                                intent.putExtra("recordingId", mRecordingModel.uuid);
                                getContext().startActivity(intent);
                                break;
                            case R.id.action_delete:
                                // Open dialog fragment confirming deletion
                                DeleteRecordingDialogFragment dialogFragment = DeleteRecordingDialogFragment.newInstance(mRecordingModel.uuid);
                                // Uses the platform fragment manager, unlike the premium dialog,
                                // which uses the support manager.
                                dialogFragment.show(mActivity.getFragmentManager(), "dialog");
                                break;
                            case R.id.action_create_add_to_collection:
                                ((MainActivity)mActivity).showAddToAlbumBottomSheetDialog(mRecordingModel.uuid);
                                break;
                            case R.id.action_mute_notifications:
                                // true mutes and false re-enables notifications for this shared
                                // recording.
                                SharedRecordingHandler.getInstance()
                                        .changeNotificationsSettings(mSharedRecordingModel.uuid, true);
                                break;
                            case R.id.action_enable_notifications:
                                SharedRecordingHandler.getInstance()
                                        .changeNotificationsSettings(mSharedRecordingModel.uuid, false);
                                break;
                        }
                        // Every click is reported as handled.
                        return true;
                    }
                });
            }
        });

        mCommentButton = findViewById(R.id.comment);
        // Opens the feed and logs the same event as the summary row.
        mCommentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHandler.getInstance().logRecordingFeedOpened(
                        SharedRecordingHandler.getInstance().getDeepLinkSharedRecordingId(), "app");
                showActivityFeed(true);
            }
        });

        mLikeButton = findViewById(R.id.like_button);
        mLikeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the current user's like: an existing like is deleted by share link,
                // otherwise one is added and logged. The icon changes only when
                // updateSharedRecordingModel later receives the refreshed model.
                if (mSharedRecordingModel.likes.containsKey(DataHandler.getInstance().getUserId())) {
                    SharedRecordingHandler.getInstance().deleteLikeFromFirestore(
                            mSharedRecordingModel.shareLink);
                } else {
                    SharedRecordingHandler.getInstance().addLike(mSharedRecordingModel);
                    AnalyticsHandler.getInstance().logRecordingLiked(mSharedRecordingModel.uuid);
                }
            }
        });
    }











    /*
     * ---------------------------------------------
     * |                                           |
     * | Handling of MediaController                |
     * |                                           |
     * ---------------------------------------------
     */
    /**
     * Called when the player gets connected
     */
    public void onConnected() {
        // Pulls the current metadata and state once, registers mCallback for later changes, paints
        // the bars, and starts the refresh if playback is already running. The direct calls reach
        // the private handlers, so updateMediaDescription and updatePlaybackState first run on the
        // next callback.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(mActivity);
        if (mediaController != null) {
            onMetadataChanged(mediaController.getMetadata());
            onPlaybackStateChanged(mediaController.getPlaybackState());
            mediaController.registerCallback(mCallback);
            updateProgress();

            PlaybackStateCompat state = mediaController.getPlaybackState();
            if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                    || state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
                scheduleSeekbarUpdate();
            }
        }
    }

    /**
     * Update the progressbar
     */
    private void scheduleSeekbarUpdate() {
        // Cancelling first guarantees that at most one repeating refresh is active, however often
        // this is called.
        stopSeekbarUpdate();
        // After onDetachedFromWindow shuts the executor down, scheduling would be rejected, so the
        // check skips it.
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The executor thread cannot touch views, so each tick only posts
                            // mUpdateProgressTask to mHandler, which was created on the thread
                            // that built this view.
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancel the progressbar update process
     */
    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // cancel(false) lets a tick that is already running finish; the handle is kept, and
            // cancelling it again is harmless.
            mScheduleFuture.cancel(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops every source of updates in order: the controller callback, the repeating task,
        // ticks already posted to the handler, and the executor itself.
        super.onDetachedFromWindow();
        if (mActivity != null) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(mActivity);
            if (mediaController != null) {
                mediaController.unregisterCallback(mCallback);
            }
        }
        stopSeekbarUpdate();
        mHandler.removeCallbacks(mUpdateProgressTask);
        mExecutorService.shutdownNow();
    }

    /*
     * Callback method for the controller
     */
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Each state change updates the mini player through onPlaybackStateChanged and the
            // fullscreen player through updatePlaybackState.
            Log.d("DEBUG", "Received playback state change to state " + state.getState() + " " + state.getPlaybackSpeed());
            PlaybackControls.this.onPlaybackStateChanged(state);
            PlaybackControls.this.updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A null metadata object is dropped before logging, which would dereference it.
            if (metadata == null) {
                return;
            }
            Log.d("DEBUG", "Received metadata state change to mediaId= " + metadata.getDescription().getMediaId() +
                    " title= " + metadata.getDescription().getTitle());
            // Metadata feeds both the header and visibility logic and the detail lines and
            // key-moment pins.
            PlaybackControls.this.onMetadataChanged(metadata);
            PlaybackControls.this.updateMediaDescription(metadata.getDescription());
        }
    };

    /*
     * Handling Metadata changes
     */
    private void onMetadataChanged(MediaMetadataCompat metadata) {
        Log.d("DEBUG", "--------------- onMetaDataChanged " + metadata);
        // Events that arrive while no activity is attached are ignored.
        if (mActivity == null) {
            Log.w("DEBUG", "onMetadataChanged called when getActivity null, " +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (metadata == null) {
            return;
        }
        try {
            // The comparison is made before mCurrentMediaId is overwritten, so re-announced
            // metadata for the same id keeps the bar position, while a new id resets both bars to
            // 0.
            updateDuration(metadata, mCurrentMediaId.equals(metadata.getDescription().getMediaId()));
            mCurrentMediaId = metadata.getDescription().getMediaId();
            String title = "";
            String description = "";
            // The title and subtitle come from one of three sources: an own recording, a shared
            // recording (described as "from" its owner), or an album recording. If none matches,
            // both texts are set to empty.
            if (mIsOwnRecording) {
                // If the own model is missing, the field access throws; the catch below records
                // it, and the header text stays as it was.
                mRecordingModel = DataHandler.getInstance().getRecordingModels().get(mCurrentMediaId);
                title = mRecordingModel.title;
                description = mRecordingModel.place;
                mOwnerName.setVisibility(GONE);
                mOwnerAvatar.setVisibility(GONE);
                mLine4.setVisibility(VISIBLE);
                mMore.setVisibility(VISIBLE);

                // Own recordings hide the social controls and detach the feed's comment listeners;
                // demo recordings also lose the share action.
                mActivityFeed.removeCommentTextListeners();
                mActivityFeedOverviewLayout.setVisibility(INVISIBLE);
                mCommentButton.setVisibility(GONE);
                mLikeButton.setVisibility(GONE);
                if (mRecordingModel.isDemoRecording) {
                    mShareAction.setVisibility(GONE);
                } else {
                    mShareAction.setVisibility(VISIBLE);
                }
            } else {
                // Shared recordings attach the feed and its comment listeners and clear
                // mRecordingModel, so own-recording actions do not act on the wrong model.
                if (DataHandler.getInstance().getSharedRecordingModels().get(mCurrentMediaId) != null) {
                    mSharedRecordingModel = DataHandler.getInstance().getSharedRecordingModels().get(mCurrentMediaId);
                    title = mSharedRecordingModel.title;
                    description = "from " + mSharedRecordingModel.ownerName;
                    mActivityFeed.setSharedRecordingModel(mSharedRecordingModel);
                    mActivityFeed.addCommentTextListeners();
                    mActivityFeed.updateContent();
                    mOwnerName.setVisibility(VISIBLE);
                    mOwnerAvatar.setVisibility(VISIBLE);
                    mLine4.setVisibility(GONE);
                    mRecordingModel = null;
                    mMore.setVisibility(VISIBLE);
                    mActivityFeedOverviewLayout.setVisibility(VISIBLE);
                    mCommentButton.setVisibility(VISIBLE);

                    // A shared recording that is also among the user's own recordings keeps the
                    // share action instead of the like button.
                    if (DataHandler.getInstance().getRecordingModels().get(mCurrentMediaId) == null) {
                        mShareAction.setVisibility(GONE);
                        mLikeButton.setVisibility(VISIBLE);
                        updateLikeButton();
                    } else {
                        mShareAction.setVisibility(VISIBLE);
                        mLikeButton.setVisibility(GONE);
                    }
                } else {
                    // Album recordings are shown read-only: the menu, share, feed, comment and
                    // like controls are all hidden.
                    Recording_Model albumRecordingModel = AlbumHandler.getInstance().getAlbumRecording(mCurrentMediaId);
                    if (albumRecordingModel != null) {
                        mRecordingModel = albumRecordingModel;
                        title = mRecordingModel.title;
                        description = "from " + mRecordingModel.ownerName;
                        mOwnerName.setVisibility(VISIBLE);
                        mOwnerAvatar.setVisibility(VISIBLE);
                        mLine4.setVisibility(GONE);
                        mMore.setVisibility(GONE);
                        mShareAction.setVisibility(GONE);
                        mActivityFeedOverviewLayout.setVisibility(GONE);
                        mCommentButton.setVisibility(GONE);
                        mLikeButton.setVisibility(GONE);
                    }
                }
            }
            mTitle.setText(title);
            mDescription.setText(description);
        } catch (Exception e) {
            // Failures anywhere in the header update are recorded rather than thrown into the
            // callback.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /*
     * Handling of playback state changes
     */
    private void onPlaybackStateChanged(PlaybackStateCompat state) {
        // Mini-player counterpart of updatePlaybackState: it stores the state, controls the
        // refresh, and swaps the small play/pause icon.
        Log.d("DEBUG", "------------------- onPlaybackStateChanged " + state);
        if (mActivity == null) {
            Log.w("DEBUG", "onPlaybackStateChanged called when getActivity null, " +
                    "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (state == null) {
            return;
        }
        // Stored before the switch, so the refresh started for STATE_PLAYING extrapolates from
        // this state.
        mLastPlaybackState = state;
        boolean enablePlay = false;
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PAUSED:
                enablePlay = true;
                stopSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                enablePlay = true;
                // A stop parks both bars at the end of the recording.
                mSeekBar.setProgress(mRecordingDuration);
                mFullscreenSeekBar.setProgress(mRecordingDuration);
                stopSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                scheduleSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                Log.e("DEBUG", "error playbackstate: " + state.getErrorMessage());
                // The controller's error message is shown to the user as a long toast.
                Toast.makeText(getContext(), state.getErrorMessage(), Toast.LENGTH_LONG).show();
                break;
        }

        // Only paused and stopped states show the play icon; playing, buffering, error and idle
        // states show pause.
        if (enablePlay) {
            mPlayPauseButton.setImageDrawable(getContext().getResources()
                    .getDrawable(R.drawable.ic_play_arrow_black_24dp));
        } else {
            mPlayPauseButton.setImageDrawable(getContext().getResources()
                    .getDrawable(R.drawable.ic_pause_black_24dp));
        }
    }

    /**
     * Update seekbars with current position
     */
    private void updateProgress() {
        // Nothing is drawn until a state has been received.
        if (mLastPlaybackState == null) {
            return;
        }
        long currentPosition = mLastPlaybackState.getPosition();
        if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Calculate the elapsed time between the last position update and now and unless
            // paused, we can assume (delta * speed) + current position is approximately the
            // latest position. This ensure that we do not repeatedly call the getPlaybackState()
            // on MediaControllerCompat.
            int timeDelta = (int) (SystemClock.elapsedRealtime() -
                    mLastPlaybackState.getLastPositionUpdateTime());
            // For example, a position of 12000 ms reported 500 ms ago at speed 1.5 gives 12000 +
            // 750 = 12750. Paused or other states use the reported position unchanged.
            currentPosition += (int) timeDelta * DataHandler.PLAYBACK_PARAM_SPEED;
        }
        // Both bars always get the same value, so the mini and fullscreen views stay in step.
        mSeekBar.setProgress((int) currentPosition);
        mFullscreenSeekBar.setProgress((int) currentPosition);
    }

    /**
     * Start playback of current recording
     */
    private void playMedia() {
        // Play, pause and stop all do nothing while no controller is attached to the activity.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
        if (controller != null) {
            controller.getTransportControls().play();
        }
    }

    /**
     * Pause playback of current recording
     */
    private void pauseMedia() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    /**
     * Stop playback of current recording
     */
    private void stopMedia() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
        if (controller != null) {
            controller.getTransportControls().stop();
        }
    }







    /*
     * ---------------------------------------------
     * |                                           |
     * | Layout handling                           |
     * |                                           |
     * ---------------------------------------------
     */
    public void fullScreenExpanded() {
        // mKeyMoments stores the compact pin then the fullscreen pin for each model, so index 1 is
        // the fullscreen pin of the first key moment. The showcase therefore points at that pin,
        // after a 500 ms delay.
        if (mKeyMoments.size() > 0) {
            new MaterialShowcaseView.Builder(mActivity)
                    .setTarget(mKeyMoments.get(1))
                    .setDismissText("GOT IT")
                    .setTitleText("This is a Pin:")
                    .setContentText("1) Tap on it to see the note\n2) Long Press to start repositioning")
                    .setDelay(500)
                    .singleUse(SHOWCASE_ID) // ensures the showcase is only shown once
                    .show();
        }
    }

    public boolean isEditLayoutVisible() {
        // Reports whether metadata edit mode is open.
        return mEditLayout.getVisibility() == VISIBLE;
    }

    public boolean isActivityFeedVisible() {
        // Stays true during the hide animation, because GONE is set only in its end action.
        return mActivityFeed.getVisibility() == VISIBLE;
    }

    /**
     * Hides the keyboard and edit layout, copies each editor back into its display line, and
     * persists the result. Old texts are read before the copy-back so that analytics can report
     * both old and new values.
     */
    public void finishEditRecordingMetadata() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditLine1.getWindowToken(), 0);
        mEditLayout.setVisibility(GONE);

        String title = mLine1.getText().toString();
        String newTitle = mEditLine1.getText().toString();
        mLine1.setVisibility(VISIBLE);
        mLine1.setText(mEditLine1.getText().toString());
        // Only the title editor is cleared; the place and description editors keep their text
        // until the next edit session overwrites them.
        mEditLine1.setText("");
        mEditLine1.setVisibility(INVISIBLE);

        String place = mLine2.getText().toString();
        mLine2.setVisibility(VISIBLE);
        mLine2.setText(mEditLine2.getText().toString());
        mEditLine2.setVisibility(INVISIBLE);

        String description = mLine4.getText().toString();
        // The placeholder is treated as an empty old description for analytics.
        if (description.equals("Add description")) {
            description = "";
        }
        mLine4.setVisibility(VISIBLE);
        mLine4.setText(mEditLine4.getText().toString());

        // A description that is still the placeholder keeps the accent color; real text gets the
        // regular dark text color.
        if (mLine4.getText().toString().equals("Add description")) {
            if (DataHandler.IS_DARK_MODE) {
                mLine4.setTextColor(Color.parseColor("#7f838b"));
            } else {
                mLine4.setTextColor(mActivity.getResources().getColor(R.color.colorBrisaNexPurple));
            }
        } else {
            mLine4.setTextColor(Color.parseColor("#333A46"));
        }
        mEditLine4.setVisibility(INVISIBLE);

        // Only own or album models are persisted; when mRecordingModel is null, the display lines
        // change but nothing is saved or logged.
        if (mRecordingModel != null) {
            // Each field's change type comes from comparing the model's stored value with the
            // committed display text, for example unchanged versus edited.
            Map<AnalyticsHandler.RecordingField, AnalyticsHandler.ChangeType> changes = new TreeMap<>();
            changes.put(AnalyticsHandler.RecordingField.TITLE, AnalyticsHandler.ChangeType.compare(mRecordingModel.title, mLine1.getText().toString()));
            changes.put(AnalyticsHandler.RecordingField.DESCRIPTION, AnalyticsHandler.ChangeType.compare(mRecordingModel.description, mLine4.getText().toString()));
            changes.put(AnalyticsHandler.RecordingField.PLACE, AnalyticsHandler.ChangeType.compare(mRecordingModel.place, mLine2.getText().toString()));

            Map<AnalyticsHandler.RecordingValue, String> values = new TreeMap<>();
            values.put(AnalyticsHandler.RecordingValue.OLD_TITLE, title);
            values.put(AnalyticsHandler.RecordingValue.NEW_TITLE, newTitle);
            values.put(AnalyticsHandler.RecordingValue.OLD_DESCRIPTION, description);
            values.put(AnalyticsHandler.RecordingValue.NEW_DESCRIPTION, mEditLine4.getText().toString());
            values.put(AnalyticsHandler.RecordingValue.OLD_GEOTAG_NAME, place);
            values.put(AnalyticsHandler.RecordingValue.NEW_GEOTAG_NAME, mEditLine2.getText().toString());

            AnalyticsHandler.getInstance().logRecordingMetadataEdit(mRecordingModel, changes, values);

            // The placeholder is saved as an empty description, so it never reaches stored data.
            mRecordingModel.title = mLine1.getText().toString();
            mRecordingModel.place = mLine2.getText().toString();
            if (mLine4.getText().toString().equals("Add description")) {
                mRecordingModel.description = "";
            } else {
                mRecordingModel.description = mLine4.getText().toString();
            }

            // The edited model is saved through DataHandler.
            DataHandler.getInstance().updateRecording(mRecordingModel, true);
        }
    }

    /*
     * Updating the duration, keeping the progress if the media id stays the same
     */
    private void updateDuration(MediaMetadataCompat metadata, boolean sameId) {
        // Sets both bars' range from the metadata duration; when the key is absent, getLong
        // returns 0, and both bars get a zero range.
        if (metadata == null) {
            return;
        }
        mRecordingDuration = (int) metadata.getLong(
                MediaMetadataCompat.METADATA_KEY_DURATION);
        mSeekBar.setMax(mRecordingDuration);
        mFullscreenSeekBar.setMax(mRecordingDuration);
        // A new media id restarts both bars at zero; the same id keeps the current position.
        if (!sameId) {
            mSeekBar.setProgress(0);
            mFullscreenSeekBar.setProgress(0);
        }
    }

    /*
     * Handling of media description changes
     */
    private void updateMediaDescription(MediaDescriptionCompat description) {
        // Fills the fullscreen detail lines and rebuilds the pins for the new media, choosing the
        // model source the same way as onMetadataChanged.
        if (description == null) {
            return;
        }

        // The old pins are detached from both layouts before new ones are added, so pins from the
        // previous recording never stay on screen.
        removeKeyMoments();

        // Update recording model, title and description depending on if its own or shared
        if (mIsOwnRecording) {
            mRecordingModel = DataHandler.getInstance().getRecordingModels()
                    .get(description.getMediaId());
            if (mRecordingModel != null) {
                mLine1.setText(mRecordingModel.title);
                mLine2.setText(mRecordingModel.place);
                mEditLine2.setText(mRecordingModel.place);
                mLine3.setText(mRecordingModel.simplifiedDateString);
                mLine4.setText(mRecordingModel.description);
                // An empty description shows the add-description placeholder in the accent color;
                // finishEditRecordingMetadata recognises the placeholder text and saves it as
                // empty.
                if (mLine4.getText().toString().equals("")) {
                    if (DataHandler.IS_DARK_MODE) {
                        mLine4.setTextColor(Color.parseColor("#7f838b"));
                    } else {
                        mLine4.setTextColor(mActivity.getResources().getColor(R.color.colorBrisaNexPurple));
                    }
                    mLine4.setText(R.string.generic_add_description);
                } else {
                    mLine4.setTextColor(Color.parseColor("#333A46"));
                }

                // Demo recordings cannot receive new pins.
                if (mRecordingModel.isDemoRecording) {
                    mAddKeyMomentButton.hide();
                } else {
                    mAddKeyMomentButton.show();
                }

                updateKeyMoments(mRecordingModel.keyMoments);
            }
        } else {
            // A shared recording that is not among the user's own recordings hides the add-pin
            // button; this branch never shows it.
            if (DataHandler.getInstance().getRecordingModels().get(description.getMediaId()) == null) {
                mAddKeyMomentButton.hide();
            }
            mSharedRecordingModel = DataHandler.getInstance().getSharedRecordingModels()
                    .get(description.getMediaId());
            if (mSharedRecordingModel != null) {
                mLine1.setText(mSharedRecordingModel.title);
                mLine2.setText(mSharedRecordingModel.place);
                mEditLine2.setText(mSharedRecordingModel.place);
                mLine3.setText(mSharedRecordingModel.simplifiedDateString);
                if (!TextUtils.isEmpty(mSharedRecordingModel.ownerName)) {
                    mOwnerName.setText(getContext().getString(R.string.generic_from, mSharedRecordingModel.ownerName));
                } else {
                    mOwnerName.setText("");
                }

                // The owner photo is loaded circle-cropped, with the default account icon used
                // when there is no URL or loading fails.
                if (!TextUtils.isEmpty(mSharedRecordingModel.ownerPhotoUrl)) {
                    Picasso.with(mActivity)
                            .load(mSharedRecordingModel.ownerPhotoUrl)
                            .transform(new CropCircleTransformation())
                            .error(R.drawable.ic_account_circle_purple_24dp)
                            .into(mOwnerAvatar);
                } else {
                    mOwnerAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
                }

                // Pins use the shared model's key moments, and the fullscreen pins get the SHARED
                // type because mIsOwnRecording is false.
                updateKeyMoments(mSharedRecordingModel.keyMoments);

                mActivityFeed.setSharedRecordingModel(mSharedRecordingModel);
                mActivityFeed.updateContent();
            } else {
                // Album recordings are looked up through DataHandler here, while the header path
                // uses AlbumHandler.
                Recording_Model albumRecordingModel =
                        DataHandler.getInstance().findRecordingInAnyAlbum(description.getMediaId());
                if (albumRecordingModel != null) {
                    mLine1.setText(albumRecordingModel.title);
                    mLine2.setText(albumRecordingModel.place);
                    mEditLine2.setText(albumRecordingModel.place);
                    mLine3.setText(albumRecordingModel.simplifiedDateString);
                    if (!TextUtils.isEmpty(albumRecordingModel.ownerName)) {
                        mOwnerName.setText(getContext().getString(R.string.generic_from, albumRecordingModel.ownerName));
                    } else {
                        mOwnerName.setText("");
                    }

                    if (!TextUtils.isEmpty(albumRecordingModel.ownerAvatar)) {
                        Picasso.with(mActivity)
                                .load(albumRecordingModel.ownerAvatar)
                                .transform(new CropCircleTransformation())
                                .error(R.drawable.ic_account_circle_purple_24dp)
                                .into(mOwnerAvatar);
                    } else {
                        mOwnerAvatar.setImageResource(R.drawable.ic_account_circle_purple_24dp);
                    }

                    updateKeyMoments(albumRecordingModel.keyMoments);
                }
            }
        }
    }

    /*
     * Updating the UI based on the playback state
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        // Fullscreen counterpart of onPlaybackStateChanged: it switches the spinner, the large
        // play/pause icon and the controller row, and starts or stops the refresh.
        if (state == null) {
            return;
        }
        mLastPlaybackState = state;
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                mLoading.setVisibility(INVISIBLE);
                mPlayPause.show();
                mPlayPause.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_pause_white_24dp));
                mControllers.setVisibility(VISIBLE);
                if (mRecordingModel != null) {
                    // The date line is refreshed from the model on the playing, paused and stopped
                    // transitions.
                    mLine3.setText(mRecordingModel.simplifiedDateString);
                }
                scheduleSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                mControllers.setVisibility(VISIBLE);
                mLoading.setVisibility(INVISIBLE);
                mPlayPause.show();
                mPlayPause.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                if (mRecordingModel != null) {
                    mLine3.setText(mRecordingModel.simplifiedDateString);
                }
                stopSeekbarUpdate();
                break;
            // Idle and stopped show play but leave the controller row's visibility as it was,
            // unlike playing and paused.
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                mLoading.setVisibility(INVISIBLE);
                mPlayPause.show();
                mPlayPause.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_play_arrow_white_24dp));
                if (mRecordingModel != null) {
                    mLine3.setText(mRecordingModel.simplifiedDateString);
                }
                stopSeekbarUpdate();
                break;
            // Buffering shows the spinner and freezes the bars until playback resumes.
            case PlaybackStateCompat.STATE_BUFFERING:
                mLoading.setVisibility(VISIBLE);
                stopSeekbarUpdate();
                break;
            // An error hides the play button and leaves the spinner showing.
            case PlaybackStateCompat.STATE_ERROR:
                mLoading.setVisibility(VISIBLE);
                mPlayPause.hide();
                break;
            default:
                Log.w("DEBUG", "Unhandled state " + state.getState());
        }
    }

    /**
     * Opens edit mode for own recordings only. Each display line is copied into its editor, so the
     * description editor starts with the placeholder text when no description exists. Focus goes
     * to the requested field before the keyboard is forced open.
     */
    public void startMetaDataEdit(int editField) {
        if (!mIsOwnRecording) {
            return;
        }
        mEditLayout.setVisibility(VISIBLE);
        mLine1.setVisibility(INVISIBLE);
        mEditLine1.setVisibility(VISIBLE);
        mEditLine1.setText(mLine1.getText());
        mLine2.setVisibility(INVISIBLE);
        mEditLine2.setVisibility(VISIBLE);
        mEditLine2.setText(mLine2.getText());
        mLine4.setVisibility(INVISIBLE);
        mEditLine4.setVisibility(VISIBLE);
        mEditLine4.setText(mLine4.getText());

        // Set focus to currently clicked field and show keyboard
        switch (editField) {
            case EDIT_TEXT_1:
                mEditLine1.requestFocus();
                break;
            case EDIT_TEXT_2:
                mEditLine2.requestFocus();
                break;
            case EDIT_TEXT_4:
                mEditLine4.requestFocus();
                break;
        }
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Reverses the spinner swap made when a signed-in share starts.
     */
    public void hideShareProgressBar() {
        mShareAction.setVisibility(VISIBLE);
        mShareProgressBar.setVisibility(GONE);
    }





    /*
     * ---------------------------------------------
     * |                                           |
     * | Key Moments                               |
     * |                                           |
     * ---------------------------------------------
     */
    private void removeKeyMoments() {
        // Each pin is removed from both layouts; removeView ignores views that are not children of
        // that layout, so the pin pairs need no sorting.
        for (Component_KeyMoment keyMoment : mKeyMoments) {
            mProgressbarLayout.removeView(keyMoment);
            mMiniPlayerLayout.removeView(keyMoment);
        }
    }

    /**
     * The list is replaced, not cleared, so views already detached by removeKeyMoments are simply
     * dropped. An empty model list leaves no pins.
     */
    private void updateKeyMoments(List<KeyMoment_Model> keyMomentModels) {
        mKeyMoments = new ArrayList<>();
        if (keyMomentModels.size() == 0) {
            return;
        }

        for (KeyMoment_Model keyMomentModel : keyMomentModels) {
            addKeyMomentComponent(keyMomentModel);
        }
    }

    /**
     * Creates two pins per model. The mini-player pin is always COMPACT; the fullscreen pin is
     * DETAILED for own recordings and SHARED otherwise. Both positions scale the timestamp by the
     * duration and shift left by 15 dp to centre the pin.
     */
    private void addKeyMomentComponent(KeyMoment_Model keyMomentModel) {
        // Add mini key moment component below clock at the right location
        Component_KeyMoment.ComponentType type;
        if (mIsOwnRecording) {
            type = Component_KeyMoment.ComponentType.DETAILED;
        } else {
            type = Component_KeyMoment.ComponentType.SHARED;
        }
        Component_KeyMoment keyMoment = new Component_KeyMoment(mActivity, Component_KeyMoment.ComponentType.COMPACT);
        keyMoment.setKeyMomentModel(keyMomentModel);
        keyMoment.setListener(this);
        mMiniPlayerLayout.addView(keyMoment);
        // For example, timestamp 30000 in a 120000 ms recording on a 1080 px wide display puts the
        // mini pin at 270 px before the 15 dp shift.
        double miniPlayerX = ((double)keyMomentModel.timestamp / (double)mRecordingDuration)
                * DataHandler.getDisplayWidth();
        RelativeLayout.LayoutParams momentLayoutParams
                = (RelativeLayout.LayoutParams) keyMoment.getLayoutParams();
        // The negative top margin lifts the compact pin above the mini player's seekbar.
        momentLayoutParams.topMargin = DataHandler.getInstance().dpToPx(-38);
        momentLayoutParams.setMarginStart((int) (miniPlayerX - DataHandler.getInstance().dpToPx(15)));
        keyMoment.setLayoutParams(momentLayoutParams);
        mKeyMoments.add(keyMoment);

        // Add key moment component to progress bar at the given offset
        Component_KeyMoment progressBarKeyMoment = new Component_KeyMoment(mActivity, type);
        progressBarKeyMoment.setKeyMomentModel(keyMomentModel);
        progressBarKeyMoment.setListener(this);
        mProgressbarLayout.addView(progressBarKeyMoment);
        // The fullscreen position uses the measured track: with start 56 and width 968, timestamp
        // 30000 of 120000 lands at 242 + 56 = 298 px.
        double seekBarX = (((double)keyMomentModel.timestamp / (double)mRecordingDuration)
                * (mFullScreenSeekbarWidth)) + mFullScreenSeekbarStartPos;
        RelativeLayout.LayoutParams progressBarKeyMomentParams = (RelativeLayout.LayoutParams) progressBarKeyMoment.getLayoutParams();
        progressBarKeyMomentParams.topMargin = DataHandler.getInstance().dpToPx(70);
        progressBarKeyMomentParams.setMarginStart((int) (seekBarX  - DataHandler.getInstance().dpToPx(15)));
        progressBarKeyMoment.setLayoutParams(progressBarKeyMomentParams);
        mKeyMoments.add(progressBarKeyMoment);
    }

    /**
     * Both pins sharing the uuid open their details, and every other pin closes, so at most one
     * key moment shows details at a time.
     */
    @Override
    public void keyMomentClicked(String keyMomentUuid) {
        for (Component_KeyMoment moment : mKeyMoments) {
            if (moment.getKeyMomentUuid().equals(keyMomentUuid)) {
                moment.showDetails();
            } else {
                moment.hideDetatils();
            }
        }
    }

    /**
     * A long press gives a 10 ms haptic tick, using VibrationEffect from API 26 and the older call
     * below; a NullPointerException when no vibrator is returned is swallowed.
     */
    @Override
    public void keyMomentDetailsLongPressed(String keyMomentUuid) {
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                vibrator.vibrate(10);
            }
        } catch (NullPointerException e) {
            // nothing
        }
    }

    /**
     * Finds the note's model in the current recording, logs the old and new note, stores the
     * change, saves the recording, and pushes the updated model to both pins with that uuid.
     */
    public void keyMomentNoteUpdated(String uuid, String note) {
        for (KeyMoment_Model moment : mRecordingModel.keyMoments) {
            if (moment.uuid.equals(uuid)) {
                // Log
                AnalyticsHandler.getInstance().logKeyMomentEdited(
                        uuid,
                        mRecordingModel.uuid,
                        DataHandler.getInstance().getUserId(),
                        mRecordingModel.keyMoments.size(),
                        moment.timestamp,
                        moment.note,
                        note);

                // Actually update
                moment.note = note;
                DataHandler.getInstance().updateRecording(mRecordingModel, true);
                for (Component_KeyMoment keyMoment : mKeyMoments) {
                    if (keyMoment.getKeyMomentUuid().equals(uuid)) {
                        keyMoment.setKeyMomentModel(moment);
                    }
                }
            }
        }
    }

    /**
     * Runs once for each of the two pins with the uuid: each pass detaches that pin and scans the
     * model list. Only the first pass still finds the model, so it is logged and saved once, with
     * the count after removal. The detached views remain in mKeyMoments.
     */
    public void deleteKeyMoment(String keyMomentUuid) {
        for (Component_KeyMoment moment : mKeyMoments) {
            if (moment.getKeyMomentUuid().equals(keyMomentUuid)) {
                mProgressbarLayout.removeView(moment);
                mMiniPlayerLayout.removeView(moment);

                Iterator<KeyMoment_Model> it = mRecordingModel.keyMoments.iterator();
                while (it.hasNext()) {
                    KeyMoment_Model model = it.next();
                    if (model.uuid.equals(keyMomentUuid)) {
                        AnalyticsHandler.getInstance().logKeyMomentDeleted(
                                keyMomentUuid,
                                mRecordingModel.uuid,
                                DataHandler.getInstance().getUserId(),
                                mRecordingModel.keyMoments.size() - 1,
                                model.timestamp,
                                model.note);

                        it.remove();
                        DataHandler.getInstance().updateRecording(mRecordingModel, true);
                    }
                }
            }
        }
    }

    /**
     * Creates a pin at the fullscreen bar's current progress, with a random uuid and an empty
     * note. The recording model is resolved lazily, and its list is created on first use. The
     * count is logged after adding, and the recording is saved before the pin views are created.
     */
    private void addKeyMoment() {
        if (mRecordingModel == null) {
            mRecordingModel = DataHandler.getInstance().getRecordingModels().get(mCurrentMediaId);
            if (mRecordingModel == null) {
                return;
            }
        }

        String keyMomentUuid = UUID.randomUUID().toString();
        KeyMoment_Model keyMomentModel = new KeyMoment_Model(keyMomentUuid, mFullscreenSeekBar.getProgress(), "");
        if (mRecordingModel.keyMoments == null) {
            mRecordingModel.keyMoments = new ArrayList<>();
        }
        mRecordingModel.keyMoments.add(keyMomentModel);
        AnalyticsHandler.getInstance().logKeyMomentAdded(
                keyMomentUuid,
                mRecordingModel.uuid,
                DataHandler.getInstance().getUserId(),
                mRecordingModel.keyMoments.size(),
                mFullscreenSeekBar.getProgress(),
                "playback",
                "key_moment_button");
        DataHandler.getInstance().updateRecording(mRecordingModel, true);

        addKeyMomentComponent(keyMomentModel);
    }
}
