/*
 * Keeps the app's working set of recordings, shared recordings, albums and album read-state in
 * uuid-keyed hashtables behind one shared instance, and mirrors changes into the Room database and
 * Firestore. init must run first, because it sets the context, database and Firestore handles that
 * later calls use. loadDataFromLocalDb then fills the tables from the DAOs once per sign-in.
 * Mutating methods change a table on the caller's thread, queue the database write on a background
 * pool and post EventBus events. An upload goes from a Firestore write to a Storage upload to a
 * download-URL update, and reports its end to SyncHandler. iterator() serves the merged tables as
 * playback metadata.
 */
package com.brisanex.audiorecorder.datalayer;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.brisanex.audiorecorder.Constants;
import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.events.Event_AuthenticationStateChange;
import com.brisanex.audiorecorder.events.Event_CollectionsUpdated;
import com.brisanex.audiorecorder.events.Event_LocalStorageOptionUpdate;
import com.brisanex.audiorecorder.events.Event_RecordingDeleted;
import com.brisanex.audiorecorder.events.Event_RecordingUpdated;
import com.brisanex.audiorecorder.events.Event_SignInSuccessful;
import com.brisanex.audiorecorder.events.Event_SyncCompleted;
import com.brisanex.audiorecorder.models.Activity_Model;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.User_Model;
import com.brisanex.audiorecorder.models.room.AlbumLocalState;
import com.brisanex.audiorecorder.models.room.AppDatabase;
import com.brisanex.audiorecorder.models.room.Recording;
import com.brisanex.audiorecorder.models.room.SharedRecording;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class DataHandler implements RecordingProviderSource {

    public static final int FIRESTORE_ALBUM_DATA_MODEL_VERSION = 1;
    /**
     * Written as _metadata.data_model_version in every recording document that
     * generateFirestoreRecording builds.
     */
    private static final int FIRESTORE_RECORDING_DATA_MODEL_VERSION = 2;
    public static final String TAG_FIRESTORE = "Firestore";
    private AppDatabase mAppDatabase;
    /**
     * Holds only the most recently started Storage download, so
     * cancelFirebaseStorageUploadOrDownloadTask can reach that one and no earlier one.
     */
    private FileDownloadTask mDownloadTask;
    private static final String TAG = "DataHandler";
    private int mAppVersionCode;
    public int currentAudioSourceIndex = 0;
    public boolean hasSuccessfulRecordingOccured = false;
    public boolean isCollectionInEditMode = false;
    public int currentActivitiesTestCollectionIndex = 0;
    public String[] activitiesTestCollections =
        {"activities_v1", "activities_v2", "activities_v4", "activities_test", "shared_album"};

    public String activeAlbumCommentsPage;
    /**
     * Set from the userLoggedIn response in handleSignIn. HAS_REFERRAL_RESULT turns true only when
     * the response carries a user_referral_code action, and nothing in this class resets it.
     */
    public static boolean HAS_REFERRAL_RESULT = false;

    public static boolean IS_REFERRAL_SUCCESSFUL = false;
    public static String REFERRAL_ERROR_CODE = "";
    /**
     * REFERRAL_CODE is sent with the next sign-in call and SHARE_EVENT_ID is logged with it.
     * handleSignIn clears both once that call's response is handled, whether or not it succeeded.
     */
    public static String REFERRAL_CODE = "";
    public static String SHARE_EVENT_ID = "";
    public static boolean SHOW_REFER_AND_EARN = true;

    /**
     * Turned on by handleSignIn for certain tier ids; nothing in this class turns it back off.
     */
    public static boolean SHOULD_SHOW_SUBSCRIPTION_TRIAL = false;
    public static boolean SHOULD_REQUEST_PERMISSIONS = false;

    /**
     * Real screen size in pixels, -1 until init measures the default display.
     */
    private static int mDisplayWidth = -1;
    private static int mDisplayHeight = -1;

    private int mAudioEncodingBitRate;
    private String mCurrentLocale = "";
    /**
     * The calendar year and the country code are captured once in init and are not refreshed while
     * the process runs.
     */
    private int mCurrentYear = -1;

    /**
     * Folder under external storage that downloads are written into;
     * downloadRecordingFromFirebaseStorage creates it when it is absent.
     */
    private String mExternalFolderName = "BrisaNex";
    /**
     * All five tables are keyed by uuid. signOutUser swaps in new empty tables, so a reference
     * taken from a getter before sign-out keeps pointing at the old contents.
     */
    private Hashtable<String, Activity_Model> mActivityModels = new Hashtable<>();
    private Hashtable<String, Album_Model> mAlbumModels = new Hashtable<>();
    private Hashtable<String, Recording_Model> mRecordingModels = new Hashtable<>();
    private Hashtable<String, SharedRecording_Model> mSharedRecordingModels = new Hashtable<>();
    private Hashtable<String, AlbumLocalState> mAlbumLocaleStateModels = new Hashtable<>();


    private static DataHandler mInstance;

    /**
     * A cached pool reuses idle threads and starts new ones on demand, so two queued runnables can
     * run at the same moment.
     */
    private static final Executor mBackgroundExecutor = Executors.newCachedThreadPool();

    /**
     * Default sampling rate in Hz; this class offers no setter for it.
     */
    private int mAudioSamplingRate = 48000;
    private int mAudioSource = 1;
    private int [] mAudioSources = {0, 1, 5, 6};
    private Context mContext;

    private FirebaseFirestore mFirestore;
    private UploadTask mUploadTask;
    /**
     * False until loadDataFromLocalDb finishes, and false again after signOutUser.
     * insertRecordingToLocalDatabase checks it to decide whether the table must be updated as well
     * as the database.
     */
    private boolean mLocalDBLoadFinished = false;

    private User_Model mUserModel;

    /**
     * Ids of the shared album and shared recording currently selected; signOutUser resets both to
     * empty strings.
     */
    private String mCurrentSharedAlbumModelId;
    private String mCurrentSharedRecordingModelId;
    private boolean mLastRecordingWasFinished = false;

    public static boolean IS_DARK_MODE = false;
    public static String DARK_MODE_VARIANT = "";
    public static float PLAYBACK_PARAM_SPEED = 1f;

    /** A recording id handed to the older recorder service, used once for its next recording. */
    public String holidayExperimentRecordingId = "";

    /**
     * Protected, so instances come from getInstance or a subclass.
     */
    protected DataHandler() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards. The instance is
     * not ready for data calls until init has been given a Context.
     */
    public static DataHandler getInstance() {
        if (mInstance == null) {
            mInstance = new DataHandler();
        }
        return mInstance;
    }

    public static int getDisplayWidth() {
        return mDisplayWidth;
    }

    public static int getDisplayHeight() {
        return mDisplayHeight;
    }

    /**
     * Formats the default time zone's current UTC offset as a signed hh:mm string. Hours and
     * minutes are cut from the millisecond offset by integer division. For example, +5:30 is
     * 19,800,000 ms: 19,800,000/3,600,000 = 5 and (19,800,000/60,000) % 60 = 330 % 60 = 30, which
     * gives "+05:30".
     */
    private static String getCurrentTimeZoneOffset() {
        // Get current time
        long dateTime = Long.valueOf(DateTime.now().getMillis());
        DateTimeZone timeZone = DateTimeZone.getDefault();

        // getOffset takes the current instant, so any daylight-saving shift in effect now is
        // included.
        long offsetInMilliseconds = timeZone.getOffset(dateTime);

        String offset = String.format("%02d:%02d", (offsetInMilliseconds / (1000*60*60)),
            (offsetInMilliseconds / (1000*60)) % 60);
        boolean isNegative = false;
        // A negative offset yields negative parts, which %02d would print with their own minus
        // signs. Both parts are therefore recomputed as absolute values and a single sign is
        // prefixed: -3:30 is -12,600,000 ms, with parts -3 and -30, giving "-03:30". Testing the
        // whole offset rather than the hour part keeps -0:30 as "-00:30".
        if (offsetInMilliseconds < 0) {
            offset = String.format("%02d:%02d", Math.abs((offsetInMilliseconds / (1000*60*60))),
                Math.abs((offsetInMilliseconds / (1000*60)) % 60));
            isNegative = true;
        }
        if (isNegative) {
            offset = "-" + offset;
        } else {
            offset = "+" + offset;
        }

        Log.d(TAG, "Formatted timezone offset: " + offset);

        return offset;
    }

    public int getAppVersionCode() {
        return mAppVersionCode;
    }

    public String getCurrentLocale() {
        return mCurrentLocale;
    }

    public int getCurrentYear() {
        return mCurrentYear;
    }

    public boolean isLocalDBLoadFinished() {
        return mLocalDBLoadFinished;
    }

    public String getExternalFolderName() {
        return mExternalFolderName;
    }

    public AppDatabase getAppDatabase() {
        return mAppDatabase;
    }

    public FirebaseFirestore getFirestore() {
        return mFirestore;
    }

    public int[] getAudioSources() {
        return mAudioSources;
    }

    public int getAudioEncodingBitRate() {
        return mAudioEncodingBitRate;
    }

    public void setAudioEncodingBitRate(int audioEncodingBitRate) {
        mAudioEncodingBitRate = audioEncodingBitRate;
    }

    public int getAudioSource() {
        return mAudioSource;
    }

    public void setAudioSource(int audioSource) {
        mAudioSource = audioSource;
    }

    public int getAudioSamplingRate() {
        return mAudioSamplingRate;
    }

    public boolean isLastRecordingWasFinished() {
        return mLastRecordingWasFinished;
    }

    public void setLastRecordingWasFinished(boolean lastRecordingWasFinished) {
        mLastRecordingWasFinished = lastRecordingWasFinished;
    }

    public User_Model getUserModel() {
        return mUserModel;
    }

    public Hashtable<String, Activity_Model> getActivityModels() {
        return mActivityModels;
    }

    public Hashtable<String, Album_Model> getAlbumModels() {
        return mAlbumModels;
    }

    public Hashtable<String, Recording_Model> getRecordingModels() {
        return mRecordingModels;
    }

    /**
     * Counts the entries in the own-recordings table. With five entries, one of them the fixed
     * demo id, the result is 4; after signOutUser the table is empty and the result is 0.
     */
    public int getOwnRecordingsCount() {
        int count = mRecordingModels.size();
        // The demo recording does not count as an own recording
        if (mRecordingModels != null && mRecordingModels.containsKey("b5929215-2424-44a0-96db-51832673a0b1")) {
            count = count -1;
        }
        return count;
    }

    public String getCurrentSharedRecordingModelId() {
        return mCurrentSharedRecordingModelId;
    }

    public void setCurrentSharedRecordingModelId(String currentSharedRecordingModelId) {
        mCurrentSharedRecordingModelId = currentSharedRecordingModelId;
    }

    public String getCurrentSharedAlbumModelId() {
        return mCurrentSharedAlbumModelId;
    }

    public void setCurrentSharedAlbumModelId(String currentSharedAlbumModelId) {
        mCurrentSharedAlbumModelId = currentSharedAlbumModelId;
    }

    /**
     * The FCM token lives in preferences rather than in a field, so it survives restarts; both
     * calls need the Context set by init.
     */
    public String getFCMToken() {
        return PreferenceHandler.getInstance().getFCMToken(mContext);
    }

    public void setFCMToken(String token) {
        PreferenceHandler.getInstance().setFCMToken(mContext, token);
    }

    /**
     * Must run before any other instance method that touches mContext, the database or Firestore,
     * since those fields stay null until they are set here.
     */
    public void init(Context context) {
        mContext = context;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Get display pixels
        Point displaySize = new Point();
        // getRealSize does not subtract system decorations, so the stored size is the whole
        // display rather than the app's usable area.
        display.getRealSize(displaySize);

        mDisplayWidth = displaySize.x;
        mDisplayHeight = displaySize.y;


        // From Android N the configuration holds a locale list, and its first entry is the primary
        // locale. Only the country code is kept, which is an empty string when the locale names no
        // country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mCurrentLocale = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            mCurrentLocale = context.getResources().getConfiguration().locale.getCountry();
        }
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

        Log.d(TAG, "*********** DB INIT");
        mAppDatabase = AppDatabase.getInstance(mContext);
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Touch the database once on a background thread
                mAppDatabase.recordingDao().findById("");
            }
        });

        mUserModel = new User_Model();
        // A user signed in before this process started stays signed in: fill the model from them.
        updateUserModel(getFirebaseUser());

        mFirestore = FirebaseFirestore.getInstance();
        // The bit rate starts from the saved recording-quality preference and can be changed later
        // through setAudioEncodingBitRate.
        mAudioEncodingBitRate = PreferenceHandler.getInstance().getRecordingQuality(mContext);

        try {
            // A failed lookup is recorded to Crashlytics and leaves the version code at 0, which
            // generateFirestoreRecording then writes as client_info.created_at.
            mAppVersionCode = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // With a 5-second minimum interval, fetchAndActivate below fetches again whenever more
        // than 5 seconds have passed since the last fetch.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(5)
            .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // These values are read before fetchAndActivate completes, so they come from whatever
        // config is active at this moment. Of them, only the onboarding flag is read again in the
        // completion callback below.
        SHOW_REFER_AND_EARN = mFirebaseRemoteConfig.getBoolean("show_refer_and_earn");

        OnboardingHandler.getInstance().setHolidayCardTip(mFirebaseRemoteConfig.getString("custom_in_app_tip"));
        OnboardingHandler.isOnboardingFlowExperimentActive = mFirebaseRemoteConfig.getBoolean("experiment_android_onboarding");

        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(@NonNull Task<Boolean> task) {
                    // Only a successful fetch refreshes the onboarding flag; on failure, the value
                    // read before the fetch stays in place.
                    if (task.isSuccessful()) {
                        Boolean updated = task.getResult();
                        Log.d("REMOTE_CONFIG", "Config params updated " + String.valueOf(updated));
                        Log.d("REMOTE_CONFIG", "Fetching experiment_android_onboarding  " + mFirebaseRemoteConfig.getBoolean("experiment_android_onboarding"));
                        OnboardingHandler.isOnboardingFlowExperimentActive = mFirebaseRemoteConfig.getBoolean("experiment_android_onboarding");
                    } else {
                        Log.e("REMOTE_CONFIG", "Remote Config - fetch error");
                    }

                }
            });


        // The dark-mode settings are copied from preferences into the static fields once, here.
        IS_DARK_MODE = PreferenceHandler.getInstance().isDarkModeEnabled(mContext);
        DARK_MODE_VARIANT = PreferenceHandler.getInstance().getDarkModeVariant(mContext);
    }

    /**
     * Below Android M, permissions are granted at install, so the check is skipped. From M on,
     * both storage-write and record-audio must have been granted at runtime.
     */
    public boolean canStartRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Adds one condition to canStartRecording: on Android R and later the app must not be
     * background-restricted, and below R no restriction check is made. For example, on R with both
     * permissions granted but the restriction on, the result is false.
     */
    public boolean canStartRecordingInBackground(ActivityManager am) {
        return canStartRecording() && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !am.isBackgroundRestricted())
            || Build.VERSION.SDK_INT < Build.VERSION_CODES.R);
    }

    /**
     * Converts using the display density and truncates through the int cast: 10 dp at density
     * 2.625 gives 26.25 and returns 26.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Builds a fresh uuid-keyed map on each call and returns an iterator over its values, so
     * iteration follows HashMap hashing rather than dates. Own recordings go in first, and album
     * and shared recordings are added only for uuids not yet present. For a duplicate uuid, the
     * own-recording entry wins, then the album one.
     */
    @Override
    public Iterator<MediaMetadataCompat> iterator() {
        Map<String, MediaMetadataCompat> localRecordingTree = new HashMap<>();

        Log.d(TAG, "Iterator - start iterating on RecordingModels " + mRecordingModels.size());

        for (Recording_Model recording_model : mRecordingModels.values()) {
            MediaMetadataCompat item = buildFromRecordingModel(recording_model);
            localRecordingTree.put(recording_model.uuid, item);
        }

        Log.d(TAG, "Iterator - start iterating on albums " + mAlbumModels.size());

        // The albums are copied into a list before the nested walk, so the outer loop iterates a
        // snapshot rather than the live table view.
        List<Album_Model> albumModels = new ArrayList<>(mAlbumModels.values());
        for (Album_Model album_model : albumModels) {
            Collection<Recording_Model> albumRecordings = album_model.albumRecordings.values();
            for (Recording_Model recording_model : albumRecordings) {
                if (!localRecordingTree.containsKey(recording_model.uuid)) {
                    MediaMetadataCompat item = buildFromRecordingModel(recording_model);
                    localRecordingTree.put(recording_model.uuid, item);
                }
            }
        }

        Log.d(TAG, "Iterator - start iterating on SharedRecordingModels " + mSharedRecordingModels.size());


        for (SharedRecording_Model recording_model : mSharedRecordingModels.values()) {
            if (!localRecordingTree.containsKey(recording_model.uuid)) {
                MediaMetadataCompat item = buildFromSharedRecordingModel(recording_model);
                localRecordingTree.put(recording_model.uuid, item);
            }
        }

        Log.d(TAG, "Iterator - Total Recordings number: " + localRecordingTree.size());

        return localRecordingTree.values().iterator();
    }

    /**
     * Besides the standard keys, the item carries the local file path, cloud URL and storage path
     * under custom keys, which only code reading those exact key strings can use.
     */
    private MediaMetadataCompat buildFromRecordingModel(Recording_Model recording_model) {
        return new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, recording_model.uuid)
            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "BrisaNex")
            .putString("__LOCAL_SOURCE__", recording_model.localLocation)
            .putString("__CLOUD_SOURCE__", recording_model.downloadLocation)
            .putString("__STORAGE_REF__", recording_model.storageRef)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, recording_model.duration)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, recording_model.title)
            .build();
    }

    /**
     * Shared recordings have no local file, so the local-source key is set to an empty string and
     * only the cloud URL or the storage path can locate the audio.
     */
    private MediaMetadataCompat buildFromSharedRecordingModel(SharedRecording_Model recording_model) {
        return new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, recording_model.uuid)
            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, "BrisaNex")
            .putString("__LOCAL_SOURCE__", "")
            .putString("__CLOUD_SOURCE__", recording_model.downloadLocation)
            .putString("__STORAGE_REF__", recording_model.storageRef)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, recording_model.duration)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, recording_model.title)
            .build();
    }

    /**
     * Runs the DAO queries on the calling thread. The work is done once until signOutUser clears
     * the flag; any later call only logs.
     */
    public void loadDataFromLocalDb() {
        if (mLocalDBLoadFinished) {
            Log.d(TAG, "Local db - Local db was loaded previously");
        } else {
            Log.d(TAG, "Local db - Start loading local db");
            List<Recording> recordings = mAppDatabase.recordingDao().getAll();
            for (Recording recording : recordings) {
                // A row with no local path, download URL or storage path has no audio to locate,
                // so it stays in the database but is left out of the table. For example, a row
                // with only localLocation set is loaded, while one with all three empty is not.
                if ((!TextUtils.isEmpty(recording.localLocation) || !TextUtils.isEmpty(recording.downloadLocation) || !TextUtils.isEmpty(recording.storageRef))) {
                    Recording_Model recording_model = new Recording_Model(recording.uuid, recording.title, recording.geoLocation,
                        recording.place, recording.description, recording.duration, recording.localLocation, recording.downloadLocation, recording.storageRef,
                        recording.date, recording.isDemoRecording, recording.shareLink, recording.shareDocumentId, recording.isSyncedToFirestore, recording.isUploadedToStorage, recording.syncState, recording.keyMoments);
                    mRecordingModels.put(recording.uuid, recording_model);

                    Log.d(TAG, "_____ LOAD Recording Model " + recording_model.title);
                }
            }
            // The count is saved to preferences after the own recordings load and before the
            // shared ones, since only the own table feeds it.
            int count = getOwnRecordingsCount();
            PreferenceHandler.getInstance().setOwnRecordingsCount(mContext, count);

            FirebaseUser firebaseUser = getFirebaseUser();
            List<SharedRecording> shared_recordings = mAppDatabase.sharedRecordingDao().getAll();
            for (SharedRecording shared_recording : shared_recordings) {
                // A shared row with an empty owner is filled with the signed-in user's id, name
                // and photo before its model is built. With no user signed in, the row is loaded
                // as it is.
                if (shared_recording.ownerId.equals("") && firebaseUser != null) {
                    // Repair shared models
                    shared_recording.ownerId = firebaseUser.getUid();
                    shared_recording.ownerName = firebaseUser.getDisplayName();
                    shared_recording.ownerPhotoUrl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : "";
                }

                SharedRecording_Model shared_recording_model = new SharedRecording_Model(shared_recording.uuid,
                    shared_recording.title, shared_recording.ownerId, shared_recording.ownerName, shared_recording.ownerPhotoUrl,
                    shared_recording.downloadLocation, shared_recording.storageRef, shared_recording.date, shared_recording.description,
                    shared_recording.duration, shared_recording.place, shared_recording.shareLink, shared_recording.likeCount, shared_recording.commentCount,
                    shared_recording.hasUpdate, shared_recording.keyMoments, shared_recording.subscribedToNotifications, shared_recording.notificationsMuted);
                mSharedRecordingModels.put(shared_recording_model.uuid, shared_recording_model);

                Log.d(TAG, "_____ LOAD Shared Recording Model " + shared_recording_model.title);
            }

            List<AlbumLocalState> album_local_states = mAppDatabase.albumLocalStateDao().getAll();
            for (AlbumLocalState album_local_state : album_local_states) {
                mAlbumLocaleStateModels.put(album_local_state.uuid, album_local_state);
            }

            // Set before the sync queue and the collections are built, so calls made from those
            // see the load as finished. From then on, insertRecordingToLocalDatabase also updates
            // the table.
            mLocalDBLoadFinished = true;

            SyncHandler.getInstance().buildUpSyncQueue(mContext);
            SmartCollectionHandler.getInstance().updateCollections();
        }
    }

    /**
     * Sorts a copy in ascending dateTime order and then reverses it, since the table itself has no
     * order. DateTimeComparator treats a null dateTime as the current time, so such an entry sorts
     * among the newest.
     */
    public ArrayList<Recording_Model> getSortedRecordingModels() {
        ArrayList<Recording_Model> localRecordingModel = new ArrayList<>(mRecordingModels.values());
        // Sort to show it from newest to oldest
        Collections.sort(localRecordingModel, new Comparator<Recording_Model>() {
            public int compare(Recording_Model one, Recording_Model other) {
                return DateTimeComparator.getInstance().compare(one.dateTime, other.dateTime);
            }
        });
        Collections.reverse(localRecordingModel);
        return localRecordingModel;
    }

    /**
     * Same newest-first ordering as getSortedRecordingModels, applied to a copy of the
     * shared-recordings table.
     */
    public ArrayList<SharedRecording_Model> getSortedSharedRecordingModels() {
        ArrayList<SharedRecording_Model> localRecordingModel = new ArrayList<>(mSharedRecordingModels.values());
        // Sort to show it from newest to oldest
        Collections.sort(localRecordingModel, new Comparator<SharedRecording_Model>() {
            public int compare(SharedRecording_Model one, SharedRecording_Model other) {
                return DateTimeComparator.getInstance().compare(one.dateTime, other.dateTime);
            }
        });
        Collections.reverse(localRecordingModel);
        return localRecordingModel;
    }

    /**
     * Changes only the in-memory user model, then notifies subscribers with an event that carries
     * no value of its own.
     */
    public void updateLocalStorageSettings(boolean isLocalStoragePublic) {
        mUserModel.isLocalStoragePublic = isLocalStoragePublic;
        EventBus.getDefault().post(new Event_LocalStorageOptionUpdate());
    }

    /**
     * Clears the in-memory state synchronously. It then wipes the three Room tables on the
     * background pool and reinserts the demo rows, leaving them for a later loadDataFromLocalDb,
     * which the cleared flag allows again.
     */
    public void signOutUser() {
        mLocalDBLoadFinished = false;

        mUserModel.isAuthenticated = false;

        EventBus.getDefault().post(new Event_AuthenticationStateChange(3));

        PreferenceHandler.getInstance().setIsFireStoreSyncCompleted(mContext, false);
        PreferenceHandler.getInstance().setOnboardingCardIndex(mContext, 0);
        OnboardingHandler.getInstance().setOnBoardingCardInteraction(false);
        PreferenceHandler.getInstance().setPredefinedUseCase(mContext, "");
        PreferenceHandler.getInstance().setCustomUseCase(mContext, "");

        mRecordingModels = new Hashtable<>();
        mSharedRecordingModels = new Hashtable<>();

        mCurrentSharedRecordingModelId = "";
        mCurrentSharedAlbumModelId = "";

        mAlbumModels = new Hashtable<>();
        mAlbumLocaleStateModels = new Hashtable<>();
        mActivityModels = new Hashtable<>();

        SmartCollectionHandler.getInstance().resetSmartCollectionModels();

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mAppDatabase.recordingDao().deleteAll();
                mAppDatabase.sharedRecordingDao().deleteAll();
                mAppDatabase.albumLocalStateDao().deleteAll();
                List<Recording> demoRecordingModels = Constants.addDemoRecordingModels();
                mAppDatabase.recordingDao().insertAll(demoRecordingModels);
            }
        });

        // Runs right after the table swap, so the count saved is 0: the new own-recordings table
        // is empty and holds no demo entry either.
        int count = getOwnRecordingsCount();
        PreferenceHandler.getInstance().setOwnRecordingsCount(mContext, count);
        SyncHandler.getInstance().signOutUser();
        AlbumHandler.getInstance().signOutUser();
    }

    /**
     * Null users are ignored. Otherwise the method reports the sign-in to the userLoggedIn
     * callable function and handles the answer in the continuation. The referral result, the
     * subscription tier and the start of Firestore sync all come from that continuation.
     */
    public void handleSignIn(final FirebaseUser user) {
        if (user == null) {
            return;
        }

        Map<String, Object> message = new HashMap<>();

        // The referral code is sent only when one is pending. clientPlatform and clientVersion go
        // with every call, except that a failed package lookup leaves the version out.
        if (!TextUtils.isEmpty(REFERRAL_CODE)) {
            message.put("user_referral_code_id", REFERRAL_CODE);
        }
        message.put("clientPlatform", "android");
        try {
            message.put("clientVersion", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Log.d(TAG, "userLoggedIn call started " + REFERRAL_CODE);
        FirebaseFunctions.getInstance()
            .getHttpsCallable("userLoggedIn")
            .call(message)
            .continueWith(new Continuation<HttpsCallableResult, Object>() {
                @Override
                public Object then(@NonNull Task<HttpsCallableResult> task) {
                    // The outer try covers the parsing. A missing actions or user_created object
                    // throws and skips the steps after it, but the sign-in event below is still
                    // posted and the referral fields are still cleared.
                    try {
                        if (task.isSuccessful()) {
                            JSONObject data = new JSONObject((HashMap) task.getResult().getData());
                            try {
                                // getIdToken(true) asks the server for a new token instead of
                                // using the cached one; the returned task is not waited for.
                                if (data.getBoolean("refresh_id_token")) {
                                    DataHandler.getInstance().getFirebaseUser().getIdToken(true);
                                }
                            } catch (Exception e) {
                                //this might fail if value doesn't exist. Just make sure not to crash.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            JSONObject actions = data.getJSONObject("actions");
                            if (actions.has("user_referral_code")) {
                                Log.d(TAG, "userLoggedIn call user_referral_code: " + actions.getJSONObject("user_referral_code").getBoolean("applied") + actions.getJSONObject("user_referral_code").getString("error"));
                                HAS_REFERRAL_RESULT = true;
                                IS_REFERRAL_SUCCESSFUL = actions.getJSONObject("user_referral_code").getBoolean("applied");
                                REFERRAL_ERROR_CODE = actions.getJSONObject("user_referral_code").getString("error");
                            }
                            Log.d(TAG, "userLoggedIn call finished: " + task.getResult().getData());
                            Log.d(TAG, "User added to Firestore " + user.getUid());

                            // The signup is logged only when the server reports that it created
                            // the user in this call and a referral code was pending.
                            if (actions.getJSONObject("user_created").getBoolean("applied") && !TextUtils.isEmpty(REFERRAL_CODE)) {
                                AnalyticsHandler.getInstance().logURefSignup(REFERRAL_CODE, SHARE_EVENT_ID);
                            }

                            // Tier parsing has its own try, so a response without a participation
                            // object still reaches the sync start below.
                            try {
                                String tierId = actions.getJSONObject("participation").getString("tier");
                                UserInfoHandler.getInstance().activeSubscriptionTierId = tierId;
                                PreferenceHandler.getInstance().setActiveSubscriptionTierId(mContext, tierId);
                                // Any tier id containing one of these four substrings sets the
                                // trial flag; any other tier id leaves the flag unchanged.
                                if (tierId.contains("strict-feature-free") ||
                                    tierId.contains("strict-recording-length-free") ||
                                    tierId.contains("strict-recording-count-free") ||
                                    tierId.contains("standard-limit")) {
                                    SHOULD_SHOW_SUBSCRIPTION_TRIAL = true;
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            // Firestore sync starts here only on Android M and later, and only
                            // when the storage-write permission is granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                SyncHandler.getInstance().startFirestoreSync(mContext);
                            }
                            UserInfoHandler.getInstance().resetLimits();
                        } else {
                            Log.w(TAG, "Error adding user to Firestore " + task.getException().getMessage());
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Error adding user to Firestore " + user.getUid(), e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Posted after every response, successful or not, and also after any parse
                    // failure.
                    EventBus.getDefault().post(new Event_SignInSuccessful());

                    // Because these are cleared here, a pending referral code is sent with at most
                    // one sign-in call.
                    REFERRAL_CODE = "";
                    SHARE_EVENT_ID = "";
                    return null;
                }
            });

    }


    /**
     * A null user leaves the model unchanged and posts nothing. Otherwise the model is marked
     * authenticated and filled from the Firebase user, with an empty photo URL when none is set.
     */
    public void updateUserModel(FirebaseUser user) {
        if (user == null) {
            return;
        }

        String photoUrl = "";
        if (user.getPhotoUrl() != null) {
            photoUrl = user.getPhotoUrl().toString();
        }

        mUserModel.isAuthenticated = true;
        mUserModel.uId = user.getUid();
        mUserModel.accountEmail = user.getEmail();
        mUserModel.displayName = user.getDisplayName();
        mUserModel.photoUrl = photoUrl;

        EventBus.getDefault().post(new Event_AuthenticationStateChange(1));
    }

    public FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public boolean isUserSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Returns an empty string, never null, when no user is signed in.
     */
    public String getUserId() {
        String uid = "";
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            uid = firebaseUser.getUid();
        }
        return uid;
    }

    public Hashtable<String, SharedRecording_Model> getSharedRecordingModels() {
        return mSharedRecordingModels;
    }

    public Hashtable<String, AlbumLocalState> getAlbumLocaleStateModels() {
        return mAlbumLocaleStateModels;
    }

    /**
     * Only a recording that is already in the own table and not yet in the shared table is added.
     * The shared entry copies the recording's fields with the current user as owner, zero likes
     * and comments, and all flags off. The table is updated at once, and the row is inserted on
     * the background pool.
     */
    public void addOwnSharedRecording(final String recordingUuid) {
        if (mSharedRecordingModels.get(recordingUuid) != null) {
            // Recording is already shared, no need to re-add it
            Log.d(TAG, "Already shared this recording!");
            return;
        }

        final Recording_Model recordingModel = DataHandler.getInstance().getRecordingModels().get(recordingUuid);
        if (recordingModel == null) {
            return;
        }
        SharedRecordingHandler.getInstance().joinSharedRecording(recordingModel.shareLink);
        final SharedRecording_Model sharedRecordingModel = new SharedRecording_Model(recordingModel.uuid, recordingModel.title,
            DataHandler.getInstance().getUserModel().uId, DataHandler.getInstance().getUserModel().displayName, DataHandler.getInstance().getUserModel().photoUrl,
            recordingModel.downloadLocation, recordingModel.storageRef, recordingModel.dateString, recordingModel.description,
            recordingModel.duration, recordingModel.place, recordingModel.shareLink, 0, 0, false, recordingModel.keyMoments,
            false, false);

        mSharedRecordingModels.put(recordingUuid, sharedRecordingModel);

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Create a new SharedRecording object and set its data from the Recording_Model
                SharedRecording sharedRecording = new SharedRecording(recordingModel.uuid, recordingModel.title,
                    DataHandler.getInstance().getUserModel().uId, DataHandler.getInstance().getUserModel().displayName, DataHandler.getInstance().getUserModel().photoUrl,
                    recordingModel.downloadLocation, recordingModel.storageRef, recordingModel.dateString, recordingModel.description,
                    recordingModel.duration, recordingModel.place, recordingModel.shareLink, 0, 0, false, recordingModel.keyMoments,
                    false, false);

                mAppDatabase.sharedRecordingDao().insert(sharedRecording);
            }
        });

        SmartCollectionHandler.getInstance().updateCollections();
    }

    /**
     * For a uuid already present, only the download URL is refreshed, and only in memory: no
     * database write and no collection update follow. A new entry is put in the table, inserted on
     * the background pool, and the collections are rebuilt.
     */
    public void addSharedRecording(final SharedRecording_Model sharedRecordingModel) {

        if (mSharedRecordingModels.get(sharedRecordingModel.uuid) != null) {
            // Recording is already shared, no need to re-add it
            mSharedRecordingModels.get(sharedRecordingModel.uuid).downloadLocation = sharedRecordingModel.downloadLocation;
            Log.d(TAG, "Already shared this recording!");
            return;
        }

        mSharedRecordingModels.put(sharedRecordingModel.uuid, sharedRecordingModel);

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Create a new SharedRecording object and set its data from the SharedRecording_Model
                SharedRecording sharedRecording = new SharedRecording(sharedRecordingModel.uuid, sharedRecordingModel.title,
                    sharedRecordingModel.ownerId, sharedRecordingModel.ownerName, sharedRecordingModel.ownerPhotoUrl,
                    sharedRecordingModel.downloadLocation, sharedRecordingModel.storageRef, sharedRecordingModel.date, sharedRecordingModel.description,
                    sharedRecordingModel.duration, sharedRecordingModel.place, sharedRecordingModel.shareLink, sharedRecordingModel.likeCount,
                    sharedRecordingModel.commentCount, sharedRecordingModel.hasUpdate, sharedRecordingModel.keyMoments,
                    sharedRecordingModel.subscribedToNotifications, sharedRecordingModel.notificationsMuted);

                mAppDatabase.sharedRecordingDao().insert(sharedRecording);
            }
        });

        SmartCollectionHandler.getInstance().updateCollections();
    }

    /**
     * Deletes only the share_links document; the recording's shareDocumentId and shareLink stay as
     * they are on the model and the row. An empty shareDocumentId means there is no link document,
     * and the method stops.
     */
    public void revokeSharedRecordingLink(final String recordingUUID) {
        Log.d(TAG, "--------- " + mRecordingModels.get(recordingUUID).shareDocumentId);
        if (mRecordingModels.get(recordingUUID).shareDocumentId.equals("")) {
            Log.e(TAG, "Revoke is not successful " + recordingUUID);
            return;
        }

        mFirestore.collection("share_links").document(mRecordingModels.get(recordingUUID).shareDocumentId)
            .delete()
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "--------- Shared Recording link deleted from Firestore: " + recordingUUID);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.w("DEBUG", "--------- Error deleting shared recording link: " + recordingUUID, e);
                }
            });
    }

    /**
     * Replaces the table entry with the given model, saves the own count and queues a row update.
     * The row is updated only if it already exists, so this never inserts. geoLocation, duration,
     * date and isDemoRecording are not copied to the row, so they keep their inserted values.
     */
    public void updateRecording(final Recording_Model recordingModel, boolean isFullUpdate) {
        mRecordingModels.put(recordingModel.uuid, recordingModel);

        int count = getOwnRecordingsCount();
        PreferenceHandler.getInstance().setOwnRecordingsCount(mContext, count);

        // Calls share one thread pool, so this write is not ordered against the background
        // writes of other calls.
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Recording recording = mAppDatabase.recordingDao().findById(recordingModel.uuid);
                if (recording == null) {
                    return;
                }
                recording.title = recordingModel.title;
                recording.place = recordingModel.place;
                recording.description = recordingModel.description;
                recording.localLocation = recordingModel.localLocation;
                recording.downloadLocation = recordingModel.downloadLocation;
                recording.storageRef = recordingModel.storageRef;
                recording.shareLink = recordingModel.shareLink;
                recording.shareDocumentId = recordingModel.shareDocumentId;
                recording.isSyncedToFirestore = recordingModel.isSyncedToFirestore;
                recording.isUploadedToStorage = recordingModel.isUploadedToStorage;
                recording.syncState = recordingModel.syncState;
                recording.keyMoments = recordingModel.keyMoments;
                mAppDatabase.recordingDao().update(recording);
            }
        });

        // A shared entry with the same uuid mirrors only title, place and description, both in
        // memory and in its row.
        final SharedRecording_Model sharedRecordingModel = mSharedRecordingModels.get(recordingModel.uuid);
        if (sharedRecordingModel != null) {
            sharedRecordingModel.title = recordingModel.title;
            sharedRecordingModel.place = recordingModel.place;
            sharedRecordingModel.description = recordingModel.description;

            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    SharedRecording sharedRecording = mAppDatabase.sharedRecordingDao().findById(sharedRecordingModel.uuid);
                    if (sharedRecording == null) {
                        return;
                    }
                    sharedRecording.title = sharedRecordingModel.title;
                    sharedRecording.place = sharedRecordingModel.place;
                    sharedRecording.description = sharedRecordingModel.description;
                    mAppDatabase.sharedRecordingDao().update(sharedRecording);
                }
            });
        }


        // Posted on the caller's thread, possibly before the queued database writes have run.
        EventBus.getDefault().post(new Event_RecordingUpdated(recordingModel.uuid));

        // Calls with isFullUpdate false stop here, as do all calls made while signed out, so only
        // full updates by a signed-in user reach Firestore.
        if (!isFullUpdate) {
            return;
        }

        if (getFirebaseUser() == null) {
            return;
        }

        // Key moments are sent as a map from each moment's uuid to its timestamp and note, the
        // same shape generateFirestoreRecording writes. A Firestore update fails when the
        // recording document does not exist yet.
        Map<String, Object> key_moments = new HashMap<>();
        for (KeyMoment_Model keyMoment : recordingModel.keyMoments) {
            Map<String, Object> keyMomentObject = new HashMap<>();
            keyMomentObject.put("timestamp", keyMoment.timestamp);
            keyMomentObject.put("note", keyMoment.note);
            key_moments.put(keyMoment.uuid, keyMomentObject);
        }

        FirebaseCrashlytics.getInstance().log("D/DataHandler: Start updating the recordingModel - " + recordingModel.uuid);
        mFirestore.collection("recordings").document(recordingModel.uuid)
            .update(
                "description", recordingModel.description,
                "download_location", recordingModel.downloadLocation,
                "storage_ref", recordingModel.storageRef,
                "geotag_name", recordingModel.place,
                "title", recordingModel.title,
                "key_moments", key_moments
            )
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "++++++++++++++ UPDATING RECORDING " + recordingModel.uuid);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("DEBUG", "ERROR DURING FIRESTORE UPDATE");
                }
            });
    }

    /**
     * First removes the recording, through AlbumHandler, from each album that holds it. It then
     * removes it from both tables and the sync queue and updates the own count; the rest runs on
     * the background pool.
     */
    public void deleteRecording(final String recordingUUID) {
        for (Album_Model albumModel : getAlbumModels().values()) {
            if (albumModel.albumRecordings.containsKey(recordingUUID)) {
                ArrayList<String> recordingsToDelete = new ArrayList<>();
                recordingsToDelete.add(recordingUUID);
                AlbumHandler.getInstance().removeRecordingsFromAlbum(albumModel.uuid, recordingsToDelete);
            }
        }


        getRecordingModels().remove(recordingUUID);
        getSharedRecordingModels().remove(recordingUUID);

        SyncHandler.getInstance().removeRecordingFromQueue(recordingUUID);

        int count = getOwnRecordingsCount();
        PreferenceHandler.getInstance().setOwnRecordingsCount(mContext, count);

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Recording recording = mAppDatabase.recordingDao().findById(recordingUUID);
                if (recording != null) {
                    mAppDatabase.recordingDao().delete(recording);
                }

                SharedRecording sharedRecording = mAppDatabase.sharedRecordingDao().findById(recordingUUID);
                if (sharedRecording != null) {
                    mAppDatabase.sharedRecordingDao().delete(sharedRecording);
                }

                // A recording whose row was never written has nothing more to delete here.
                if (recording == null) {
                    EventBus.getDefault().post(new Event_RecordingDeleted(recordingUUID));
                    return;
                }

                // Duration is stored in milliseconds and logged in whole seconds: 90,500 ms is
                // logged as 90.
                AnalyticsHandler.getInstance().logRecordingDeleted(recordingUUID, recording.duration / 1000);

                String shareDocumentId = recording.shareDocumentId;
                // The upload names the object after localLocation's last path segment, which is
                // "<uuid>.m4a": the recorder, the crop and the download all name files so.
                String filename = recording.uuid + ".m4a";
                File file = new File(recording.localLocation);

                // A missing local file is skipped, and the result of the delete is only logged.
                if (file.exists()) {
                    boolean fileDeleted = file.delete();
                    Log.d(TAG, "Recording deleted: " + fileDeleted);
                }


                // Posted from the background thread once local cleanup is done and before any
                // remote call, so subscribers do not wait on the network.
                EventBus.getDefault().post(new Event_RecordingDeleted(recordingUUID));

                // Remote copies are deleted only while signed in. Each remote delete is started
                // without being waited for, and its failure is only logged or recorded.
                FirebaseUser firebaseUser = getFirebaseUser();
                if (firebaseUser == null) {
                    return;
                }

                // Delete remote copies if they were existing previously
                // Delete recordingModel document in Firestore
                mFirestore.collection("recordings").document(recordingUUID)
                    .delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "++++++++++++++ FIRESTORE DELETE SUCCESSFUL");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "++++++++++++++ FIRESTORE DELETE FAILED " + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    });

                // An empty id means the row holds no share-link document id, so this delete is
                // skipped.
                if (!shareDocumentId.equals("")) {
                    // Delete generated share link(s) on Firestore
                    mFirestore.collection("share_links").document(shareDocumentId)
                        .delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "++++++++++++++ FIRESTORE SHARE LINK DELETE SUCCESSFUL");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e("DEBUG", "++++++++++++++ FIRESTORE SHARE LINK DELETE FAILED " + e.getMessage());
                            }
                        });
                }

                // Delete the file
                StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                // This path matches the one uploadRecordingToFirebaseStorage builds from the user
                // id and the local file's last path segment.
                StorageReference audioRef = storageRef.child("users/" + firebaseUser.getUid() + "/audio/"
                    + filename);
                audioRef.delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "++++++++++++++ FIREBASE STORAGE DELETE SUCCESSFUL");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "++++++++++++++ FIREBASE STORAGE DELETE FAILED " + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    });
            }
        });
    }

    /**
     * Goes through insertRecordingToLocalDatabase, so the recording reaches the table only once
     * the local load has finished. Its id is then queued for sync whether or not the insert was
     * skipped as a duplicate.
     */
    public void addNewRecording(final Recording recording) {
        insertRecordingToLocalDatabase(recording);

        SyncHandler.getInstance().addRecordingIdToSyncQueue(mContext, recording.uuid, 0, 0);
    }

    /**
     * Before the local load has finished, only the row is inserted, and loadDataFromLocalDb later
     * reads it from the database. After the load, a uuid already in the table is ignored entirely,
     * with no row insert either.
     */
    private void insertRecordingToLocalDatabase(final Recording recording) {
        if (!mLocalDBLoadFinished || mRecordingModels == null) {
            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mAppDatabase.recordingDao().insert(recording);
                }
            });
            return;
        }

        if (mRecordingModels.get(recording.uuid) == null) {
            final Recording_Model recording_model = new Recording_Model(recording.uuid, recording.title, recording.geoLocation,
                recording.place, recording.description, recording.duration, recording.localLocation, recording.downloadLocation, recording.storageRef,
                recording.date, recording.isDemoRecording, recording.shareLink, recording.shareDocumentId, recording.isSyncedToFirestore,
                recording.isUploadedToStorage, recording.syncState, recording.keyMoments);

            mRecordingModels.put(recording_model.uuid, recording_model);

            int count = getOwnRecordingsCount();
            PreferenceHandler.getInstance().setOwnRecordingsCount(mContext, count);

            mBackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mAppDatabase.recordingDao().insert(recording);
                }
            });
        }
    }

    /**
     * Starts the upload chain, which continues asynchronously and reports its end to SyncHandler.
     */
    public void startRecordingUpload(final String uuid, boolean openShareScreen) {
        uploadRecordingModelToFirestore(uuid, openShareScreen);
    }

    /**
     * Sets syncState 1 and saves it locally before the write, so generateFirestoreRecording marks
     * the document "syncing"; set replaces any existing document with that uuid. A successful set
     * marks the model synced, requests a share link and starts the Storage upload. A failure sets
     * syncState 3 and ends the chain.
     */
    private void uploadRecordingModelToFirestore(final String recordingUUID, final boolean openShareScreen) {
        final Recording_Model recordingModel = mRecordingModels.get(recordingUUID);
        if (recordingModel == null || TextUtils.isEmpty(recordingModel.uuid)) {
            return;
        }

        // Lock the recording for Upload;
        recordingModel.syncState = 1;
        updateRecording(recordingModel, false);

        FirebaseCrashlytics.getInstance().log("D/DataHandler: Start upload recordingModel to Firestore " + recordingModel.uuid);

        Map<String, Object> recording = generateFirestoreRecording(recordingModel);

        mFirestore.collection("recordings").document(recordingModel.uuid)
            .set(recording)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "--------- Recording added to Firestore: " + recordingModel.uuid);
                    recordingModel.isSyncedToFirestore = true;
                    updateRecording(recordingModel, false);
                    ShareHandler.getInstance().generateRecordingShareLink(recordingModel.uuid, openShareScreen);
                    uploadRecordingToFirebaseStorage(recordingUUID);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.w("DEBUG", "Error adding recording " + recordingModel.uuid, e);
                    recordingModel.isSyncedToFirestore = false;
                    recordingModel.syncState = 3;
                    updateRecording(recordingModel, false);
                }
            });
    }

    /**
     * Builds the full document for set. timezone_offset is the device's offset when this method
     * runs, not when the recording was made. sync_state is "synced" only for syncState 2, 5 or 6:
     * at the first upload syncState is 1, which gives "syncing".
     */
    public Map<String, Object> generateFirestoreRecording(final Recording_Model recordingModel) {
        Map<String, Object> recording = new HashMap<>();
        recording.put("created_timestamp", recordingModel.dateTime.toDate()); //Date
        recording.put("timezone_offset", getCurrentTimeZoneOffset());
        recording.put("description", recordingModel.description); //String
        recording.put("download_location", recordingModel.downloadLocation); // String
        recording.put("storage_ref", recordingModel.storageRef); // String
        recording.put("duration_ms", recordingModel.duration); // Long
        recording.put("geo_location", recordingModel.geoLocation);
        recording.put("geotag_name", recordingModel.place); // String

        recording.put("owner_id", DataHandler.getInstance().getUserId()); // String
        recording.put("owner_name", getUserModel().displayName); // String
        recording.put("owner_avatar", getUserModel().photoUrl);

        recording.put("title", recordingModel.title); // String
        recording.put("uuid", recordingModel.uuid); // String
        String state = "syncing";
        if (recordingModel.syncState == 5 || recordingModel.syncState == 6 ||
            recordingModel.syncState == 2) {
            state = "synced";
        }
        recording.put("sync_state", state); //String

        Map<String, Object> metadata = new HashMap<>();
        Map<String, String> client_info = new HashMap<>();

        client_info.put("created_on", "android");
        client_info.put("created_at", String.valueOf(mAppVersionCode));

        metadata.put("client_info", client_info);
        metadata.put("data_model_version", FIRESTORE_RECORDING_DATA_MODEL_VERSION);

        recording.put("_metadata", metadata);

        Map<String, Object> key_moments = new HashMap<>();
        for (KeyMoment_Model keyMoment : recordingModel.keyMoments) {
            Map<String, Object> keyMomentObject = new HashMap<>();
            keyMomentObject.put("timestamp", keyMoment.timestamp);
            keyMomentObject.put("note", keyMoment.note);
            key_moments.put(keyMoment.uuid, keyMomentObject);
        }
        recording.put("key_moments", key_moments);

        return recording;
    }

    /**
     * Cancels only the latest upload and download held in the fields, and only while they are
     * unfinished; earlier tasks cannot be reached from here.
     */
    public void cancelFirebaseStorageUploadOrDownloadTask() {
        if (mUploadTask != null && !mUploadTask.isComplete()){
            mUploadTask.cancel();
            Log.d(TAG, "******** UPLOAD TASK CANCELLED");
        }
        if (mDownloadTask != null && !mDownloadTask.isComplete()) {
            mDownloadTask.cancel();
            Log.d(TAG, "******** DOWNLOAD TASK CANCELLED");
        }
    }

    /**
     * Three handlers hang off one upload task. The failure listener sets syncState 4 and reports
     * failure to SyncHandler. The success listener marks the model uploaded, sends a full update
     * including Firestore, and reports success. The continuation fetches the download URL and
     * writes it together with sync_state "synced".
     */
    private void uploadRecordingToFirebaseStorage(String recordingUuid) {
        final Recording_Model recordingModel = mRecordingModels.get(recordingUuid);

        FirebaseCrashlytics.getInstance().log("Upload recording to Firebase Storage started " + recordingUuid +
            " " + mRecordingModels.size());

        // The performance trace runs from here until the success or the failure listener stops it.
        final Trace uploadAudioFile = FirebasePerformance.getInstance().newTrace("upload_audio_file");
        uploadAudioFile.start();

        StorageMetadata metadata = new StorageMetadata.Builder()
            .setContentType("audio/aac")
            .build();

        FirebaseStorage storage = FirebaseStorage.getInstance();

        Uri file = Uri.fromFile(new File(recordingModel.localLocation));
        // The object is named after the local file's last path segment under the user's audio
        // folder, for example users/<uid>/audio/<uuid>.m4a when the file is named <uuid>.m4a.
        final StorageReference storageRef = storage.getReference().child(
            "users/" + DataHandler.getInstance().getUserId() + "/audio/" + file.getLastPathSegment());
        mUploadTask = storageRef.putFile(file, metadata);

        mUploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w("DEBUG", "Recording upload unsuccessful " + e.getMessage());
                recordingModel.isUploadedToStorage = false;
                recordingModel.syncState = 4;
                updateRecording(recordingModel, false);
                SyncHandler.getInstance().uploadFinished(false);
                uploadAudioFile.stop();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG, "Recording upload successful");
                recordingModel.isUploadedToStorage = true;

                // The full update pushes title, description, place, key moments and the model's
                // current download location and storage path to Firestore. The new download URL is
                // written by the continuation below once it is known.
                updateRecording(recordingModel, true);
                SyncHandler.getInstance().uploadFinished(true);
                uploadAudioFile.stop();
            }
        });

        mUploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // On failure the state fields are set but not saved here; the failure listener
                // above saves them and reports to SyncHandler. Rethrowing makes the completion
                // below see an unsuccessful task and do nothing.
                if (!task.isSuccessful()) {
                    recordingModel.isUploadedToStorage = false;
                    recordingModel.syncState = 4;
                    throw task.getException();
                }
                return storageRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "SUCCESSFUL UPLOAD TO FIREBASE STORAGE " + task.getResult().toString());
                    recordingModel.downloadLocation = task.getResult().toString();
                    // storageRef keeps the URL's last path segment, which
                    // downloadRecordingFromFirebaseStorage resolves from the bucket root when no
                    // download URL is stored.
                    recordingModel.storageRef = task.getResult().getLastPathSegment();

                    mFirestore.collection("recordings").document(recordingModel.uuid)
                        .update(
                            "download_location", recordingModel.downloadLocation,
                            "storage_ref", recordingModel.storageRef,
                            "sync_state", "synced")
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Log.d(TAG, "UPDATING RECORDING IN FIRESTORE " + recordingModel.uuid);
                                recordingModel.isSyncedToFirestore = true;
                                // syncState 2 is set only after both the upload and this Firestore
                                // update succeed; a failed update sets 3 instead.
                                recordingModel.syncState = 2;
                                updateRecording(recordingModel, false);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                recordingModel.isSyncedToFirestore = false;
                                recordingModel.syncState = 3;
                                updateRecording(recordingModel, false);
                            }
                        });
                }
            }
        });
    }

    /**
     * Downloads into the external-storage folder as <uuid>.m4a. syncState is set to 6 before the
     * transfer starts, then to 2 with the new local path on success, or to 4 on any failure.
     * SyncHandler.uploadFinished receives the outcome either way.
     */
    public void downloadRecordingFromFirebaseStorage(final String recordingUuid) {
        final Trace downloadAudioFile = FirebasePerformance.getInstance().newTrace("download_audio_file");
        downloadAudioFile.start();

        final Recording_Model recordingModel = mRecordingModels.get(recordingUuid);
        FirebaseStorage storage = FirebaseStorage.getInstance();

        try {
            FirebaseCrashlytics.getInstance().log("Download recording started " + recordingUuid);
            File path = new File(Environment.getExternalStorageDirectory(), getInstance().getExternalFolderName());
            if (!path.exists()) {
                boolean folderCreated = path.mkdir();
                Log.d(TAG, "Creating Folder " + folderCreated + "  " + path.getAbsolutePath());
            }
            StorageReference storageRef;
            // A stored download URL is preferred; otherwise storageRef is taken as a path from the
            // bucket root.
            if (!TextUtils.isEmpty(recordingModel.downloadLocation)) {
                storageRef = storage.getReferenceFromUrl(recordingModel.downloadLocation);
            } else {
                storageRef = storage.getReference().child(recordingModel.storageRef);
            }

            String filename = recordingModel.uuid + ".m4a";
            final String fullFilePath = Environment.getExternalStorageDirectory() + "/" + mExternalFolderName + "/" + filename;
            File localFile = new File(fullFilePath);

            recordingModel.syncState = 6;
            updateRecording(recordingModel, false);

            mDownloadTask = storageRef.getFile(localFile);
            mDownloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Log.d(TAG, "Recording download finished " + recordingModel.title);
                    recordingModel.localLocation = fullFilePath;
                    recordingModel.syncState = 2;

                    updateRecording(recordingModel, false);
                    EventBus.getDefault().post(new Event_SyncCompleted());
                    SyncHandler.getInstance().uploadFinished(true);

                    downloadAudioFile.stop();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // The cast serves only the log line. An exception of another type is recorded,
                    // and the handling goes on.
                    try {
                        int errorCode = ((StorageException) exception)
                            .getErrorCode();
                        String errorMessage = exception.getMessage();
                        Log.e("DEBUG", "Recording download failed " + recordingModel.title + " - " +
                            recordingModel.uuid + " " + errorMessage + " - " + errorCode);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    recordingModel.syncState = 4;
                    updateRecording(recordingModel, false);
                    SyncHandler.getInstance().uploadFinished(false);
                    downloadAudioFile.stop();
                }
            });

        } catch (Exception e) {
            // Synchronous failures, such as a malformed download URL rejected by
            // getReferenceFromUrl, land here and are handled like a failed transfer.
            Log.e("DEBUG", "Error during downloading recording " + e.getMessage());
            recordingModel.syncState = 4;
            updateRecording(recordingModel, false);
            SyncHandler.getInstance().uploadFinished(false);
            FirebaseCrashlytics.getInstance().recordException(e);
            downloadAudioFile.stop();
        }
    }

    /**
     * Walks every album's recordings and returns the first one with that uuid in hashtable
     * iteration order, or null when none matches.
     */
    public Recording_Model findRecordingInAnyAlbum (String recordingId) {
        Collection<Album_Model> albumModels = DataHandler.getInstance().getAlbumModels().values();
        for (Album_Model album : albumModels) {
            Collection<Recording_Model> recordingModels = album.albumRecordings.values();
            for (Recording_Model recordingModel : recordingModels) {
                if (recordingModel.uuid.equals(recordingId)) {
                    return recordingModel;
                }
            }
        }
        return null;
    }

    /**
     * Only shared collections are searched. The break leaves only the inner loop, so when several
     * shared albums hold the recording, the title of the last one visited is returned; no match
     * gives an empty string.
     */
    public String findAlbumNameForRecording(String recordingUUID) {
        String albumName = "";
        Collection<Album_Model> albums = DataHandler.getInstance().getAlbumModels().values();
        for (Album_Model album : albums) {
            if (!album.isSharedCollection) {
                continue;
            }
            Collection<Recording_Model> recordings =  album.albumRecordings.values();
            for (Recording_Model recording : recordings) {
                if (recording.uuid.equals(recordingUUID)) {
                    albumName = album.title;
                    break;
                }
            }
        }
        return albumName;
    }

    /**
     * Snapshots the album's recording count, comment and like counts, and recording ids as
     * last-checked values. The snapshot is taken when the background runnable runs, not at call
     * time. The table entry is replaced from that thread before the row insert and the event.
     */
    public void updateAlbumLocalState(String albumUuid) {
        final Album_Model albumModel = DataHandler.getInstance().getAlbumModels().get(albumUuid);
        if (albumModel == null) {
            return;
        }

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AlbumLocalState albumLocalState = new AlbumLocalState();
                albumLocalState.uuid = albumModel.uuid;
                albumLocalState.lastCheckedRecordingsCount = albumModel.albumRecordings.size();
                albumLocalState.lastCheckedCommentsCount = albumModel.commentCount;
                albumLocalState.lastCheckedLikesCount = albumModel.likeCount;
                albumLocalState.recordingIds = new HashSet<>(albumModel.albumRecordings.keySet());

                mAlbumLocaleStateModels.put(albumLocalState.uuid, albumLocalState);

                mAppDatabase.albumLocalStateDao().insert(albumLocalState);

                EventBus.getDefault().post(new Event_CollectionsUpdated());
            }
        });
    }

    /**
     * The table entry is removed at once; the row is deleted later on the background pool, if it
     * is found.
     */
    public void deleteAlbumLocalState(final String albumUuid) {
        mAlbumLocaleStateModels.remove(albumUuid);

        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AlbumLocalState albumLocalState = mAppDatabase.albumLocalStateDao().findById(albumUuid);
                if (albumLocalState != null) {
                    mAppDatabase.albumLocalStateDao().delete(albumLocalState);
                }
            }
        });
    }
}
