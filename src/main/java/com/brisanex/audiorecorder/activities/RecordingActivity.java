/*
 * Drives the screen for one recording made by AudioRecordService. onCreate starts the service on a
 * fresh launch, and onStart binds to it and listens for "recording_update" broadcasts, each of
 * which pulls the current values from the bound service into updateUI. updateUI refreshes the
 * timer, location and key moment count on every call, but changes the layout only when the numeric
 * state changes: from recording and paused, through finishing, to a finished screen where the
 * title and description can be edited and the recording shared. Buttons reach the service through
 * updateRecording. EventBus events, registered between onStart and onStop, handle cancelling and
 * the share flow.
 */
package com.brisanex.audiorecorder.activities;

import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.components.PulsatorLayout;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.ShareHandler;
import com.brisanex.audiorecorder.events.Event_RecordingCancelled;
import com.brisanex.audiorecorder.events.Event_ShareInProgress;
import com.brisanex.audiorecorder.events.Event_ShareLinkAvailable;
import com.brisanex.audiorecorder.fragments.dialogs.CancelRecordingDialogFragment;
import com.brisanex.audiorecorder.fragments.dialogs.ShareInProgressDialogFragment;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.receivers.ShareBroadcastReceiver;
import com.brisanex.audiorecorder.services.AudioRecordService;
import com.crashlytics.android.Crashlytics;

import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class RecordingActivity extends AppCompatActivity {

    /**
     * Passed to startMetaDataEdit to choose which edit field gets focus; any other value, such as
     * the -1 from the tap-to-edit label, focuses neither field.
     */
    private static final int EDIT_TITLE_TEXT = 0;
    private static final int EDIT_DESCRIPTION_TEXT = 1;
    /**
     * Key given to MaterialShowcaseView.singleUse, which remembers it so the share hint is shown
     * only once under this ID.
     */
    private static final String SHOWCASE_ID = "share";

    /**
     * True once the recording has ended, was cancelled or could not start. While it is false, both
     * the back key and the toolbar home button open the cancel dialog instead of leaving.
     */
    private boolean mRecordingStopped = false;

    private TextView mRecordingTimer;
    private RelativeLayout mRecordingIndicatorLayout;
    private PulsatorLayout mPulsatorLayout;
    private TextView mRecordingCreatedText;
    private ImageView mLocationIndicator;
    private TextView mLocationPlace;
    private TextView mLocationCity;
    /**
     * Captured in onCreate so that updateUI can restore the city text color after showing the
     * location error color.
     */
    private ColorStateList mLocationCityDefaultColors;
    private TextView mKeyMoments;
    private ProgressBar mStoringRecordingProgressBar;
    private Toolbar mToolbar;

    private TextView mTapToEditTitle;
    private TextView mRecordingTitle;
    private EditText mEditRecordingTitle;
    private TextView mRecordingDescription;
    private EditText mEditRecordingDescription;

    private ImageView mFinishEditButton;
    private RelativeLayout mControlButtonsLayout;
    private RelativeLayout mEditLayout;
    private FloatingActionButton mAddKeyMomentButton;
    private FloatingActionButton mStopRecordButton;
    private FloatingActionButton mPauseRecordButton;

    private CardView mSharedCardView;

    private boolean mShowShareOnboarding;
    /**
     * Set only when updateUI reaches state 3. While it is empty, the finish-edit listener returns
     * before touching any model.
     */
    private String mRecordingUUID = "";
    /**
     * -1 means no state has been applied yet, so the first updateUI call with a real state always
     * runs the layout switch. onSaveInstanceState also compares against -1.
     */
    private int mRecordingState = -1;

    /*Service connections*/
    private AudioRecordService mService;
    /**
     * Result of bindService in onStart. It is cleared on every unbind, in state 3 and in onStop,
     * so unbindService is not called twice, which would throw IllegalArgumentException.
     */
    private boolean mBound = false;
    /**
     * Kept so that a newer progress event or the finished share link can dismiss the dialog
     * currently shown.
     */
    private ShareInProgressDialogFragment mShareInProgressDialog;

    /**
     * Connection to the AudioRecordService, which hands out its instance through its binder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d("DEBUG", "AudioRecordService connected");
            // Cast the IBinder and get the AudioRecordService instance
            AudioRecordService.AudioRecordBinder binder = (AudioRecordService.AudioRecordBinder) service;
            // Nothing in this activity sets mService back to null, so after unbinding or a
            // disconnect the last instance stays reachable, and onStart uses it before a new
            // binding completes.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("DEBUG", "AudioRecordService disconnected");
        }
    };

    /**
     * The broadcast intent itself is never read; every value is pulled from the bound service.
     * Broadcasts that arrive before onServiceConnected are therefore dropped by the null check.
     */
    private BroadcastReceiver mActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mService == null)
                return;

            updateUI(
                    mService.getRecordingUUID(),
                    mService.getRecordingState(),
                    mService.getTitle(),
                    mService.getElapsedTime(),
                    mService.hasLocationIssue(),
                    mService.getLocationPlace(),
                    mService.getLocationCity(),
                    mService.getAddedKeyMoments()
            );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DEBUG", "************************* ON CREATE");

        // FLAG_KEEP_SCREEN_ON keeps the display awake while this screen is shown. Drawing system
        // bar backgrounds, with translucent status cleared, is what lets setStatusBarColor take
        // effect.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(getResources().getColor(R.color.colorBrisaNexPurple));
        setContentView(R.layout.activity_recording);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Read from the launching intent, defaulting to false. It decides in state 3 whether the
        // share showcase is shown.
        mShowShareOnboarding = getIntent().getBooleanExtra("showShareOnboarding", false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // Without recording permission, the remaining views are never looked up and no service is
        // started. Marking the recording stopped lets back leave directly, and onStart and onStop
        // skip the receiver and binding by the same check.
        if (!DataHandler.getInstance().canStartRecording()) {
            Toast.makeText(this, "Can't start recording because of missing permissions!", Toast.LENGTH_SHORT).show();
            mRecordingStopped = true;
            return;
        }

        mRecordingTimer = (TextView) findViewById(R.id.recording_timer);
        mRecordingIndicatorLayout = (RelativeLayout) findViewById(R.id.recording_indicator_layout);
        mPulsatorLayout = (PulsatorLayout) findViewById(R.id.pulsator);

        mLocationIndicator = (ImageView) findViewById(R.id.location_indicator);
        mLocationPlace = (TextView) findViewById(R.id.location_place);
        mLocationCity = (TextView) findViewById(R.id.location_city);
        mLocationCityDefaultColors = mLocationCity.getTextColors();
        mKeyMoments = (TextView) findViewById(R.id.key_moments);

        mRecordingCreatedText = (TextView) findViewById(R.id.recording_created_text);
        mStoringRecordingProgressBar = (ProgressBar) findViewById(R.id.recording_storing_progressbar);


        mTapToEditTitle = (TextView) findViewById(R.id.tap_to_edit);
        mTapToEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 opens both edit fields without focusing either one.
                startMetaDataEdit(-1);
            }
        });
        mRecordingTitle = (TextView) findViewById(R.id.recording_title);
        mRecordingTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMetaDataEdit(EDIT_TITLE_TEXT);
            }
        });
        mEditRecordingTitle = (EditText) findViewById(R.id.edit_recording_title);

        mRecordingDescription = (TextView) findViewById(R.id.recording_description);
        mRecordingDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMetaDataEdit(EDIT_DESCRIPTION_TEXT);
            }
        });
        mEditRecordingDescription = (EditText) findViewById(R.id.edit_recording_description);

        mEditLayout = (RelativeLayout) findViewById(R.id.edit_layout);
        mFinishEditButton = (ImageView) findViewById(R.id.finish_edit_button);
        // Leaves edit mode by copying both edit fields back into the labels. Then, if a stored
        // model exists for the UUID, it logs the change and saves the title and description to the
        // model, the service and DataHandler.
        mFinishEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //hide keyboard
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditRecordingTitle.getWindowToken(), 0);

                //make UI changes
                mEditLayout.setVisibility(View.GONE);

                // The label texts are read before being overwritten, so analytics can report the
                // values shown before this edit.
                final String oldTitle = mRecordingTitle.getText().toString();
                mRecordingTitle.setVisibility(View.VISIBLE);
                mRecordingTitle.setText(mEditRecordingTitle.getText().toString());
                mEditRecordingTitle.setVisibility(View.INVISIBLE);
                final String oldDescription = mRecordingDescription.getText().toString();
                mRecordingDescription.setVisibility(View.VISIBLE);
                mRecordingDescription.setText(mEditRecordingDescription.getText().toString());
                mEditRecordingDescription.setVisibility(View.INVISIBLE);

                //handle data
                if (TextUtils.isEmpty(mRecordingUUID))
                    return;

                // Nothing is logged or saved when DataHandler has no model under this UUID.
                Recording_Model recording = DataHandler.getInstance().getRecordingModels().get(mRecordingUUID);
                if (recording == null)
                    return;

                // The placeholder "Add description" is stored as an empty description. For
                // example, leaving the placeholder untouched saves "", while the label still shows
                // the placeholder.
                final String newDescription = mRecordingDescription.getText().toString().equals("Add description") ? "" : mRecordingDescription.getText().toString();

                //analytics
                Map<AnalyticsHandler.RecordingField, AnalyticsHandler.ChangeType> changeTypes = new TreeMap<>();
                // Change types compare the stored model values with the new ones, while the old
                // values logged below come from the labels as they were before editing.
                changeTypes.put(AnalyticsHandler.RecordingField.TITLE, AnalyticsHandler.ChangeType.compare(recording.title, mRecordingTitle.getText().toString()));
                changeTypes.put(AnalyticsHandler.RecordingField.DESCRIPTION, AnalyticsHandler.ChangeType.compare(recording.description, newDescription));
                Map<AnalyticsHandler.RecordingValue, String> recordingValues = new TreeMap<>();
                recordingValues.put(AnalyticsHandler.RecordingValue.OLD_TITLE, oldTitle);
                recordingValues.put(AnalyticsHandler.RecordingValue.NEW_TITLE, mRecordingTitle.getText().toString());
                recordingValues.put(AnalyticsHandler.RecordingValue.OLD_DESCRIPTION, oldDescription);
                recordingValues.put(AnalyticsHandler.RecordingValue.NEW_DESCRIPTION, mRecordingDescription.getText().toString());
                // The geotag cannot be edited on this screen, so the old and new geotag names are
                // built from the same place and city text.
                recordingValues.put(AnalyticsHandler.RecordingValue.OLD_GEOTAG_NAME, mLocationPlace.getText().toString() + ", " + mLocationCity.getText().toString());
                recordingValues.put(AnalyticsHandler.RecordingValue.NEW_GEOTAG_NAME, mLocationPlace.getText().toString() + ", " + mLocationCity.getText().toString());
                // oldRecording is the same object as recording, so the log call must come before
                // the title and description are assigned below; otherwise it would see the new
                // values.
                Recording_Model oldRecording = recording;
                AnalyticsHandler.getInstance().logRecordingMetadataEdit(oldRecording, changeTypes, recordingValues);

                //do changes
                recording.title = mRecordingTitle.getText().toString();
                recording.description = newDescription;

                if (mService != null)
                    mService.setTitle(mRecordingTitle.getText().toString());

                DataHandler.getInstance().updateRecording(recording, true);
            }
        });

        mControlButtonsLayout = (RelativeLayout) findViewById(R.id.control_buttons_layout);
        mAddKeyMomentButton = (FloatingActionButton) findViewById(R.id.addKeyMoment);
        mAddKeyMomentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DEBUG", "KM - Add Key Moment");
                if (mService == null)
                    return;
                // The string names the button as the source of the key moment. The tap does
                // nothing while the service is not connected.
                mService.addKeyMoment("key_moment_button");
            }
        });

        mStopRecordButton = (FloatingActionButton) findViewById(R.id.stopRecord);
        mStopRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRecording("stop");
            }
        });

        mPauseRecordButton = (FloatingActionButton) findViewById(R.id.pauseRecord);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Pausing a recording is not supported below Android N
            mPauseRecordButton.setVisibility(View.GONE);
        } else {
            // Toggles on the service's current state: 0 pauses and hides the key moment button,
            // and any other state resumes and shows it again. The icon is switched here at once
            // and set again by updateUI when the new state arrives through a broadcast.
            mPauseRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mService == null)
                        return;

                    // State 0: currently recording
                    if (mService.getRecordingState() == 0) {
                        mAddKeyMomentButton.setVisibility(View.INVISIBLE);
                        mPauseRecordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fiber_manual_record_white_24dp));
                        updateRecording("pause");
                    } else {
                        mAddKeyMomentButton.setVisibility(View.VISIBLE);
                        mPauseRecordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
                        updateRecording("resume");
                    }
                }
            });
        }

        mSharedCardView = (CardView) findViewById(R.id.share_cardview);
        mSharedCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing starts only for a model stored under mRecordingUUID, which is assigned
                // when state 3 is reached.
                if (DataHandler.getInstance().getRecordingModels().get(mRecordingUUID) != null) {
                    ShareHandler.getInstance().startRecordingShare(RecordingActivity.this, DataHandler.getInstance().getRecordingModels().get(mRecordingUUID));
                }
            }
        });

        // After recreation the service is not started again; the UI is rebuilt from the values
        // onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            Log.d("DEBUG", "************************* ON LOAD SAVED INSTANCE STATE " + savedInstanceState.getInt("recordingState"));
            // State 4 is saved on its own when the service had already reset to -1, so every other
            // argument is filled with blanks and zeros.
            if (savedInstanceState.getInt("recordingState") == 4) {
                this.updateUI(
                        "",
                        savedInstanceState.getInt("recordingState"),
                        "",
                        0,
                        false,
                        "",
                        "",
                        0
                );
            } else {
                // Bundle.getInt returns 0 for a missing key. A bundle saved while no service was
                // connected is therefore restored as state 0 with null strings.
                this.updateUI(
                        savedInstanceState.getString("recordingUUID"),
                        savedInstanceState.getInt("recordingState"),
                        savedInstanceState.getString("title"),
                        savedInstanceState.getInt("elapsedTime"),
                        savedInstanceState.getBoolean("hasLocationIssue"),
                        savedInstanceState.getString("locationPlace"),
                        savedInstanceState.getString("locationCity"),
                        savedInstanceState.getInt("keyMomentsCount")
                );
            }
        } else {
            // Fresh launch only: the service is started with an initiating_action extra, and
            // onStart then binds to it.
            Log.d("DEBUG", "************************* STARTING NEW RECORDING ");
            Crashlytics.log("Start recording from RecordingActivity");
            Intent intent = new Intent(this, AudioRecordService.class);
            intent.putExtra("initiating_action", "recording_button");
            startService(intent);
        }

        if ("release".equals("debug") || "release".equals("experiment")) {
            TextView textView = (TextView) findViewById(R.id.recording_settings);
            textView.setVisibility(View.VISIBLE);
            String audiosource;
            // Maps the configured MediaRecorder audio source to a label for the settings text; any
            // source other than the four listed shows as "undefined".
            switch (DataHandler.getInstance().getAudioSource()) {
                case MediaRecorder.AudioSource.DEFAULT:
                    audiosource = "DEFAULT";
                    break;
                case MediaRecorder.AudioSource.MIC:
                    audiosource = "MIC";
                    break;
                case MediaRecorder.AudioSource.CAMCORDER:
                    audiosource = "CAMCORDER";
                    break;
                case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                    audiosource = "VOICE RECOGNITION";
                    break;
                default:
                    audiosource = "undefined";
                    break;

            }
            textView.setText(
                    "Encoding bitrate " + DataHandler.getInstance().getAudioEncodingBitRate()
                            + " sampling rate " + DataHandler.getInstance().getAudioSamplingRate()
                            + "\nAudio source: " + audiosource
            );
        }
    }

    /**
     * Applies one snapshot of the recording. Timer, location and key moment text are refreshed on
     * every call. The visibility switch runs only when recordingState differs from the last state
     * applied, so repeated broadcasts within one state do not restart the pulse animation or show
     * the onboarding again.
     */
    private void updateUI(String recordingUUID, int recordingState, String title, int elapsedTime, boolean hasLocationIssue, String locationPlace, String locationCity, int keyMomentsCount) {

        // elapsedTime is in milliseconds, and integer division drops the remainder. For example,
        // 65900 becomes 65 seconds and shows as 01:05.
        mRecordingTimer.setText(DateUtils.formatElapsedTime(elapsedTime/1000));

        // While the location issue is set, the place text keeps whatever it showed before; only
        // the city line switches to the error text and color.
        if (hasLocationIssue) {
            // Location is not yet received and there was a previous error
            mLocationCity.setText("Location not found");
            mLocationCity.setTextColor(Color.parseColor("#d2000d"));
        } else {
            // Location is received or there was no previous error
            mLocationCity.setText(locationCity);
            mLocationCity.setTextColor(mLocationCityDefaultColors);
            mLocationPlace.setText(locationPlace);
        }

        // Wording by count: 0 clears the text and 1 uses the singular; otherwise, for example, 3
        // gives "3 Key Moments added".
        if (keyMomentsCount == 0) {
            mKeyMoments.setText("");
        } else if (keyMomentsCount == 1) {
            mKeyMoments.setText("1 Key Moment added");
        } else {

            mKeyMoments.setText(keyMomentsCount + " Key Moments added");
        }

        // The same state again leaves the layout as it is; only the fields above were refreshed.
        if (mRecordingState == recordingState)
        {
            return;
        }
        mRecordingState = recordingState;

        // States: 0 recording, 1 paused, 2 finishing, 3 finished successfully, 4 finished
        switch (recordingState) {
            case 0:
                mPulsatorLayout.setVisibility(View.VISIBLE);
                mPulsatorLayout.start();
                mPauseRecordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_white_24dp));
                break;
            case 1:
                mPulsatorLayout.setVisibility(View.INVISIBLE);
                mPauseRecordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fiber_manual_record_white_24dp));
                break;
            case 2:
                mRecordingIndicatorLayout.setVisibility(View.INVISIBLE);
                mControlButtonsLayout.setVisibility(View.INVISIBLE);
                mRecordingTimer.setVisibility(View.INVISIBLE);

                mStoringRecordingProgressBar.setVisibility(View.VISIBLE);
                break;
            // Finished successfully: the UUID is kept for editing and sharing, and the recording
            // counts as stopped for back handling. The recording controls are swapped for the
            // title, description and share views.
            case 3:

                DataHandler.getInstance().hasSuccessfulRecordingOccured = true;
                mRecordingUUID = recordingUUID;
                mRecordingStopped = true;

                mRecordingIndicatorLayout.setVisibility(View.INVISIBLE);
                mControlButtonsLayout.setVisibility(View.INVISIBLE);
                mRecordingTimer.setVisibility(View.INVISIBLE);

                mStoringRecordingProgressBar.setVisibility(View.GONE);
                mTapToEditTitle.setVisibility(View.VISIBLE);
                mRecordingCreatedText.setVisibility(View.VISIBLE);
                mRecordingTitle.setText(title);
                mRecordingTitle.setVisibility(View.VISIBLE);
                mRecordingDescription.setVisibility(View.VISIBLE);
                mSharedCardView.setVisibility(View.VISIBLE);

                // Shown only when the launching intent asked for it; singleUse keeps it from
                // appearing again on later recordings.
                if (mShowShareOnboarding) {
                    new MaterialShowcaseView.Builder(this)
                            .setTarget(mSharedCardView)
                            .setDismissText("GOT IT")
                            .setTitleText("Share your recording with one tap")
                            .setContentText("You can rename your recording with tapping on the title and then share with anyone just as easily")
                            .setDelay(400)
                            .singleUse(SHOWCASE_ID) // provide a unique ID used to ensure it is only shown once
                            .setMaskColour(Color.parseColor("#ee290873"))
                            .show();
                }

                // The service is unbound as soon as the recording is stored. Clearing mBound keeps
                // onStop from unbinding a second time.
                if (mBound) {
                    // Unbind the service
                    unbindService(mConnection);
                    mBound = false;
                }
                break;
            // Finished without a stored result, for example a screen restored as state 4. The
            // recording info and title are hidden, but the share card is still shown.
            case 4:
                mRecordingStopped = true;

                mRecordingCreatedText.setVisibility(View.VISIBLE);
                mLocationIndicator.setVisibility(View.INVISIBLE);

                mRecordingIndicatorLayout.setVisibility(View.INVISIBLE);
                mControlButtonsLayout.setVisibility(View.INVISIBLE);
                mRecordingTimer.setVisibility(View.INVISIBLE);

                mStoringRecordingProgressBar.setVisibility(View.GONE);
                mTapToEditTitle.setVisibility(View.INVISIBLE);
                mRecordingTitle.setVisibility(View.INVISIBLE);
                mRecordingDescription.setVisibility(View.INVISIBLE);
                mSharedCardView.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Forwards a button action to the bound service and is ignored while mService is null. Stop
     * and cancel also record in DataHandler that the last recording was finished. An unknown
     * action string matches no case and does nothing.
     */
    private void updateRecording(String action) {

        if (mService == null)
            return;

        switch (action) {
            case "pause":
                mService.pauseRecording();
                break;
            case "resume":
                mService.resumeRecording();
                break;
            case "stop":
                mService.stopRecording();
                DataHandler.getInstance().setLastRecordingWasFinished(true);
                break;
            case "cancel":
                mService.cancelRecording();
                DataHandler.getInstance().setLastRecordingWasFinished(true);
                break;
        }
    }

    /**
     * Enters edit mode: both labels are swapped for edit fields prefilled with their current text,
     * the requested field gets focus, and the soft keyboard is forced open. The finish button
     * listener reverses the swap.
     */
    private void startMetaDataEdit(int whatToEdit) {
        mEditLayout.setVisibility(View.VISIBLE);

        mEditRecordingTitle.setVisibility(View.VISIBLE);
        mEditRecordingTitle.setText(mRecordingTitle.getText().toString());
        mRecordingTitle.setVisibility(View.INVISIBLE);
        mEditRecordingDescription.setVisibility(View.VISIBLE);
        mEditRecordingDescription.setText(mRecordingDescription.getText().toString());
        mRecordingDescription.setVisibility(View.INVISIBLE);

        switch (whatToEdit) {
            case EDIT_TITLE_TEXT:
                mEditRecordingTitle.requestFocus();
                break;
            case EDIT_DESCRIPTION_TEXT:
                mEditRecordingDescription.requestFocus();
                break;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the finish button
        // does with hideSoftInputFromWindow.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on buttons in the toolbar
        if (item != null) {
            switch (item.getItemId()) {
                // The toolbar up arrow follows the same rule as the back key: it asks to confirm
                // cancelling while recording and otherwise goes back.
                case android.R.id.home:
                    //back button pressed
                    if (!mRecordingStopped) {
                        CancelRecordingDialogFragment dialog = CancelRecordingDialogFragment.newInstance("");
                        dialog.show(getFragmentManager(), "dialog");
                    } else {
                        onBackPressed();
                    }
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While recording, back never leaves directly. The cancel dialog is shown instead, and
        // leaving happens in onRecordingCancelled when Event_RecordingCancelled arrives.
        if (!mRecordingStopped) {
            CancelRecordingDialogFragment dialog = CancelRecordingDialogFragment.newInstance("");
            dialog.show(getFragmentManager(), "dialog");
        } else {
            FragmentManager fm = this.getFragmentManager();
            // Once the recording is stopped, fragment back stack entries are popped first, so the
            // activity finishes only when none remain.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so cancel and share events reach the
        // activity only while it is started.
        EventBus.getDefault().register(this);

        // This is the same permission check as in onCreate. Without permission the receiver and
        // the binding are skipped, and onStop skips their release by the same test.
        if (!DataHandler.getInstance().canStartRecording()) {
            return;
        }

        /* Register Receiver for activity actions */
        if (mActivityReceiver != null) {
            IntentFilter filter = new IntentFilter("recording_update");
            registerReceiver(mActivityReceiver, filter);
        }

        /* Bind to service */
        Intent serviceIntent = new Intent(this, AudioRecordService.class);
        // bindService connects asynchronously. mService is assigned later in onServiceConnected,
        // and from then on updates come through the receiver.
        mBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        // This is true only when an instance from an earlier binding is still held, for example
        // when returning to the screen. The UI is then refreshed at once instead of waiting for
        // the next broadcast.
        if (mService != null) {
            this.updateUI(
                    mService.getRecordingUUID(),
                    mService.getRecordingState(),
                    mService.getTitle(),
                    mService.getElapsedTime(),
                    mService.hasLocationIssue(),
                    mService.getLocationPlace(),
                    mService.getLocationCity(),
                    mService.getAddedKeyMoments()
            );
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no service was ever connected, which leads onCreate to restore
        // state 0 from the empty bundle.
        if (mService != null) {
            // A service state of -1, after this activity has applied some other state, means the
            // service no longer holds the recording. Only state 4 is saved, so the restored screen
            // shows the finished layout.
            if (mService.getRecordingState() == -1 && mRecordingState != -1)
            {
                outState.putInt("recordingState", 4);
            } else {
                outState.putString("recordingUUID", mService.getRecordingUUID());
                outState.putInt("recordingState", mService.getRecordingState());
                outState.putString("title", mService.getTitle());
                outState.putInt("elapsedTime", mService.getElapsedTime());
                outState.putBoolean("hasLocationIssue", mService.hasLocationIssue());
                outState.putString("locationPlace", mService.getLocationPlace());
                outState.putString("locationCity", mService.getLocationCity());
                outState.putInt("keyMomentsCount", mService.getAddedKeyMoments());
            }
            Log.d("DEBUG", "************************* ON SAVE INSTANCE STATE " + mService.getRecordingState() + "      " + mRecordingState);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("DEBUG", "************************* ON PAUSE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DEBUG", "************************* ON RESUME");
    }

    @Override
    protected void onStop() {
        Log.d("DEBUG", "************************* ON STOP");
        // Unregistered before the permission check, so it always matches the register call that
        // onStart makes unconditionally.
        EventBus.getDefault().unregister(this);
        super.onStop();
        /* Without recording permissions nothing was registered or bound in onStart */
        if (!DataHandler.getInstance().canStartRecording()) {
            return;
        }

        /* Unbind service */
        if (mBound) {
            // Unbind the service
            unbindService(mConnection);
            mBound = false;
        }

        // mActivityReceiver is assigned at declaration and never reassigned, so this undoes the
        // registration made in onStart under the same permission check.
        if (mActivityReceiver != null) {
            unregisterReceiver(mActivityReceiver);
        }

    }

    /* Event Bus Subscriptions */
    @Subscribe
    public void onRecordingCancelled(Event_RecordingCancelled event) {
        // Set first so that back and home no longer show the cancel dialog. Then the service is
        // told to cancel, and the activity finishes.
        mRecordingStopped = true;
        updateRecording("cancel");
        this.finish();
    }

    @Subscribe
    public void onShareInProgress(Event_ShareInProgress event) {
        // Only one progress dialog is kept: any existing one is dismissed before a dialog for the
        // new state and share type replaces it.
        if (mShareInProgressDialog != null)
            mShareInProgressDialog.dismiss();

        mShareInProgressDialog = ShareInProgressDialogFragment.newInstance(event.getState(), event.getShareType());
        mShareInProgressDialog.show(getFragmentManager(), "dialog");
    }

    @Subscribe
    public void onShareLinkAvailable(Event_ShareLinkAvailable event) {
        if (mShareInProgressDialog != null) {
            mShareInProgressDialog.dismiss();
            mShareInProgressDialog = null;
        }

        // The model is looked up by DataHandler's current shared id, not by mRecordingUUID. When
        // no model matches, the share sheet is not opened.
        final Recording_Model recording = DataHandler.getInstance().getRecordingModels().get(DataHandler.getInstance().getCurrentSharedRecordingModelId());
        if (recording == null)
            return;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, recording.title + " sound recording - Brisanex");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey, please listen to my recording of " + recording.title + ". Click here to listen: " + event.getShortLink() + " ");
        shareIntent.setType("text/plain");

        // Help track the shared recording
        Intent intent = new Intent(this, ShareBroadcastReceiver.class);
        intent.putExtra("com.brisanex.audiorecorder.receivers.ShareBroadcastReceiver.share_event_id", event.getShareEventId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // SDK_INT > 22 sends API 23 and above through the chooser variant that reports the picked
        // app via the IntentSender.
        if (Build.VERSION.SDK_INT > 22) {
            // On Huawei devices the share is recorded right away
            if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
                // On devices whose manufacturer equals the checked name, the share is recorded and
                // logged here, before the chooser opens, in addition to the chooser callback.
                DataHandler.getInstance().addOwnSharedRecording(DataHandler.getInstance().getCurrentSharedRecordingModelId());
                AnalyticsHandler.getInstance().logRecordingSharedExternallyHelper(recording, null, event.getShareEventId());
            }

            startActivity(Intent.createChooser(
                    shareIntent,
                    "Share it via...", pendingIntent.getIntentSender()));
        } else {
            // Without the chooser callback the selected application is unknown, so the share is logged right away
            AnalyticsHandler.getInstance().logRecordingSharedExternallyHelper(recording, null, event.getShareEventId());
            DataHandler.getInstance().addOwnSharedRecording(DataHandler.getInstance().getCurrentSharedRecordingModelId());
            startActivity(Intent.createChooser(
                    shareIntent,
                    "Share it via..."));
        }
    }
}
