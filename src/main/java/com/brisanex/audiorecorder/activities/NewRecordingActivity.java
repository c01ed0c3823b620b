/*
 * Runs the screen for a single audio recording, from live capture through processing to playback
 * review. On a fresh start onCreate starts NewAudioRecordService; onStart binds to it and
 * registers a "recording_update" broadcast receiver, whose callbacks feed updateUI with elapsed
 * time and location read from the bound service. updateUI switches the layout only when the state
 * reported by RecordingHandler changes. When that state reaches processing, the screen loads the
 * finished file into a MediaPlayer and moves to review mode, where a single-thread scheduler
 * drives the playback progress display. EventBus events from dialogs and the share flow handle
 * cancellation, key-moment deletion and sharing, and they must be registered between onStart and
 * onStop.
 */
package com.brisanex.audiorecorder.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.adapters.RecordingContentListAdapter;
import com.brisanex.audiorecorder.components.FullPlaybackControls;
import com.brisanex.audiorecorder.components.RecordingContent;
import com.brisanex.audiorecorder.components.RecordingControls;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.RecordingHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.events.Event_KeyMomentDeleted;
import com.brisanex.audiorecorder.events.Event_RecordingCancelled;
import com.brisanex.audiorecorder.events.Event_ShareInProgress;
import com.brisanex.audiorecorder.events.Event_ShareLinkAvailable;
import com.brisanex.audiorecorder.fragments.dialogs.CancelRecordingDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.PremiumFeatureDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.ShareInProgressDialogFragment;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.receivers.ShareBroadcastReceiver;
import com.brisanex.audiorecorder.services.NewAudioRecordService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NewRecordingActivity extends AppCompatActivity {

    private static final String TAG = "NewRecordingActivity";
    /**
     * Created while the activity is constructed on the main thread, so work posted here (the
     * progress ticks) runs on the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Runs only the periodic progress tick. It is shut down in onDestroy, after which
     * scheduleSeekbarUpdate stops scheduling.
     */
    private final ScheduledExecutorService mExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the current periodic tick, kept so stopSeekbarUpdate can cancel it before a new
     * one is scheduled.
     */
    private ScheduledFuture<?> mScheduleFuture;

    /**
     * Playback progress refresh period in milliseconds, used together with the initial delay
     * below.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 30;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 30;

    private TextView mTitle;
    private RelativeLayout mTitleLayout;
    private RelativeLayout mProcessingLayout;
    private ImageView mBackButton;
    private ImageView mShareButton;
    private ImageView mStarButton;
    private RecordingControls mRecordingControls;
    private RecordingContent mRecordingContent;
    private FullPlaybackControls mFullPlaybackControls;
    /**
     * Decides what back navigation does: when false, back and home open the cancel-recording
     * dialog instead of leaving.
     */
    private boolean mRecordingStopped = false;
    /**
     * Last recording state that updateUI acted on. The -1 start value lets the first update with a
     * real state run the layout switch.
     */
    private int mRecordingState = -1;
    private ShareInProgressDialogFragment mShareInProgressDialog;

    private MediaPlayer mPlayer;

    private boolean mIsPlaybackStarted = false;
    /**
     * Set once review mode is shown; from then on hideTitle and showTitle leave the title layout
     * alone and animate only the back button.
     */
    private boolean mIsReviewState = false;

    private static final int EDIT_ELEMENT_RECORDING_TITLE = 0;
    private static final int EDIT_ELEMENT_RECORDING_KEY_MOMENT_TITLE = 1;
    private static final int EDIT_ELEMENT_RECORDING_NOTES = 2;
    /**
     * Which metadata element is being edited (one of the three constants above), or -1 when no
     * edit is open; finishMetadataEdit reads it to know what to close.
     */
    private int mCurrentMetadataEditElement = -1;
    private RecordingContentListAdapter mContentListAdapter;
    private RecyclerView mContentRecyclerView;
    private RelativeLayout mEditLayout;
    private ImageView mFinishEditButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Keeps the display awake for the whole recording session, so the screen does not turn off
        // while capture is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.setStatusBarColor(getResources().getColor(R.color.just_white));

        setContentView(R.layout.activity_new_recording);

        // Without permission to record, no views are wired and no service is started; onStart and
        // onStop check the same condition, so the receiver and the binding are never touched in
        // that case.
        if (DataHandler.getInstance().canStartRecording()) {

            initUIComponents();
            initDebugComponent();

            // The player is created early but gets no data source until showProcessingState, after
            // the recording has finished.
            setupMediaPlayer();

            // A saved state means the service was already started before the activity was
            // recreated, so only the UI is restored from the bundle.
            if (savedInstanceState != null ) {

                Log.d(TAG, "************************* ON LOAD SAVED INSTANCE STATE " + savedInstanceState.getInt("recordingState"));

                // 4 = cancelled recording
                if (savedInstanceState.getInt("recordingState") == 4) {
                    // A cancelled recording leaves no time or location worth showing, so the UI is
                    // reset to zero with empty place strings.
                    updateUI(0,
                            false,
                            "",
                            "");
                }else{
                    updateUI(savedInstanceState.getInt("elapsedTime"),
                            savedInstanceState.getBoolean("hasLocationIssue"),
                            savedInstanceState.getString("locationPlace"),
                            savedInstanceState.getString("locationCity"));
                }

            }else{

                // On a first launch, starting the service (rather than only binding) is what
                // begins capture; the extra tags how the recording was initiated.
                Intent startServiceIntent = new Intent(this, NewAudioRecordService.class);
                startServiceIntent.putExtra("initiating_action", "recording_button");
                startService(startServiceIntent);

            }

        }else{
            Toast.makeText(this, R.string.generic_cant_start_recording_lack_of_permissions, Toast.LENGTH_SHORT).show();
            mRecordingStopped = true;
        }

    }

    @Override
    protected void onStart(){
        super.onStart();

        // Registered before the early exit below, so it matches the unconditional unregister in
        // onStop.
        EventBus.getDefault().register(this);

        if (DataHandler.getInstance().canStartRecording()) {

            //Configuring a broadcast receiver for updating the ui
            if(mActivityReceiver != null) {
                IntentFilter intentFilter = new IntentFilter("recording_update");
                registerReceiver(mActivityReceiver, intentFilter);
            }

            Intent intent = new Intent(this, NewAudioRecordService.class);
            // Binding completes asynchronously in mConnection; mBound records whether the bind
            // request succeeded, so onStop and updateUI unbind only after a real bind.
            mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            // On a first start mService is still null here because the connection has not arrived
            // yet. After a restart it keeps the reference from the earlier connection, so the UI
            // is refreshed at once instead of waiting for the next broadcast.
            if(mService != null){
                    updateUI(mService.getElapsedTime(),
                            mService.hasLocationIssue(),
                            mService.getLocationPlace(),
                            mService.getLocationCity());
            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Forwards to the two-argument overload with no persistent bundle, so both save paths
        // share one implementation.
        onSaveInstanceState(outState, null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState,
                                    PersistableBundle outPersistentState) {
        // Call superclass implementation
        super.onSaveInstanceState(savedInstanceState);

        // Nothing is saved before the service connects, so a restore in that case starts the
        // service again.
        if (mService != null) {

            // The handler's state has gone back to -1 while this screen had already seen a real
            // state; that combination is saved as state 4, which onCreate treats as cancelled.
            if (RecordingHandler.getInstance().getRecordingState() == -1 && mRecordingState != -1){
                savedInstanceState.putInt("recordingState", 4);
            }else{
                savedInstanceState.putString("recordingUUID", RecordingHandler.getInstance().getRecordingUUID());
                savedInstanceState.putInt("recordingState", RecordingHandler.getInstance().getRecordingState());
                savedInstanceState.putString("title", mService.getTitle());
                savedInstanceState.putInt("elapsedTime", mService.getElapsedTime());
                savedInstanceState.putBoolean("hasLocationIssue", mService.hasLocationIssue());
                savedInstanceState.putString("locationPlace", mService.getLocationPlace());
                savedInstanceState.putString("locationCity", mService.getLocationCity());
                savedInstanceState.putInt("keyMomentsCount", RecordingHandler.getInstance().getKeyMomentsSize());
            }


            Log.d(TAG, "************************* ON SAVE INSTANCE STATE " + RecordingHandler.getInstance().getRecordingState() + "      " + mRecordingState);

        }

    }

    @Override
    protected void onStop() {

        // Unregistered first, so no event handler can touch views or the service after the
        // activity stops being visible.
        EventBus.getDefault().unregister(this);

        super.onStop();

        if (DataHandler.getInstance().canStartRecording()) {

            // Unbinding here pairs with the bind in onStart; updateUI may also have unbound
            // already in the processing state, which is why mBound is checked.
            if (mBound) {
                unbindService(mConnection);
                mBound = false;
            }


            //Unregister the broadcast receiver
            if (mActivityReceiver != null)
                unregisterReceiver(mActivityReceiver);

        }
    }

    @Override
    protected void onDestroy() {

        // The periodic tick is cancelled before the executor is shut down, so no further progress
        // updates are posted to the handler.
        stopSeekbarUpdate();
        mExecutorService.shutdown();

        if (mPlayer != null) {

            // Stops an active playback before releasing; the field is nulled so
            // updatePlaybackProgress and the key-moment play handler skip the released player.
            if (mPlayer.isPlaying())
                mPlayer.stop();

            mPlayer.release();
            mPlayer = null;

        }

        super.onDestroy();
    }

    private void initUIComponents() {

        mTitleLayout = findViewById(R.id.title_layout);
        mTitle = findViewById(R.id.title);
        mBackButton = findViewById(R.id.back_iv);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewRecordingActivity.this.onBackPressed();
            }
        });
        mShareButton = findViewById(R.id.share);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing works only once the current recording exists in DataHandler's model map;
                // before that the tap does nothing.
                String recordingUUID = RecordingHandler.getInstance().getRecordingUUID();
                if (DataHandler.getInstance().getRecordingModels().get(recordingUUID) != null) {
                    ShareHandler.getInstance().startRecordingShare(NewRecordingActivity.this, DataHandler.getInstance().getRecordingModels().get(recordingUUID));
                }
            }
        });
        mStarButton = findViewById(R.id.star);
        mStarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the starred flag of the current recording and swaps the icon to match,
                // reading the current flag from SmartCollectionHandler each tap.
                if (!SmartCollectionHandler.getInstance().isRecordingStarred(RecordingHandler.getInstance().getRecordingUUID())) {
                    mStarButton.setImageResource(R.drawable.ic_star_24px);
                    Toast.makeText(NewRecordingActivity.this, R.string.generic_added_to_starred_recordings, Toast.LENGTH_SHORT).show();
                    SmartCollectionHandler.getInstance().updateStarredRecordings(RecordingHandler.getInstance().getRecordingUUID(), true);
                } else {
                    mStarButton.setImageResource(R.drawable.ic_star_border_24px);
                    Toast.makeText(NewRecordingActivity.this, R.string.generic_removed_from_starred_recordings, Toast.LENGTH_SHORT).show();
                    SmartCollectionHandler.getInstance().updateStarredRecordings(RecordingHandler.getInstance().getRecordingUUID(), false);
                }
            }

        });

        mProcessingLayout = findViewById(R.id.processing_layout);

        mRecordingControls = findViewById(R.id.recording_controls);
        mRecordingControls.setListener(new RecordingControls.RecordingControlsListener() {
            @Override
            public void updateRecording(String action) {
                updateRecordingState(action);
            }

            @Override
            public void addKeyMoment() {

                // Key moments need the service's elapsed time as their timestamp, so nothing
                // happens before it connects.
                if (mService == null) return;
                // The service is notified only when RecordingHandler actually created a moment,
                // which keeps the two in step when an add is refused.
                if (RecordingHandler.getInstance().addKeyMoment(mService.getElapsedTime(), "key_moment_button") != null) {
                    mService.addKeyMomentFromApp();
                }

            }
        });

        mFullPlaybackControls = findViewById(R.id.full_playback_controls);
        mFullPlaybackControls.setListener(new FullPlaybackControls.FullPlaybackControlsListener() {
            @Override
            public void togglePlayPause() {
                // Play and pause also start and stop the progress tick, so the time display runs
                // only while audio plays.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    stopSeekbarUpdate();
                    mFullPlaybackControls.updatePlaybackState(false);
                } else {
                    mPlayer.start();
                    scheduleSeekbarUpdate();
                    mFullPlaybackControls.updatePlaybackState(true);
                }

            }

            @Override
            public void sendScheduleSeekbarUpdate() {
                scheduleSeekbarUpdate();
            }

            @Override
            public void sendStopSeekbarUpdate() {
                stopSeekbarUpdate();
            }

            @Override
            public void seekTo(int timestamp) {
                // Seeking changes only the player position; the displayed time catches up on the
                // next progress tick or through the controls themselves.
                mPlayer.seekTo(timestamp);
            }

            @Override
            public void startMetadataEdit(int editElement) {
                NewRecordingActivity.this.startMetadataEdit(editElement);
            }

            @Override
            public void finishMetadataEdit() {
                NewRecordingActivity.this.finishMetadataEdit();
            }

            @Override
            public void showPremiumFeatureDialog() {
                // Shows the premium-feature prompt with an empty argument through the support
                // fragment manager.
                PremiumFeatureDialogFragment.newInstance("").show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void selectKeyMoment(String keyMomentUUID) {
                mRecordingContent.selectKeyMoment(keyMomentUUID);
            }

            @Override
            public void updateKeyMoments() {
                // Re-reads the full key-moment list from RecordingHandler, so the content view
                // mirrors the handler after changes made in the playback controls.
                mRecordingContent.updateKeyMoments(RecordingHandler.getInstance().getRecordingUUID(), RecordingHandler.getInstance().getKeyMoments());
            }

            @Override
            public void updateKeyMomentPosition(int fromPosition, int toPosition) {
                mRecordingContent.updateKeyMomentPosition(fromPosition, toPosition);
            }

            @Override
            public void updateSelectedKeyMoment(String keyMomentUUID) {
                mRecordingContent.updateSelectedKeyMoment(keyMomentUUID);
            }

            @Override
            public void updateKeyMomentTimestamp(String uuid, int timestamp) {
                RecordingHandler.getInstance().updateKeyMomentTimestamp(uuid, timestamp);
            }
        });

        mRecordingContent = findViewById(R.id.recording_content);
        mRecordingContent.setFragmentManager(getSupportFragmentManager());
        // Bottom padding of 72 dp is converted to pixels through DataHandler so the last list
        // items can scroll clear of the overlaid controls.
        mRecordingContent.setContentListPadding(DataHandler.getInstance().dpToPx(72));
        // Starts in live mode; showReviewState switches it off once the recording is processed.
        mRecordingContent.setIsRecordingOngoing(true);
        mRecordingContent.setListener(new RecordingContent.RecordingContentListener() {
            @Override
            public void updateRecordingNotes(String notes) {
                RecordingHandler.getInstance().updateRecordingNotes(notes);
            }

            @Override
            public void updateKeyMomentNote(String uuid, String note) {
                RecordingHandler.getInstance().updateKeyMomentNote(uuid, note);

            }

            @Override
            public void recordingNotesEditStarted() {
                // Notes editing goes through the shared edit flow so the finish button and back
                // navigation can close it.
                startMetadataEdit(EDIT_ELEMENT_RECORDING_NOTES);
            }

            @Override
            public void showPinDetailsList(String keyMomentUUID) {

                // The pin details list takes over the header area, so the title fades out and the
                // playback controls highlight the same key moment.
                hideTitle();
                mFullPlaybackControls.updateSelectedKeyMoment(keyMomentUUID);

            }

            @Override
            public void hidePinDetailsList() {
                showTitle();
                mFullPlaybackControls.updateSelectedKeyMoment(null);
            }

            @Override
            public void onKeyMomentPlayClicked(String keyMomentUUID) {

                if (mPlayer != null) {

                    // Ignores UUIDs the handler no longer knows, such as a moment deleted in the
                    // meantime.
                    if (RecordingHandler.getInstance().getKeyMoment(keyMomentUUID) != null) {

                        // Starts playback and the progress tick only if stopped, then seeks;
                        // seeking an already playing player just jumps to the key moment's
                        // timestamp.
                        if (!mPlayer.isPlaying()) {
                            mPlayer.start();
                            scheduleSeekbarUpdate();
                            mFullPlaybackControls.updatePlaybackState(true);
                        }

                        mPlayer.seekTo(RecordingHandler.getInstance().getKeyMoment(keyMomentUUID).timestamp);
                    }

                }

            }

            @Override
            public void changeSelectedPinDetail(String keyMomentUUID) {

                mFullPlaybackControls.updateSelectedKeyMoment(keyMomentUUID);

            }
        });


        // Overlay shown during any metadata edit; its visibility is what isEditLayoutVisible
        // checks for back navigation.
        mEditLayout = findViewById(R.id.edit_layout);
        mFinishEditButton = findViewById(R.id.finish_edit_button);
        mFinishEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishMetadataEdit();
            }
        });

        //APPLY DARK MODE DIFFERENCES
        if (DataHandler.IS_DARK_MODE) {
            try {
                int flags = getWindow().getDecorView().getSystemUiVisibility();    // get current flag
                // Uses XOR on the current system UI flags to change the status bar icon style for
                // the dark background.
                flags ^= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;                  // use XOR here for remove LIGHT_STATUS_BAR from flags
                getWindow().getDecorView().setSystemUiVisibility(flags);

                final RelativeLayout layout = findViewById(R.id.layout);

                mTitle.setTextColor(Color.parseColor("#ffffff"));

                mFullPlaybackControls.switchToDarkMode();
                mRecordingContent.switchToDarkMode();
                mRecordingControls.switchToDarkMode();

                mEditLayout.setBackgroundColor(Color.parseColor("#18181a"));

                mBackButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                mShareButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                mStarButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));

                mProcessingLayout.setBackgroundColor(Color.parseColor("#f0000000"));
                final ImageView processingIcon = findViewById(R.id.processing_icon);
                final TextView processingTitle = findViewById(R.id.processing_title);

                processingIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
                processingTitle.setTextColor(Color.parseColor("#ffffff"));

                // Each dark variant sets the status bar and the root layout to the same color, so
                // the two blend; any other variant keeps the light status bar color set in
                // onCreate.
                if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {

                    getWindow().setStatusBarColor(Color.parseColor("#16191e"));

                    layout.setBackgroundColor(Color.parseColor("#16191e"));

                } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {

                    getWindow().setStatusBarColor(Color.parseColor("#0a0018"));

                    layout.setBackgroundColor(Color.parseColor("#0a0018"));

                } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {

                    getWindow().setStatusBarColor(Color.parseColor("#000000"));

                    layout.setBackgroundColor(Color.parseColor("#000000"));

                }
            } catch (Exception e) {
                // Any failure while restyling is reported to Crashlytics rather than crashing,
                // leaving whatever styling was already applied.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }


    }

    /**
     * Title and key-moment title edits dim the content and hand editing to the playback controls;
     * a notes edit (2) shows only the overlay, because the notes field is already being edited in
     * the content view.
     */
    private void startMetadataEdit(int editElement) {
        mCurrentMetadataEditElement = editElement;

        mEditLayout.setVisibility(View.VISIBLE);

        switch (mCurrentMetadataEditElement) {
            case EDIT_ELEMENT_RECORDING_TITLE:
                mRecordingContent.showEditModeFader();
                mFullPlaybackControls.startEditMetadata(editElement);
                break;
            case EDIT_ELEMENT_RECORDING_KEY_MOMENT_TITLE:
                mRecordingContent.showEditModeFader();
                mFullPlaybackControls.startEditMetadata(editElement);
                break;
        }
    }

    private void finishMetadataEdit() {
        // Mirrors startMetadataEdit so each element is closed by the component that opened it;
        // with -1 (no edit open) only the overlay is hidden.
        switch (mCurrentMetadataEditElement) {
            case EDIT_ELEMENT_RECORDING_TITLE:
                mRecordingContent.hideEditModeFader();
                mFullPlaybackControls.finishEditMetadata();
                break;
            case EDIT_ELEMENT_RECORDING_KEY_MOMENT_TITLE:
                mRecordingContent.hideEditModeFader();
                mFullPlaybackControls.finishEditMetadata();
                break;
            case EDIT_ELEMENT_RECORDING_NOTES:
                mRecordingContent.finishEditMetadata();
                break;
        }

        mEditLayout.setVisibility(View.GONE);
        // Reset so a second finish call, for example from back and the button in turn, closes
        // nothing further.
        mCurrentMetadataEditElement = -1;
    }

    private void hideTitle() {

        // Fades out over 100 ms; the listener then makes the views invisible so they stay hidden
        // after the animation ends.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;
        fadeOut.setDuration(100);
        fadeOut.setInterpolator(new android.view.animation.LinearInterpolator());

        mBackButton.startAnimation(fadeOut);
        // In review mode the title area holds the share and star buttons, so only the back button
        // is faded.
        if (!mIsReviewState) {
            mTitleLayout.startAnimation(fadeOut);
        }

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                mBackButton.setVisibility(View.INVISIBLE);
                if (!mIsReviewState) {
                    mTitleLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

    }

    private void showTitle() {

        // Fades in over 100 ms after a 100 ms offset, so the title returns 200 ms after the call,
        // once the pin list has had time to close.
        AlphaAnimation fadeOut = new AlphaAnimation(0.0f , 1.0f ) ;
        fadeOut.setDuration(100);
        fadeOut.setStartOffset(100);
        fadeOut.setInterpolator(new android.view.animation.LinearInterpolator());

        mBackButton.startAnimation(fadeOut);
        if (!mIsReviewState) {
            mTitleLayout.startAnimation(fadeOut);
        }

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                mBackButton.setVisibility(View.VISIBLE);
                if (!mIsReviewState) {
                    mTitleLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

    }

    private void setupMediaPlayer(){

        try {

            mPlayer = new MediaPlayer();

            // Preparation is asynchronous (prepareAsync in showProcessingState); the duration is
            // known only here, so the playback controls get it at this point.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "Player Prepared!");

                    mFullPlaybackControls.setRecordingDuration(mPlayer.getDuration());
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "Playback Completed");

                    // Sets the displayed time to the full duration and stops the tick, so the
                    // display ends exactly at the end and not at the last 30 ms sample.
                    mFullPlaybackControls.updatePlaybackState(false);
                    mFullPlaybackControls.updatePlaybackTime(mPlayer.getDuration());
                    stopSeekbarUpdate();
                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Reference from the last successful connection; it is not cleared on disconnect, and every
     * use of it first checks for null.
     */
    private NewAudioRecordService mService;
    private boolean mBound = false;
    /**
     * Casts the binder to the service's own binder type, which only works for the in-process
     * NewAudioRecordService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "NewAudioRecordService connected");
            NewAudioRecordService.AudioRecordBinder binder = (NewAudioRecordService.AudioRecordBinder) iBinder;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "NewAudioRecordService disconnected");
        }
    };

    /**
     * Each "recording_update" broadcast only signals a change; the actual values are read from the
     * bound service, so broadcasts before the connection arrives are ignored.
     */
    private BroadcastReceiver mActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mService != null) {
                updateUI(mService.getElapsedTime(),
                        mService.hasLocationIssue(),
                        mService.getLocationPlace(),
                        mService.getLocationCity());
            }
        }
    };

    /**
     * Times are in milliseconds: for example 125000 becomes 125 seconds, which formatElapsedTime
     * shows as 02:05.
     */
    private void updateUI(final int elapsedTime,
                          final boolean hasLocationIssue,
                          final String locationPlace,
                          final String locationCity) {

        mTitle.setText(DateUtils.formatElapsedTime(elapsedTime / 1000));
        mRecordingControls.updateTime(elapsedTime);
        mRecordingControls.updateLocation(locationCity, locationPlace, hasLocationIssue);

        Log.d(TAG,"recording state changed: " + RecordingHandler.getInstance().getRecordingState());

        // Time, location and key moments are refreshed on every call; only the layout switch below
        // waits for a state change.
        mRecordingContent.updateKeyMoments(RecordingHandler.getInstance().getRecordingUUID(), RecordingHandler.getInstance().getKeyMoments());

        // Broadcasts arrive repeatedly during recording, so the layout switch runs only when
        // RecordingHandler reports a new state.
        if(mRecordingState == RecordingHandler.getInstance().getRecordingState()){
            return;
        }

        mRecordingState = RecordingHandler.getInstance().getRecordingState();

        // States: 0 recording, 1 paused, 3 processing, 4 cancelled
        switch (RecordingHandler.getInstance().getRecordingState()) {

            case 0:

                // Rebinds if an earlier processing state unbound, and anchors the content above
                // the recording controls, undoing the anchor that showProcessingState sets.
                if (!mBound) {
                    Intent intent = new Intent(this, NewAudioRecordService.class);
                    mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRecordingContent.getLayoutParams();

                    params.addRule(RelativeLayout.ABOVE, R.id.recording_controls);
                    mRecordingContent.setLayoutParams(params);

                }

                mIsReviewState = false;

                mRecordingStopped = false;

                mTitleLayout.setVisibility(View.VISIBLE);

                mShareButton.setVisibility(View.GONE);
                mStarButton.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mFullPlaybackControls.setVisibility(View.GONE);
                mRecordingControls.setVisibility(View.VISIBLE);
                mRecordingControls.updateState("recording");

                break;

            // Same layout as recording (state 0) except that the controls are told they are
            // paused.
            case 1:

                if (!mBound) {
                    Intent intent = new Intent(this, NewAudioRecordService.class);
                    mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRecordingContent.getLayoutParams();

                    params.addRule(RelativeLayout.ABOVE, R.id.recording_controls);
                    mRecordingContent.setLayoutParams(params);

                }

                mIsReviewState = false;

                mRecordingStopped = false;

                mTitleLayout.setVisibility(View.VISIBLE);

                mShareButton.setVisibility(View.GONE);
                mStarButton.setVisibility(View.GONE);
                mProcessingLayout.setVisibility(View.GONE);
                mFullPlaybackControls.setVisibility(View.GONE);
                mRecordingControls.setVisibility(View.VISIBLE);
                mRecordingControls.updateState("paused");

                break;

            case 3:

                // Marks in DataHandler that a recording has completed and blocks the cancel
                // dialog, since processing cannot be cancelled.
                DataHandler.getInstance().hasSuccessfulRecordingOccured = true;
                mRecordingStopped = true;

                showProcessingState();

                // The service is no longer needed once processing starts, so the binding is
                // released here instead of waiting for onStop.
                if (mBound) {
                    unbindService(mConnection);
                    mBound = false;
                }


                break;

            case 4:

                // Only unblocks back navigation; onRecordingCancelled finishes the activity
                // itself.
                mRecordingStopped = true;

                break;

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // An open pin details list consumes the menu action first, so home closes the list before
        // it can leave the screen.
        if (mRecordingContent.isPinsDetailsListVisible()){
            mRecordingContent.hidePinsDetailsList();
            return true;
        }

        if (menuItem != null && menuItem.getItemId() == android.R.id.home) {

            // While capture is still live, home asks for confirmation through the cancel dialog
            // instead of leaving.
            if (!mRecordingStopped){
                CancelRecordingDialogFragment dialog = CancelRecordingDialogFragment.newInstance("");
                dialog.show(getFragmentManager(), "dialog");
            }else{
                onBackPressed();
            }

            return true;
        }

        return super.onOptionsItemSelected(menuItem);

    }

    @Override
    public void onBackPressed() {

        // Back closes layers in order: pin details list first, then an open metadata edit, and
        // only then the screen itself.
        if (mRecordingContent != null && mRecordingContent.isPinsDetailsListVisible()){

            //Restoring the title items
            showTitle();
            mRecordingContent.hidePinsDetailsList();
            mFullPlaybackControls.updateSelectedKeyMoment(null);

        }else if (isEditLayoutVisible()) {
            finishMetadataEdit();
        }else{

            if (mRecordingStopped) {

                FragmentManager fm = getSupportFragmentManager();
                // Pops support fragments first, so the activity finishes only when none are
                // stacked.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    super.onBackPressed();
                }

            }else{
                // Leaving during capture always needs confirmation; a confirmed cancel arrives as
                // Event_RecordingCancelled.
                CancelRecordingDialogFragment dialog = CancelRecordingDialogFragment.newInstance("");
                dialog.show(getFragmentManager(), "dialog");
            }

        }

    }

    private boolean isEditLayoutVisible() {
        return (mEditLayout != null && mEditLayout.getVisibility() == View.VISIBLE);
    }

    private void updateRecordingState(String action) {

        if (mService == null) return;

        int targetState;

        // Action strings from RecordingControls are mapped to internal codes: "pause" to 0,
        // "resume" to 1, "stop" to 2 and "cancel" to 3. Any other string becomes -1, which matches
        // no case below and does nothing.
        switch (action) {

            case "pause":
                targetState = 0;
                break;

            case "cancel":
                targetState = 3;
                break;
            case "resume":
                targetState = 1;
                break;
            case "stop":
                targetState = 2;
                break;
            default:
                targetState = -1;
                break;
        }

        switch (targetState) {

            case 0:

                mService.pauseRecording();
                break;

            case 3:

                // Cancelling and stopping both mark the last recording as finished in DataHandler;
                // pause and resume leave that flag unchanged.
                mService.cancelRecording();

                DataHandler.getInstance().setLastRecordingWasFinished(true);
                break;
            case 1:

                mService.resumeRecording();
                break;
            case 2:
                mService.stopRecording();

                DataHandler.getInstance().setLastRecordingWasFinished(true);
                break;
        }

    }

    private void showProcessingState() {

        mTitleLayout.setVisibility(View.INVISIBLE);
        mProcessingLayout.setVisibility(View.VISIBLE);

        // Spins the processing icon counter-clockwise around its centre, one turn per 1500 ms,
        // repeating until the view is hidden.
        RotateAnimation rotateAnimation = new RotateAnimation(360,0,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1500);
        rotateAnimation.setRepeatCount(-1);

        ImageView icon = findViewById(R.id.processing_icon);
        icon.startAnimation(rotateAnimation);

        mRecordingControls.setVisibility(View.GONE);
        mFullPlaybackControls.setVisibility(View.VISIBLE);

        // The content is re-anchored above the playback controls that are now visible; state 0 and
        // 1 anchor it back if recording resumes.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRecordingContent.getLayoutParams();

        params.addRule(RelativeLayout.ABOVE, R.id.full_playback_controls);
        mRecordingContent.setLayoutParams(params);

        try {

            // Reset lets the player take a new data source even if it was used before;
            // prepareAsync then calls onPrepared, which passes the duration on.
            mPlayer.reset();
            mPlayer.setDataSource(RecordingHandler.getInstance().getRecordingModel().localLocation);
            mPlayer.prepareAsync();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Playback Player issue! " + e.getMessage());
        }

        // Keeps the processing overlay visible for at least 500 ms before review mode replaces it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                showReviewState();

            }
        }, 500);

    }

    private void showReviewState() {

        // Without a recording model the overlay stays up and review mode is not entered.
        if (RecordingHandler.getInstance().getRecordingModel() == null) {
            Log.e(TAG, "No recording model found!");
            return;
        }

        mIsReviewState = true;

        mProcessingLayout.setVisibility(View.GONE);

        mShareButton.setVisibility(View.VISIBLE);
        mStarButton.setVisibility(View.VISIBLE);

        mFullPlaybackControls.showRecordingData();
        // Review mode shows the recording's data and hides the speed selector in the playback
        // controls.
        mFullPlaybackControls.hidePlaybackSpeed();

        mRecordingContent.setIsRecordingOngoing(false);

    }

    private void scheduleSeekbarUpdate() {

        // Cancels any running tick first, so repeated play calls never leave two ticks updating at
        // once.
        stopSeekbarUpdate();
        if (!mExecutorService.isShutdown()) {
            // The tick runs on the executor thread but only posts mUpdateProgressTask, so the
            // player and views are touched on the UI thread; first run after 30 ms, then every 30
            // ms.
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL, PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
        }


    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // Cancels without interrupting, so a tick that is already running can finish posting
            // its update.
            mScheduleFuture.cancel(false);
        }
    }

    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updatePlaybackProgress();
        }
    };

    private void updatePlaybackProgress() {
        // The player is nulled in onDestroy, and a tick posted just before can still arrive
        // afterwards.
        if (mPlayer == null) {
            return;
        }

        Log.d(TAG, "UPDATE PROGRESS " + mPlayer.getCurrentPosition());

        mFullPlaybackControls.updatePlaybackTime(mPlayer.getCurrentPosition());

    }

    /**
     * Delivered on the posting thread. It marks the recording stopped so no second cancel prompt
     * appears, asks the service to cancel, clears RecordingHandler and closes the screen.
     */
    @Subscribe
    public void onRecordingCancelled(Event_RecordingCancelled event_recordingCancelled){

        mRecordingStopped = true;
        updateRecordingState("cancel");

        RecordingHandler.getInstance().cancelRecording();

        finish();

    }

    @Subscribe
    public void onKeyMomentDeleted(final Event_KeyMomentDeleted event_keyMomentDeleted){

        // Events may be posted from any thread, so handler and view updates are moved to the UI
        // thread; failures go to Crashlytics instead of crashing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    RecordingHandler.getInstance().deleteKeyMoment(event_keyMomentDeleted.getKeyMomentUuid());

                    // Deletion closes the pin details list context, so the title is faded back in
                    // before the moment is removed from both views.
                    showTitle();

                    mRecordingContent.deleteKeyMoment(event_keyMomentDeleted.getKeyMomentUuid());
                    mFullPlaybackControls.deleteKeyMoment(event_keyMomentDeleted.getKeyMomentUuid());

                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

    }

    @Subscribe
    public void onShareInProgress(Event_ShareInProgress share){

        // Only one progress dialog is kept: the previous one is dismissed before a dialog for the
        // new share state is shown.
        if (mShareInProgressDialog != null){
            mShareInProgressDialog.dismiss();
        }

        mShareInProgressDialog = ShareInProgressDialogFragment.newInstance(share.getState(), share.getShareType());

        mShareInProgressDialog.show(getFragmentManager(),
                "dialog");

    }

    @Subscribe
    public void onShareLinkAvailable(Event_ShareLinkAvailable shareEvent){

        // The link is ready, so the progress dialog is closed and cleared, letting a later share
        // start fresh.
        if (mShareInProgressDialog != null){

            mShareInProgressDialog.dismiss();
            mShareInProgressDialog = null;

        }

        // The model being shared is looked up by the id DataHandler stores for the current share;
        // if it is missing, no share sheet is opened.
        Recording_Model recordingModel = DataHandler.getInstance().getRecordingModels().get(DataHandler.getInstance().getCurrentSharedRecordingModelId());
        if (recordingModel == null) return;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, recordingModel.title + " - Brisanex Sound Recording");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I’m sharing my sound recording of " + recordingModel.title + " with you! Please click here to listen: " + shareEvent.getShortLink() + " ");
        shareIntent.setType("text/plain");

        // Broadcast that the chooser fires when a target is picked, carrying the share event id.
        // FLAG_UPDATE_CURRENT replaces extras in an existing PendingIntent with the same request
        // code 0, so the latest event id is sent.
        Intent receiver = new Intent(this, ShareBroadcastReceiver.class);
        receiver.putExtra("com.brisanex.audiorecorder.receivers.ShareBroadcastReceiver.share_event_id", shareEvent.getShareEventId());
        receiver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);

        // The chooser with an IntentSender callback is used on API 23 and up; on older versions
        // the share is recorded in DataHandler and analytics right away, before the chooser opens.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            // For this one manufacturer the share is recorded immediately as well, in addition to
            // handing the callback to the chooser.
            if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                DataHandler.getInstance().addOwnSharedRecording(DataHandler.getInstance().getCurrentSharedRecordingModelId());
                AnalyticsHandler.getInstance().logRecordingSharedExternallyHelper(recordingModel, null, shareEvent.getShareEventId());
            }

            startActivity(Intent.createChooser(shareIntent, getString(R.string.generic_share_it_via), pendingIntent.getIntentSender()));
        } else {
            AnalyticsHandler.getInstance().logRecordingSharedExternallyHelper(recordingModel, null, shareEvent.getShareEventId());
            DataHandler.getInstance().addOwnSharedRecording(DataHandler.getInstance().getCurrentSharedRecordingModelId());

            startActivity(Intent.createChooser(shareIntent, getString(R.string.generic_share_it_via)));
        }

    }


    private void initDebugComponent() {

    }
}
