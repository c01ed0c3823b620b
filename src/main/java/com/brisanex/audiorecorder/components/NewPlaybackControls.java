/*
 * Builds a media player view with two faces: a compact mini player (title, subtitle, play/pause, a
 * 10-second rewind, a seek bar and key-moment markers) and a full-screen layout made of a
 * RecordingContent list, a FullPlaybackControls panel and an action bar with share, star and
 * overflow menu. The host calls setActivity, then setIsOwnRecording, and then onConnected once the
 * activity's MediaControllerCompat exists. From that point the registered callback feeds metadata
 * and playback state into the handlers that fill both faces. A single-thread scheduler ticks every
 * 20 ms and posts to a main-thread Handler, which moves the seek bar by extrapolating from the
 * last cached playback state. The mIsOwnRecording flag selects between two data sources for every
 * branch: RecordingHandler and DataHandler for the user's own recordings, and shared or album
 * models for anyone else's.
 */
package com.brisanex.audiorecorder.components;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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
import com.brisanex.audiorecorder.datalayer.RecordingHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.datalayer.SharedRecordingHandler;
import com.brisanex.audiorecorder.datalayer.SmartCollectionHandler;
import com.brisanex.audiorecorder.fragments.dialogs.DeleteRecordingDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.PremiumFeatureDialogFragment;
import com.brisanex.audiorecorder.helpers.DarkModeHelper;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.receivers.ShareBroadcastReceiver;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NewPlaybackControls extends RelativeLayout {

    private static final String TAG = "NewPlaybackControls";
    private static final String SHOWCASE_ID = "showcaseId";

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the view. Progress ticks posted here therefore run on that thread and may touch
     * views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Produces the timing ticks only and never touches views itself. onDetachedFromWindow shuts it
     * down, and from then on scheduleSeekbarUpdate schedules nothing because it checks isShutdown
     * first.
     */
    private final ScheduledExecutorService mExecutorService =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle to the repeating tick task that is currently scheduled. scheduleSeekbarUpdate
     * replaces it and stopSeekbarUpdate cancels it. It stays null until the first schedule.
     */
    private ScheduledFuture<?> mScheduleFuture;
    /**
     * The period and the initial delay are both 20 ms, which gives about 50 progress refreshes per
     * second while playback runs.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 20;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 20;

    /**
     * Set by onPlaybackStateChanged and by updatePlaybackState whenever a non-null state arrives.
     * updateProgress extrapolates the position from it, and the key-moment play handler reads its
     * state to decide whether to start playback. It is null until the first state is delivered.
     */
    private PlaybackStateCompat mLastPlaybackState;

    /**
     * Holds the mini player controls. It is also the parent that key-moment markers are added to
     * and removed from.
     */
    private RelativeLayout mMiniPlayerLayout;

    private RelativeLayout mFullscreenLayout;
    private RecordingContent mRecordingContent;
    private FullPlaybackControls mFullPlaybackControls;

    private ProgressBar mLoading;
    /**
     * Duration in milliseconds, taken from the metadata's duration key. It serves as the seek bar
     * maximum, as the position shown on STOPPED, and as the divisor when markers are placed.
     * Example: a 3-minute recording gives 180000.
     */
    private int mRecordingDuration;

    /**
     * Records which metadata field is being edited. The value -1 means no edit, 0 and 1 are edited
     * inside FullPlaybackControls, and 2 is the recording notes. finishMetadataEdit dispatches on
     * it and then resets it to -1.
     */
    private int mCurrentMetadataEditElement = -1;

    private TextView mTitle;
    private TextView mDescription;
    private ImageButton mPlayPauseButton;
    private ImageButton mRewindButton;
    private SeekBar mSeekBar;

    private RelativeLayout mProgressbarLayout;
    private ProgressBar mShareProgressBar;
    private ImageView mShareAction;
    private ImageView mStar;
    private ImageView mMore;

    private RelativeLayout mEditLayout;
    private ImageView mFinishEditButton;

    private LinearLayout mControllers;

    // Content for playback speed
    private FloatingActionButton mPlaybackSpeedButton;
    private RelativeLayout mPlaybackSpeedLayout;
    private TextView mPlaybackSpeedText;

    // All data shared between mini player and full screen player
    private String mCurrentMediaId = "";

    /**
     * Set only through setActivity. The metadata and state handlers return early while it is null.
     */
    private AppCompatActivity mActivity = null;

    // Recording
    private Recording_Model mRecordingModel;

    // Own recording
    private boolean mIsOwnRecording;
    /**
     * Markers currently attached to mMiniPlayerLayout. updateMiniPlayerKeyMoments replaces the
     * whole list, and deleteKeyMoment removes single entries, so the list and the layout's
     * children must stay in step.
     */
    private List<Component_KeyMoment> mKeyMomentComponents = new ArrayList<>();

    // Shared recording
    private SharedRecording_Model mSharedRecordingModel;
    /**
     * Assigned the shared model's own keyMoments list, not a copy, in the shared-model branch of
     * onMetadataChanged. onKeyMomentPlayClicked searches it by uuid. The album branch does not
     * update it.
     */
    private ArrayList<KeyMoment_Model> mSharedKeyMomentModels = new ArrayList<>();

    // Owner info
    private TextView mOwnerName;
    private ImageView mOwnerAvatar;

    /**
     * Each of the three constructors ends in init, so the layout is inflated whichever way the
     * view is created. The attribute set passed to init is not read there.
     */
    public NewPlaybackControls(Context context) {
        super(context);
        init(null);
    }

    public NewPlaybackControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NewPlaybackControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Must be called with a non-null activity before playback is used, because every transport
     * command resolves its controller through this activity. RecordingContent also receives the
     * activity's support fragment manager here.
     */
    public void setActivity(AppCompatActivity activity) {
        mActivity = activity;
        mRecordingContent.setFragmentManager(mActivity.getSupportFragmentManager());
    }

    /**
     * Chooses between the own-recording and shared-recording paths in metadata handling, menus,
     * editing and key-moment playback. onMetadataChanged reads this flag, so set it before
     * metadata is delivered.
     */
    public void setIsOwnRecording(boolean isOwnRecording) {
        mIsOwnRecording = isOwnRecording;
    }

    /**
     * Order matters: the layout must be inflated before the init methods look up their views, and
     * switchToDarkMode comes last because it recolors fields that all three init methods assign.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.new_playback_controls, this);
        initBottomComponentLayout();
        initFullscreenLayout();
        initActionBar();

        // The static dark-mode flag is read only once, at construction. Later theme changes need
        // an explicit call to switchToDarkMode or switchToLightMode.
        if (DataHandler.IS_DARK_MODE) {
            switchToDarkMode();
        }
    }

    private void initBottomComponentLayout() {
        mMiniPlayerLayout = findViewById(R.id.component_layout);
        mTitle = findViewById(R.id.title);
        mDescription = findViewById(R.id.description);
        mPlayPauseButton = findViewById(R.id.play_pause);
        mRewindButton = findViewById(R.id.rewind);
        mSeekBar = findViewById(R.id.seekBar);
        // The seek bar works in milliseconds because its maximum is set to the recording duration
        // in onMetadataChanged.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and also for setProgress calls from updateProgress and
                // rewind. That keeps the full-screen time display in step with every tick.
                mFullPlaybackControls.updatePlaybackTime(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ticks are paused while the thumb is held so that the updater does not pull the
                // thumb back to the playback position mid-drag.
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only when the user releases the thumb, so dragging issues one
                // seekTo instead of a seek for every intermediate value. Ticks resume afterwards.
                MediaControllerCompat.getMediaController(mActivity).getTransportControls().seekTo(seekBar.getProgress());
                scheduleSeekbarUpdate();
            }
        });

        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads a fresh state from the controller rather than the cached
                // mLastPlaybackState. A null state is treated as STATE_NONE, so the first press
                // with no session state starts playback.
                PlaybackStateCompat stateObj = MediaControllerCompat.getMediaController(mActivity)
                        .getPlaybackState();
                final int state = stateObj == null ? PlaybackStateCompat.STATE_NONE : stateObj.getState();
                Log.d("DEBUG", "Playback Control pressed in state " + state);

                // States outside these two groups, such as ERROR, fall out of the switch with no
                // action.
                switch (state) {
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_NONE:
                        NewPlaybackControls.this.playMedia();
                        scheduleSeekbarUpdate();
                        // The full-screen button is flipped at once rather than waiting for the
                        // controller's state callback to confirm the change.
                        mFullPlaybackControls.updatePlaybackState(true);
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_CONNECTING:
                        NewPlaybackControls.this.pauseMedia();
                        stopSeekbarUpdate();
                        mFullPlaybackControls.updatePlaybackState(false);
                        break;
                }
            }
        });

        mRewindButton.setOnClickListener(view -> {
            // Jumps back 10000 ms, clamped at zero. Example: progress 25000 becomes 15000, while
            // progress 8000 or exactly 10000 fails the greater-than-zero test and seeks to 0.
            int rewindPosition = 0;

            // Check if rewind bar would go below zero and make that the new rewind bar then.
            if (mSeekBar.getProgress() - 10000 > 0) {
                rewindPosition = mSeekBar.getProgress() - 10000;
            }

            MediaControllerCompat.getMediaController(mActivity).getTransportControls().seekTo(rewindPosition);

            // Both displays are set straight away so the UI shows the new position before the next
            // tick or state update arrives.
            mFullPlaybackControls.updatePlaybackTime(rewindPosition);
            mSeekBar.setProgress(rewindPosition);
            scheduleSeekbarUpdate();
        });

    }

    private void initFullscreenLayout() {
        mFullscreenLayout = findViewById(R.id.full_screen_playback_layout);
        mRecordingContent = findViewById(R.id.recording_content);
        // The content list gets 72 dp of padding, converted to pixels by DataHandler.
        mRecordingContent.setContentListPadding(DataHandler.getInstance().dpToPx(72));
        // Bridges events from the recording content list to FullPlaybackControls, RecordingHandler
        // and the transport controls.
        mRecordingContent.setListener(new RecordingContent.RecordingContentListener() {
            @Override
            public void recordingNotesEditStarted() {
                // Notes are edit element 2. startMetadataEdit has no case for 2, so it only shows
                // the edit layout, and it ignores the call entirely for shared recordings.
                startMetadataEdit(2);
            }

            @Override
            public void updateRecordingNotes(String recordingNotes) {
                // The new notes text is not used here. Finishing with element 2 lets
                // RecordingContent complete the notes edit itself.
                finishMetadataEdit();
            }

            @Override
            public void updateKeyMomentNote(String momentUuid, String momentNote) {
                // The note is stored through RecordingHandler under the key moment's uuid.
                RecordingHandler.getInstance().updateKeyMomentNote(momentUuid, momentNote);
            }

            @Override
            public void showPinDetailsList(String momentUuid) {
                // Showing, changing and hiding the pin details all route to the same selection
                // call. A null uuid, as in hidePinDetailsList, clears the selection.
                mFullPlaybackControls.updateSelectedKeyMoment(momentUuid);
            }

            @Override
            public void changeSelectedPinDetail(String keyMomentUuid) {
                mFullPlaybackControls.updateSelectedKeyMoment(keyMomentUuid);
            }

            @Override
            public void hidePinDetailsList() {
                mFullPlaybackControls.updateSelectedKeyMoment(null);
            }

            @Override
            public void onKeyMomentPlayClicked(String keyMomentUuid) {
                // Start playback - check if currently playing, if not then start new one
                if (mIsOwnRecording) {
                    if (RecordingHandler.getInstance().getKeyMoment(keyMomentUuid) != null) {
                        // Playback starts only when the last known state is not PLAYING, and the
                        // seek to the moment's timestamp follows. A key moment can therefore be
                        // jumped to both while playing and while paused. This line reads
                        // mLastPlaybackState, so a state must already have been delivered.
                        if (mLastPlaybackState.getState() != PlaybackStateCompat.STATE_PLAYING) {
                            playMedia();
                            scheduleSeekbarUpdate();
                            mFullPlaybackControls.updatePlaybackState(true);
                        }

                        // The timestamp is in milliseconds, the same unit as the seek bar.
                        int keyMomentTimestamp = RecordingHandler.getInstance().getKeyMoment(keyMomentUuid).timestamp;
                        MediaControllerCompat.getMediaController(mActivity).getTransportControls().seekTo(keyMomentTimestamp);
                    }
                } else {
                    KeyMoment_Model keyMoment_model = null;
                    // The scan has no break, so if uuids repeat, the last matching entry wins.
                    for (KeyMoment_Model keyMomentModel : mSharedKeyMomentModels) {
                        if (keyMomentModel.uuid.equals(keyMomentUuid)) {
                            keyMoment_model = keyMomentModel;
                        }
                    }

                    // A uuid that is not in the shared list is ignored, and playback is left
                    // untouched.
                    if (keyMoment_model == null) {
                        return;
                    }

                    if (mLastPlaybackState.getState() != PlaybackStateCompat.STATE_PLAYING) {
                        playMedia();
                        scheduleSeekbarUpdate();
                        mFullPlaybackControls.updatePlaybackState(true);
                    }

                    MediaControllerCompat.getMediaController(mActivity).getTransportControls().seekTo(keyMoment_model.timestamp);
                }
            }
        });

        // Lets the full-screen panel drive transport, ticks and key-moment updates through this
        // view.
        mFullPlaybackControls = findViewById(R.id.full_playback_controls);
        mFullPlaybackControls.setListener(new FullPlaybackControls.FullPlaybackControlsListener() {
                                              @Override
                                              public void sendStopSeekbarUpdate() {
                                                  stopSeekbarUpdate();
                                              }

                                              @Override
                                              public void sendScheduleSeekbarUpdate() {
                                                  scheduleSeekbarUpdate();
                                              }

                                              @Override
                                              public void seekTo(int position) {
                                                  // After seeking, the mini seek bar is moved and
                                                  // ticks are restarted so that both players show the
                                                  // new position immediately.
                                                  MediaControllerCompat.getMediaController(mActivity)
                                                          .getTransportControls().seekTo(position);
                                                  mSeekBar.setProgress(position);
                                                  scheduleSeekbarUpdate();
                                              }

                                              @Override
                                              public void togglePlayPause() {
                                                  // Unlike the mini player's button, a null state does
                                                  // nothing here, and NONE and CONNECTING are not
                                                  // handled.
                                                  PlaybackStateCompat state = MediaControllerCompat.getMediaController(mActivity)
                                                          .getPlaybackState();
                                                  if (state != null) {
                                                      Log.d(TAG, "TOGGLE - " + state.getState());
                                                      final MediaControllerCompat.TransportControls controls = MediaControllerCompat
                                                              .getMediaController(mActivity).getTransportControls();
                                                      switch (state.getState()) {
                                                          case PlaybackStateCompat.STATE_PLAYING: // fall through
                                                          case PlaybackStateCompat.STATE_BUFFERING:
                                                              Log.d(TAG, "TOGGLE - PAUSE");
                                                              controls.pause();
                                                              stopSeekbarUpdate();
                                                              mFullPlaybackControls.updatePlaybackState(false);
                                                              break;
                                                          case PlaybackStateCompat.STATE_PAUSED:
                                                          case PlaybackStateCompat.STATE_STOPPED:
                                                              // Track play event for recording
                                                              if (mRecordingModel != null) {
                                                                  if (mIsOwnRecording) {
                                                                      if (TextUtils.isEmpty(AnalyticsHandler.getInstance().getCurrentRecordingId())
                                                                              || !AnalyticsHandler.getInstance().getCurrentRecordingId().equals(mRecordingModel.uuid)) {
                                                                          String playbackId = UUID.randomUUID().toString();
                                                                          AnalyticsHandler.getInstance().logRecordingPlaybackStarted(
                                                                                  mRecordingModel,
                                                                                  DataHandler.getInstance().getUserId(),
                                                                                  DataHandler.getInstance().getUserId(),
                                                                                  playbackId,
                                                                                  "own",
                                                                                  null
                                                                          );
                                                                      }
                                                                  }
                                                              }
                                                              Log.d(TAG, "TOGGLE - PLAY");
                                                              controls.play();
                                                              scheduleSeekbarUpdate();
                                                              mFullPlaybackControls.updatePlaybackState(true);
                                                              break;
                                                      }
                                                  }
                                              }

                                              @Override
                                              public void selectKeyMoment(String keyMomentUuid) {
                                                  // Forwards the selection from the full-screen panel
                                                  // to the content list.
                                                  mRecordingContent.selectKeyMoment(keyMomentUuid);
                                              }

                                              @Override
                                              public void updateKeyMoments() {
                                                  // Refreshes both the full-screen list and the mini
                                                  // player markers from RecordingHandler, which holds
                                                  // own-recording data.
                                                  mRecordingContent.updateKeyMoments(
                                                          RecordingHandler.getInstance().getRecordingUUID(),
                                                          RecordingHandler.getInstance().getKeyMoments()
                                                  );
                                                  updateMiniPlayerKeyMoments(RecordingHandler.getInstance().getKeyMoments());
                                              }

                                              @Override
                                              public void updateKeyMomentPosition(int keyMomentPosition, int newKeyMomentPosition) {
                                                  mRecordingContent.updateKeyMomentPosition(keyMomentPosition, newKeyMomentPosition);
                                              }

                                              @Override
                                              public void updateSelectedKeyMoment(String uuid) {
                                                  mRecordingContent.updateSelectedKeyMoment(uuid);
                                                  // The selection goes to the content list, and then
                                                  // every mini marker is rebuilt from
                                                  // RecordingHandler's key moments.
                                                  updateMiniPlayerKeyMoments(RecordingHandler.getInstance().getKeyMoments());
                                              }

                                              @Override
                                              public void updateKeyMomentTimestamp(String uuid, int timestamp) {
                                                  // The new timestamp is stored through
                                                  // RecordingHandler. The mini markers are not moved
                                                  // here.
                                                  RecordingHandler.getInstance().updateKeyMomentTimestamp(uuid, timestamp);
                                              }

                                              @Override
                                              public void startMetadataEdit(int metadataId) {
                                                  // Qualified with the outer class because this
                                                  // interface method has the same name. An unqualified
                                                  // call would invoke itself.
                                                  NewPlaybackControls.this.startMetadataEdit(metadataId);
                                              }

                                              @Override
                                              public void finishMetadataEdit() {
                                                  NewPlaybackControls.this.finishMetadataEdit();
                                              }

                                              @Override
                                              public void showPremiumFeatureDialog() {
                                                  // The dialog is created with an empty string
                                                  // argument and shown through the support fragment
                                                  // manager.
                                                  PremiumFeatureDialogFragment fragment = PremiumFeatureDialogFragment.newInstance("");
                                                  fragment.show(mActivity.getSupportFragmentManager(), "dialog");
                                              }
                                          }
        );

        // The edit overlay is visible only while a metadata edit is in progress, and
        // isEditLayoutVisible reports that state.
        mEditLayout = findViewById(R.id.edit_layout);
        mFinishEditButton = findViewById(R.id.finish_edit_button);
        // Ends whichever element mCurrentMetadataEditElement names. With no edit active it only
        // hides the overlay.
        mFinishEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finishMetadataEdit();
            }
        });
    }

    /**
     * Refreshes the cached shared model only when the given uuid matches the one already held.
     * With no cached model or a different uuid the call does nothing. The uuid argument must be
     * non-null because equals is called on it.
     */
    public void updateSharedRecordingModel(String sharedRecordingUuid) {
        if (mSharedRecordingModel == null) {
            return;
        }

        if (!sharedRecordingUuid.equals(mSharedRecordingModel.uuid)) {
            return;
        }

        // Replaced by the current object from DataHandler's map, which is null if that uuid is no
        // longer in the map.
        mSharedRecordingModel = DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingUuid);
    }

    private void initActionBar() {
        mShareProgressBar = (ProgressBar) findViewById(R.id.share_progressbar);
        mShareAction = findViewById(R.id.share);
        mShareAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to looking up the recording by the current media id. If neither the
                // field nor the lookup yields a model, the click does nothing.
                if (mRecordingModel == null) {
                    mRecordingModel = DataHandler.getInstance().getRecordingModels().get(mCurrentMediaId);
                    if (mRecordingModel == null) {
                        return;
                    }
                }

                // The uuid is recorded as the current shared recording before either branch runs.
                DataHandler.getInstance().setCurrentSharedRecordingModelId(mRecordingModel.uuid);

                // When signed in, the share goes through ShareHandler and the share icon is
                // swapped for a spinner until hideShareProgressBar restores it.
                if (DataHandler.getInstance().isUserSignedIn()) {
                    ShareHandler.getInstance().startRecordingShare(mActivity, mRecordingModel);

                    mShareAction.setVisibility(GONE);
                    mShareProgressBar.setVisibility(VISIBLE);
                } else {
                    // When signed out, the local audio file is sent as an ACTION_SEND attachment
                    // through the system chooser.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);

                    File attachmentFile = new File(mRecordingModel.localLocation);
                    // Without a local file there is nothing to attach, so a toast is shown
                    // instead.
                    if (attachmentFile.exists()) {
                        final String mimetype = "audio/aac";
                        sendIntent.setType(mimetype);
                        // The authority is the package name plus ".fileprovider". It has to match
                        // a FileProvider declared for the app, or getUriForFile throws.
                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                mActivity,
                                getContext().getPackageName() + ".fileprovider",
                                attachmentFile)
                        );
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing recording: " + mRecordingModel.title);
                        // Subject and body text carry the recording title for apps that use these
                        // extras.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, please listen to my Brisanex recording of '" + mRecordingModel.title + "'. Click on the attachment to listen.");

                        // Callback intent that receives the chooser result
                        Intent callbackIntent = new Intent(mActivity, ShareBroadcastReceiver.class);
                        callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single broadcast
                        // PendingIntent across shares and updates it each time.
                        PendingIntent pIntent = PendingIntent.getBroadcast(mActivity, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Above API 22 the chooser receives the IntentSender, so
                        // ShareBroadcastReceiver is told which target was picked. On older levels
                        // the share is counted as soon as the chooser opens.
                        if(Build.VERSION.SDK_INT > 22) {
                            // On Huawei devices the share is logged right away
                            if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                                AnalyticsHandler.getInstance().logRecordingSentHelper(mRecordingModel, null);
                                DataHandler.getInstance().addOwnSharedRecording(mRecordingModel.uuid);
                            }

                            if (DataHandler.getInstance().isUserSignedIn()) {
                                mActivity.startActivity(Intent.createChooser(sendIntent,"Share Recording", pIntent.getIntentSender()));
                            } else {
                                mActivity.startActivity(Intent.createChooser(sendIntent,"Send Recording", pIntent.getIntentSender()));
                            }
                        } else {
                            // On older android versions the share is logged right away
                            AnalyticsHandler.getInstance().logRecordingSentHelper(mRecordingModel, null);
                            DataHandler.getInstance().addOwnSharedRecording(mRecordingModel.uuid);

                            if (DataHandler.getInstance().isUserSignedIn()) {
                                mActivity.startActivity(Intent.createChooser(sendIntent,"Share Recording"));
                            } else {
                                mActivity.startActivity(Intent.createChooser(sendIntent,"Send Recording"));
                            }
                        }
                    } else {
                        // The message shown is the string resource for demo recordings that cannot
                        // be shared.
                        Toast.makeText(mActivity, R.string.generic_demo_recording_not_shareable, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mStar = findViewById(R.id.star);
        mStar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The starred state is looked up for RecordingHandler's current recording, not for
                // mCurrentMediaId. The icon and toast are updated before the new state is stored.
                boolean isRecordingStarred = SmartCollectionHandler.getInstance().isRecordingStarred(RecordingHandler.getInstance().getRecordingUUID());
                if( !isRecordingStarred ) {
                    mStar.setImageResource(R.drawable.ic_star_24px);
                    Toast.makeText(mActivity, R.string.generic_added_to_starred_recordings, Toast.LENGTH_SHORT).show();
                    // Add to starred recordings
                    SmartCollectionHandler.getInstance().updateStarredRecordings(RecordingHandler.getInstance().getRecordingUUID(), true);
                } else {
                    mStar.setImageResource(R.drawable.ic_star_border_24px);
                    Toast.makeText(mActivity, R.string.generic_removed_from_starred_recordings, Toast.LENGTH_SHORT).show();
                    // Remove from starred recordings
                    SmartCollectionHandler.getInstance().updateStarredRecordings(RecordingHandler.getInstance().getRecordingUUID(), false);
                }
            }
        });

        mMore = findViewById(R.id.more);
        mMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("DEBUG", "Popup menu opened");

                // DarkModeHelper supplies a popup menu anchored to the overflow button.
                PopupMenu popup = DarkModeHelper.getPopupMenu(getContext(), mMore);

                // Inflate different menus depending on the recording type
                if (mIsOwnRecording) {
                    // An own recording whose model has not been loaded shows no menu.
                    if (mRecordingModel == null) {
                        return;
                    }

                    // Own recordings get one of three menus: demo, no local file, which omits
                    // cropping, or the full menu.
                    if (mRecordingModel.isDemoRecording) {
                        popup.getMenuInflater().inflate(R.menu.full_screen_player_options_demo, popup.getMenu());
                    } else {
                        if (TextUtils.isEmpty(mRecordingModel.localLocation)) {
                            // No local file, so cropping is not available
                            popup.getMenuInflater().inflate(R.menu.full_screen_player_options_no_crop, popup.getMenu());
                        } else {
                            // Normal case when recording is available
                            popup.getMenuInflater().inflate(R.menu.full_screen_player_options, popup.getMenu());
                        }
                    }
                } else {
                    // Shared recordings get only a notification toggle, whose wording depends on
                    // the current mute flag.
                    if (mSharedRecordingModel == null) {
                        return;
                    }

                    if (mSharedRecordingModel.notificationsMuted) {
                        popup.getMenuInflater().inflate(R.menu.full_screen_player_enable_notifications, popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.full_screen_player_mute_notifications, popup.getMenu());
                    }
                }

                // The item listener is attached after show(), which works because items can only
                // be clicked later.
                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Edit, collection, crop and delete use mRecordingModel. The two
                        // notification actions use mSharedRecordingModel. Each item id only
                        // appears in the menu built for the matching recording type.
                        switch (item.getItemId()) {
                            case R.id.action_edit:
                                startMetadataEdit(0);
                                break;
                            // The cast requires the hosting activity to be a MainActivity.
                            case R.id.action_create_add_to_collection:
                                ((MainActivity)mActivity).showAddToAlbumBottomSheetDialog(mRecordingModel.uuid);
                                break;
                            case R.id.action_crop:
                                // Playback is stopped before the editor opens, and the recording's
                                // uuid is passed as the "recordingId" extra.
                                MediaControllerCompat.getMediaController(mActivity).getTransportControls().stop();
                                Intent intent = new Intent(getContext(), EditRecordingActivity.class);
                                intent.putExtra("recordingId", mRecordingModel.uuid);
                                getContext().startActivity(intent);
                                break;
                            case R.id.action_mute_notifications:
                                // The second argument is the new muted flag: true mutes and false
                                // enables notifications.
                                SharedRecordingHandler.getInstance().changeNotificationsSettings(mSharedRecordingModel.uuid, true);
                                break;
                            case R.id.action_enable_notifications:
                                SharedRecordingHandler.getInstance().changeNotificationsSettings(mSharedRecordingModel.uuid, false);
                                break;
                            case R.id.action_delete:
                                DeleteRecordingDialogFragment deleteRecordingDialogFragment =
                                        DeleteRecordingDialogFragment.newInstance(mRecordingModel.uuid);
                                // This dialog goes through the platform fragment manager, not the
                                // support fragment manager used elsewhere.
                                deleteRecordingDialogFragment.show(mActivity.getFragmentManager(), "dialog");
                                break;
                            default:
                                break;
                        }
                        // Every click, including unmatched ids, is reported as handled.
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Updates controller view with the current MediaSession.
     */
    public void onConnected() {
        // Call this after the activity's MediaControllerCompat has been set. With no controller,
        // nothing is wired up.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
        if (controller != null) {
            // The current metadata and state are applied by hand before the callback is
            // registered, so the UI reflects a session that was already playing without waiting
            // for a change.
            onMetadataChanged(controller.getMetadata());
            onPlaybackStateChanged(controller.getPlaybackState());

            controller.registerCallback(mCallback);

            // updates initial progress
            updateProgress();
            // re-scheduled the auto update progress task
            PlaybackStateCompat stateObj = controller.getPlaybackState();
            // Ticks restart only when the session is playing or buffering. A paused session keeps
            // the position set by updateProgress.
            if (stateObj != null && (stateObj.getState() == PlaybackStateCompat.STATE_PLAYING
                    || stateObj.getState() == PlaybackStateCompat.STATE_BUFFERING)) {
                scheduleSeekbarUpdate();
            }
        }
    }

    private void scheduleSeekbarUpdate() {
        // The previous task is cancelled first so that only one repeating task exists. Repeated
        // calls would otherwise stack extra 20 ms tickers.
        stopSeekbarUpdate();
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The executor thread only posts. updateProgress runs on the Handler's
                            // thread, because views must be changed on that thread.
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // cancel(false) does not interrupt a tick that is running, and a tick already posted
            // to the Handler can still run. onDetachedFromWindow also clears those pending posts.
            mScheduleFuture.cancel(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Teardown runs in order: stop scheduling, drop posted ticks, stop receiving session
        // callbacks, then shut the executor down.
        super.onDetachedFromWindow();
        stopSeekbarUpdate();
        mHandler.removeCallbacks(mUpdateProgressTask);
        if (mActivity != null) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
            if (controller != null) {
                controller.unregisterCallback(mCallback);
            }
        }
        // Shutdown is permanent for this instance, so ticks do not come back if the view is
        // attached again.
        mExecutorService.shutdown();
    }

    /**
     * Receives session changes once onConnected registers it, and onDetachedFromWindow unregisters
     * it.
     */
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d("DEBUG", "Received playback state change to state " + state.getState() + " " + state.getPlaybackSpeed());

            // Both handlers run for every state. The first drives the mini player icon and ticks,
            // and the second drives the full-screen panel and its loading indicator.
            NewPlaybackControls.this.onPlaybackStateChanged(state);

            NewPlaybackControls.this.updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A null metadata update is ignored, so the previous recording's display stays as it
            // was.
            if (metadata == null) {
                return;
            }
            Log.d("DEBUG", "Received metadata state change to mediaId= " + metadata.getDescription().getMediaId()
                    + " title= " + metadata.getDescription().getTitle());

            NewPlaybackControls.this.onMetadataChanged(metadata);
        }
    };

    /**
     * Fills both players for the media id in the metadata. Which branch runs depends on
     * mIsOwnRecording and on where the id is found.
     */
    private void onMetadataChanged(MediaMetadataCompat metadata) {
        Log.d(TAG, "onMetadataChanged "+metadata);
        if (mActivity == null) {
            Log.w(TAG, "onMetadataChanged called when getActivity null, "
                    + "this shouldn't happen if the callback was properly unregistered. Ignoring.");
            return;
        }

        if (metadata == null) {
            return;
        }

        // Any exception inside the block is recorded to Crashlytics and logged. The views may then
        // be left partly updated.
        try {
            mCurrentMediaId = metadata.getDescription().getMediaId();

            String title = "";
            String description = "";

            // In shared mode, DataHandler's shared recordings are tried first and album recordings
            // second. If neither has the id, the title and subtitle are cleared to empty strings.
            if (!mIsOwnRecording) {
                if (DataHandler.getInstance().getSharedRecordingModels().get(mCurrentMediaId) != null) {
                    SharedRecording_Model sharedRecordingModel = DataHandler.getInstance().getSharedRecordingModels().get(mCurrentMediaId);

                    title = sharedRecordingModel.title;
                    description = "from " + sharedRecordingModel.ownerName;
                    // This list is what onKeyMomentPlayClicked searches when a shared key moment
                    // is played.
                    mSharedKeyMomentModels = sharedRecordingModel.keyMoments;

                    // The duration is cast to int milliseconds and must be set before the markers
                    // are placed, because their positions divide by it.
                    int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    mRecordingDuration = duration;
                    mSeekBar.setMax(duration);

                    updateMiniPlayerKeyMoments(sharedRecordingModel.keyMoments);

                    mFullPlaybackControls.setRecordingDuration(duration);
                    mFullPlaybackControls.showSharedRecordingData(
                            sharedRecordingModel.title,
                            sharedRecordingModel.ownerName,
                            sharedRecordingModel.ownerPhotoUrl,
                            sharedRecordingModel.keyMoments
                    );

                    mRecordingContent.showSharedRecordingData(
                            sharedRecordingModel.uuid,
                            sharedRecordingModel.keyMoments,
                            sharedRecordingModel.description
                    );

                    // Share, star and overflow actions are hidden for recordings owned by others.
                    mShareAction.setVisibility(GONE);
                    mStar.setVisibility(GONE);
                    mMore.setVisibility(GONE);
                } else if (AlbumHandler.getInstance().getAlbumRecording(mCurrentMediaId) != null) {
                    Recording_Model recordingModel = AlbumHandler.getInstance().getAlbumRecording(mCurrentMediaId);

                    title = recordingModel.title;
                    description = recordingModel.place;

                    int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                    mRecordingDuration = duration;
                    mSeekBar.setMax(duration);

                    // Album recordings use the shared presentation with the recording's owner name
                    // and avatar.
                    updateMiniPlayerKeyMoments(recordingModel.keyMoments);

                    mFullPlaybackControls.setRecordingDuration(duration);
                    mFullPlaybackControls.showSharedRecordingData(
                            recordingModel.title,
                            recordingModel.ownerName,
                            recordingModel.ownerAvatar,
                            recordingModel.keyMoments);

                    mRecordingContent.showSharedRecordingData(
                            recordingModel.uuid,
                            recordingModel.keyMoments,
                            recordingModel.description
                    );

                    mShareAction.setVisibility(View.GONE);
                    mStar.setVisibility(View.GONE);
                    mMore.setVisibility(View.GONE);
                }
            } else {
                // The model is handed to RecordingHandler, and the getRecordingUUID and
                // getKeyMoments calls below then read from it, so this assignment has to come
                // first.
                mRecordingModel = DataHandler.getInstance().getRecordingModels().get(mCurrentMediaId);
                RecordingHandler.getInstance().setRecordingModel(mRecordingModel);

                title = mRecordingModel.title;
                description = mRecordingModel.place;

                int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                mRecordingDuration = duration;
                mSeekBar.setMax(duration);

                updateMiniPlayerKeyMoments(RecordingHandler.getInstance().getKeyMoments());

                mFullPlaybackControls.setRecordingDuration(duration);
                mFullPlaybackControls.showRecordingData();

                mRecordingContent.showRecordingData(
                        RecordingHandler.getInstance().getRecordingUUID(),
                        RecordingHandler.getInstance().getKeyMoments()
                );

                // Demo recordings cannot be shared, so their share action is hidden, while the
                // star and overflow actions stay visible.
                if (mRecordingModel.isDemoRecording) {
                    mShareAction.setVisibility(GONE);
                } else {
                    mShareAction.setVisibility(VISIBLE);
                }
                mStar.setVisibility(VISIBLE);
                // The star icon shows the stored starred state for this recording.
                if (SmartCollectionHandler.getInstance().isRecordingStarred(RecordingHandler.getInstance().getRecordingUUID())) {
                    mStar.setImageResource(R.drawable.ic_star_24px);
                } else {
                    mStar.setImageResource(R.drawable.ic_star_border_24px);
                }
                mMore.setVisibility(VISIBLE);
            }

            // The text is set once, after whichever branch ran.
            mTitle.setText(title);
            mDescription.setText(description);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "onMetadataChange Exception: "+e.getMessage());
        }
    }

    /**
     * Updates the mini player from a new session state and caches that state for updateProgress.
     */
    private void onPlaybackStateChanged(PlaybackStateCompat state) {
        Log.d("DEBUG", "------------------- onPlaybackStateChanged " + state);
        if (mActivity == null) {
            Log.w("DEBUG", "onPlaybackStateChanged called when getActivity null, "
                    + "this should not happen if the callback was properly unregistered. Ignoring.");
            return;
        }
        if (state == null) {
            return;
        }
        mLastPlaybackState = state;

        // When true, the button shows the play icon. PLAYING, BUFFERING, ERROR and any unlisted
        // state show the pause icon.
        boolean enablePlay = false;

        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                scheduleSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                stopSeekbarUpdate();
                enablePlay = true;
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                // Move the progress to the end of the recording
                mSeekBar.setProgress(mRecordingDuration);
                mFullPlaybackControls.updatePlaybackTime(mRecordingDuration);
                stopSeekbarUpdate();
                enablePlay = true;
                break;
            case PlaybackStateCompat.STATE_ERROR:
                Log.e("DEBUG", "error playbackstate: " + state.getErrorMessage());
                // The session's error message is shown in a long toast. The tick schedule is left
                // as it was.
                Toast.makeText(getContext(), state.getErrorMessage(), Toast.LENGTH_LONG).show();
                break;
        }

        if (enablePlay) {
            mPlayPauseButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
        } else {
            mPlayPauseButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_pause_black_24dp));
        }
    }

    /**
     * A single shared Runnable instance, which lets removeCallbacks find and drop posted ticks.
     */
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Estimates the current position without querying the controller. When paused or buffering it
     * uses the reported position as is.
     */
    private void updateProgress() {
        if (mLastPlaybackState == null) {
            return;
        }
        long currentPosition = mLastPlaybackState.getPosition();
        if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Calculate the elapsed time between the last position update and now and unless
            // paused, we can assume (delta * speed) + current position is approximately the
            // latest position. This ensure that we do not repeatedly call the getPlaybackState()
            // on MediaControllerCompat.
            long timeDelta = SystemClock.elapsedRealtime() -
                    mLastPlaybackState.getLastPositionUpdateTime();
            // Elapsed time is scaled by the app-wide speed setting, not by the state's own speed.
            // Example: position 5000 reported 300 ms ago at a setting of 1.5 gives 5000 + 450 =
            // 5450.
            currentPosition += (int) timeDelta * DataHandler.PLAYBACK_PARAM_SPEED;
        }

        // The seek bar clamps values above its maximum, while the full-screen time receives the
        // raw estimate.
        mSeekBar.setProgress((int) currentPosition);
        mFullPlaybackControls.updatePlaybackTime((int) currentPosition);
    }

    /**
     * Sends play through the activity's controller and does nothing when there is no controller.
     */
    private void playMedia() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
        if (controller != null) {
            if (controller.getPlaybackState() != null) {
                controller.getPlaybackState().getPlaybackState();
            }
            controller.getTransportControls().play();
        }
    }

    /**
     * Sends pause through the activity's controller and does nothing when there is no controller.
     */
    private void pauseMedia() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
        if (controller != null) {
            controller.getTransportControls().pause();
        }
    }

    private void stopMedia() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(mActivity);
        if (controller != null) {
            controller.getTransportControls().stop();
        }
    }

    // Fullscreen handling
    public void fullScreenExpanded() {
    }

    /**
     * Reports whether the content list is currently showing pin details.
     */
    public boolean isPinsDetailsListVisible() {
        return mRecordingContent.isPinsDetailsListVisible();
    }

    /**
     * Hiding the list also clears the full-screen selection so that both panels agree.
     */
    public void hidePinsDetailsList() {
        mRecordingContent.hidePinsDetailsList();
        mFullPlaybackControls.updateSelectedKeyMoment(null);
    }

    /**
     * True while a metadata edit is in progress, since the overlay is shown only between
     * startMetadataEdit and finishMetadataEdit.
     */
    public boolean isEditLayoutVisible() {
        return mEditLayout.getVisibility() == VISIBLE;
    }

    /**
     * Full-screen counterpart of onPlaybackStateChanged. It toggles the loading layout and the
     * play state on FullPlaybackControls and also caches the state and adjusts ticks.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }

        mLastPlaybackState = state;

        switch (state.getState()) {
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_NONE:
                // STOPPED, NONE and PAUSED all hide loading, stop ticks and show the play state.
                mFullPlaybackControls.showLoadingLayout(false);
                stopSeekbarUpdate();
                mFullPlaybackControls.updatePlaybackState(false);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                mFullPlaybackControls.showLoadingLayout(false);
                stopSeekbarUpdate();
                mFullPlaybackControls.updatePlaybackState(false);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                mFullPlaybackControls.showLoadingLayout(false);
                scheduleSeekbarUpdate();
                mFullPlaybackControls.updatePlaybackState(true);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                // Buffering shows the loading layout and holds ticks so that the estimate does not
                // run ahead while no audio is playing.
                mFullPlaybackControls.showLoadingLayout(true);
                stopSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                // An error keeps the loading layout visible. The mini player's toast reports the
                // message.
                mFullPlaybackControls.showLoadingLayout(true);
                break;
            default:
                Log.w("DEBUG", "Unhandled state " + state.getState());
        }
    }

    /**
     * Shared recordings cannot be edited. Ids 0 and 1 fade the content and hand editing to
     * FullPlaybackControls. Any other id, including the notes id 2, only records the element and
     * shows the overlay.
     */
    public void startMetadataEdit(int metadataId) {
        if (!mIsOwnRecording) {
            return;
        }

        mCurrentMetadataEditElement = metadataId;

        mEditLayout.setVisibility(VISIBLE);

        // Elements 0 and 1 are edited in the full playback controls, 2 is the recording notes
        switch (metadataId) {
            case 0: {
                mRecordingContent.showEditModeFader();
                mFullPlaybackControls.startEditMetadata(metadataId);
            } break;
            case 1: {
                mRecordingContent.showEditModeFader();
                mFullPlaybackControls.startEditMetadata(metadataId);
            } break;
        }
    }

    public void finishMetadataEdit() {
        if (!mIsOwnRecording) {
            return;
        }

        // Dispatches on the element that is being edited. With -1 or an unknown value only the
        // overlay is hidden.
        switch (mCurrentMetadataEditElement) {
            case 0: {
                mRecordingContent.hideEditModeFader();
                mFullPlaybackControls.finishEditMetadata();
            } break;
            case 1: {
                mRecordingContent.hideEditModeFader();
                mFullPlaybackControls.finishEditMetadata();
            } break;
            case 2: {
                mRecordingContent.finishEditMetadata();
            } break;
        }

        mEditLayout.setVisibility(GONE);
        // Reset so that a second finish call is a plain overlay hide.
        mCurrentMetadataEditElement = -1;
    }

    /**
     * Undoes the signed-in share state: the share icon comes back and the spinner is hidden.
     */
    public void hideShareProgressBar() {
        mShareAction.setVisibility(VISIBLE);
        mShareProgressBar.setVisibility(GONE);
    }

    /**
     * Rebuilds every marker: existing markers are detached and a fresh one is built for each
     * model. The list must be non-null, and an empty list leaves no markers.
     */
    private void updateMiniPlayerKeyMoments(ArrayList<KeyMoment_Model> keyMoments) {
        for (Component_KeyMoment component : mKeyMomentComponents) {
            mMiniPlayerLayout.removeView(component);
        }

        mKeyMomentComponents = new ArrayList<>();

        if (keyMoments.size() == 0) {
            return;
        }

        for (KeyMoment_Model keyMomentModel : keyMoments) {
            addMiniPlayerKeyMomentComponent(keyMomentModel);
        }
    }

    private void addMiniPlayerKeyMomentComponent(KeyMoment_Model keyMomentModel) {
        Component_KeyMoment.ComponentType type = Component_KeyMoment.ComponentType.COMPACT;

        if (mIsOwnRecording) {
            type = Component_KeyMoment.ComponentType.DETAILED;
        } else {
            type = Component_KeyMoment.ComponentType.SHARED;
        }

        // Create the component and set data; the mini player always uses the compact type
        Component_KeyMoment component = new Component_KeyMoment(mActivity, Component_KeyMoment.ComponentType.COMPACT);
        // The mini player uses the compact marker type whichever recording type is shown.
        component.setKeyMomentModel(keyMomentModel);
        // Added before its layout params are read, because addView gives the child RelativeLayout
        // params that the cast below relies on.
        mMiniPlayerLayout.addView(component);

        // The marker's fraction of the duration is mapped onto the display width. Example:
        // timestamp 30000 in a 120000 ms recording on a 1080 px display gives 270 px. With a zero
        // duration the division yields infinity and the int margin becomes Integer.MAX_VALUE.
        double translation = (double) keyMomentModel.timestamp / (double) mRecordingDuration * DataHandler.getDisplayWidth();

        // Position the component along the mini player by its timestamp
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) component.getLayoutParams();
        // The marker is lifted 38 dp and moved 15 dp to the left of its computed position.
        layoutParams.topMargin = DataHandler.getInstance().dpToPx(-38);
        layoutParams.setMarginStart((int) (translation - DataHandler.getInstance().dpToPx(15)));
        component.setLayoutParams(layoutParams);

        // Tracked so that the next rebuild or deleteKeyMoment can detach it.
        mKeyMomentComponents.add(component);
    }

    /**
     * Removes the key moment from the content list, from the full-screen panel and from the mini
     * player. Only the first marker with a matching uuid is removed.
     */
    public void deleteKeyMoment(String keyMomentUuid) {
        mRecordingContent.deleteKeyMoment(keyMomentUuid);
        mFullPlaybackControls.deleteKeyMoment(keyMomentUuid);

        // Delete from the mini player structure
        Iterator<Component_KeyMoment> iterator = mKeyMomentComponents.iterator();

        while (iterator.hasNext()) {
            Component_KeyMoment keyMomentComponent = iterator.next();
            String componentUuid = keyMomentComponent.getKeyMomentUuid();
            // Each marker's uuid must be non-null because equals is called on it.
            if (componentUuid.equals(keyMomentUuid)) {
                mMiniPlayerLayout.removeView(keyMomentComponent);
                iterator.remove();
                break;
            }
        }
    }

    /**
     * The background color depends on DataHandler.DARK_MODE_VARIANT. A variant other than the
     * three named ones leaves the backgrounds unchanged while text, icons and child panels are
     * still recolored.
     */
    public void switchToDarkMode() {
        View bg = findViewById(R.id.bg);
        LinearLayout content = findViewById(R.id.content);

        if (DataHandler.DARK_MODE_VARIANT.equals("darkGray")) {
            bg.setBackgroundColor(Color.parseColor("#16191e"));
            content.setBackgroundColor(Color.parseColor("#16191e"));
            mFullscreenLayout.setBackgroundColor(Color.parseColor("#16191e"));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("darkIndigo")) {
            bg.setBackgroundColor(Color.parseColor("#0a0018"));
            content.setBackgroundColor(Color.parseColor("#0a0018"));
            mFullscreenLayout.setBackgroundColor(Color.parseColor("#0a0018"));
        } else if (DataHandler.DARK_MODE_VARIANT.equals("black")) {
            bg.setBackgroundColor(Color.parseColor("#000000"));
            content.setBackgroundColor(Color.parseColor("#000000"));
            mFullscreenLayout.setBackgroundColor(Color.parseColor("#000000"));
        }


        // Text, icon, seek bar and edit-overlay colors are the same for all three variants.
        mTitle.setTextColor(Color.parseColor("#ffffff"));
        mDescription.setTextColor(Color.parseColor("#7f838b"));

        mPlayPauseButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mRewindButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));

        mSeekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#4f4ebc")));

        ImageView collapse = findViewById(R.id.collapse_button);
        collapse.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));

        mShareProgressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mShareAction.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mStar.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        mMore.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));

        mEditLayout.setBackgroundColor(Color.parseColor("#18181a"));

        // Action bar
        mFullPlaybackControls.switchToDarkMode();

        // The child panels are switched last so that they apply their own dark styling.
        mRecordingContent.switchToDarkMode();
    }

    /**
     * Applies a single fixed light palette, with no variants, and forwards the switch to both
     * child panels.
     */
    public void switchToLightMode() {
        View bg = findViewById(R.id.bg);
        bg.setBackgroundColor(Color.parseColor("#ffffff"));

        LinearLayout content = findViewById(R.id.content);
        content.setBackgroundColor(Color.parseColor("#ffffff"));

        mFullscreenLayout.setBackgroundColor(Color.parseColor("#ffffff"));


        mTitle.setTextColor(Color.parseColor("#000000"));
        mDescription.setTextColor(Color.parseColor("#747880"));

        mPlayPauseButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#000000")));
        mRewindButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#000000")));

        mSeekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#290873")));

        ImageView collapse = findViewById(R.id.collapse_button);
        collapse.setImageTintList(ColorStateList.valueOf(Color.parseColor("#353946")));

        mShareProgressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#290873")));
        mShareAction.setImageTintList(ColorStateList.valueOf(Color.parseColor("#333A46")));
        mStar.setImageTintList(ColorStateList.valueOf(Color.parseColor("#333A46")));
        mMore.setImageTintList(ColorStateList.valueOf(Color.parseColor("#333A46")));

        mEditLayout.setBackgroundColor(Color.parseColor("#290873"));

        // Action bar
        mFullPlaybackControls.switchToLightMode();

        mRecordingContent.switchToLightMode();
    }
}
