/*
 * Reconciles a signed-in user's recordings stored in Firestore with the in-memory model map and
 * the Room database, and then drives a queue of file uploads and downloads that runs one item at a
 * time. Network callbacks registered in setupNetworkMonitor report the active connection type, and
 * each change of type calls checkSyncQueue. buildUpSyncQueue fills the queue from each model's
 * syncState and recounts the seconds already in the cloud. checkSyncQueue passes a series of gates
 * (queue built, cloud sync preference, limit, empty queue, running transfer, Wi-Fi-only) and then
 * starts the head item. uploadFinished pops the head and loops back. All state lives in one shared
 * instance, and the methods that read mContext need setupNetworkMonitor to have run first.
 */
package com.brisanex.audiorecorder.datalayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.events.Event_ShareInProgress;
import com.brisanex.audiorecorder.events.Event_SyncCompleted;
import com.brisanex.audiorecorder.events.Event_SyncLimitInfo;
import com.brisanex.audiorecorder.events.Event_SyncStarted;
import com.brisanex.audiorecorder.events.Event_SyncUpdated;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.QueueItem_Recording;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.room.Recording;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds every sync flag, buffer and queue in one instance, so the synchronized methods lock on
 * that instance and serialize queue changes across the network callback, listener and executor
 * threads.
 */
public class SyncHandler {

    // My debug
    private static String TAG = "SyncHandler";

    // Enum Types
    public enum State {NOT_STARTED, IN_PROGRESS, STOPPED, FINISHED};

    // Instance
    private static SyncHandler mInstance;

    /**
     * Set only in setupNetworkMonitor and read later by the queue, limit and notification methods.
     */
    private Context mContext;

    // Variables
    private boolean mIsFirestoreSyncOngoing = false;
    /**
     * True from the moment checkSyncQueue starts the head transfer until uploadFinished runs or
     * the Wi-Fi-only check cancels it. While it is true, no second transfer is started.
     */
    private boolean mIsUploadOrDownloadOngoing = false;
    /**
     * Set at the end of a full pass of buildUpSyncQueue. While it is false, checkSyncQueue does
     * nothing but try to build the queue.
     */
    private boolean mIsSyncQueueBuiltUp = false;

    /**
     * Index 0 is the item being transferred. Each item carries a uuid, a type (0 upload, 1
     * download, as read by the switch in checkSyncQueue) and a priority value.
     */
    private List<QueueItem_Recording> mRecordingsQueue = new ArrayList<>();
    /**
     * Measured in whole seconds, because incrementTotalSyncedRecordingsLength divides milliseconds
     * by 1000. It is reset to zero at each queue build.
     */
    private int mTotalSyncedRecordingsTime;

    // Firestore sync helper
    private List<Recording_Model> mNewRecordingModels = new ArrayList<>();

    // Room database models to add to db
    private List<Recording> mRecordings = new ArrayList<>();
    /**
     * Uuids of local models that checkForSameRecordingModel replaced with a cloud counterpart. The
     * merge task deletes these rows from Room.
     */
    private List<String> mDeletedRecordingIds = new ArrayList<>();

    /**
     * -1 means no usable network. Any other value is the ConnectivityManager type passed to
     * networkConnectionChanged and is compared with TYPE_WIFI.
     */
    private int mCurrentAvailableNetworkType = -1;
    private State mSyncState = State.NOT_STARTED;
    /**
     * Holds either "available" or "limited". checkSyncState recomputes it, and both checkSyncQueue
     * and removeRecordingFromQueue compare against it.
     */
    private String mGlobalSyncState = "available";

    /**
     * Set by addRecordingIdToSyncQueue and cleared by checkSyncQueue the first time it sends the
     * over-limit notification.
     */
    private boolean mIsNewRecordingCreated = false;


    /********************************************
     ****** CONSTRUCTOR *************************
     ********************************************/

    private SyncHandler() {}

    /********************************************
     ****** GET INSTANCE ************************
     ********************************************/

    public static SyncHandler getInstance() {

        // The first call creates the single instance, and every later call returns that same
        // object.
        if (mInstance == null) {
            mInstance = new SyncHandler();
        }

        return mInstance;
    }

    /********************************************
     ****** GET METHODS *************************
     ********************************************/

    public State getSyncState() {
        return mSyncState;
    }

    public int getTotalSyncedRecordingsTime() {
        // Seconds of recordings counted as already in the cloud, not milliseconds.
        return mTotalSyncedRecordingsTime;
    }

    public int getRecordingQueueSize() {
        // The count includes the head item while it is being transferred.
        return mRecordingsQueue.size();
    }

    public double getSyncLimitState() {
        // Gives the fraction of the limit in use. With a limit of 3600 and 2700 synced seconds the
        // result is 0.75, which checkSyncLimitState reports as a warning.
        return (double) mTotalSyncedRecordingsTime / UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT;
    }

    public boolean isCloudSyncEnabled() {
        // A total exactly equal to the limit still counts as enabled.
        if (mTotalSyncedRecordingsTime <= UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT) {
            return true;
        } else {
            return false;
        }
    }

    /********************************************
     ****** SETUP NETWORK MONITOR ***************
     ********************************************/

    public void setupNetworkMonitor(Context context) {
        // Stores the context so that later calls without a context parameter (checkSyncQueue,
        // notifications, preference reads) can use it.
        this.mContext = context;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // All three handlers ignore the Network argument and re-read the currently active network.
        // The report therefore always describes the connection the device actually uses.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);

                try {
                    // If there is no active network, onAvailable reports nothing.
                    if (connectivityManager.getActiveNetworkInfo() != null) {
                        Log.d("NETWORK", "ON AVAILABLE " + connectivityManager.getActiveNetworkInfo().getTypeName());

                        // Only a CONNECTED network is forwarded, so a network that is still
                        // connecting does not trigger a queue check.
                        if (connectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
                            SyncHandler.getInstance().networkConnectionChanged(connectivityManager.getActiveNetworkInfo().getType());
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading network info is reported as -1, which the queue
                    // treats as having no Wi-Fi.
                    Log.e("NETWORK", "Network is null");
                    SyncHandler.getInstance().networkConnectionChanged(-1);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);

                try {
                    // Applies the same rule as onAvailable: capability updates for a connected
                    // active network re-send its type, and networkConnectionChanged filters out
                    // repeats.
                    if (connectivityManager.getActiveNetworkInfo() != null) {
                        Log.d("NETWORK", "ON CAPABILITIES CHANGED " + connectivityManager.getActiveNetworkInfo());

                        if (connectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
                            SyncHandler.getInstance().networkConnectionChanged(connectivityManager.getActiveNetworkInfo().getType());
                        }
                    }
                } catch (Exception e) {
                    Log.e("NETWORK", "Network is null");
                    SyncHandler.getInstance().networkConnectionChanged(-1);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);

                try {
                    // The lost network may not be the active one. If another network is still
                    // connected, its type is reported instead. An active network in the
                    // disconnected state, or no active network at all, reports -1.
                    if (connectivityManager.getActiveNetworkInfo() != null) {
                        Log.d("NETWORK", "NETWORK LOST " + connectivityManager.getActiveNetworkInfo());
                        if (connectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
                            SyncHandler.getInstance().networkConnectionChanged(connectivityManager.getActiveNetworkInfo().getType());
                        } else if (connectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.DISCONNECTED) {
                            SyncHandler.getInstance().networkConnectionChanged(-1);
                        }
                    } else {
                        Log.d("NETWORK", "NETWORK LOST - No active network");
                        SyncHandler.getInstance().networkConnectionChanged(-1);
                    }
                } catch (Exception e) {
                    Log.e("NETWORK", "Network is null");
                    SyncHandler.getInstance().networkConnectionChanged(-1);
                }
            }
        };

        // A request built with no added settings, so the callback follows whatever networks match
        // the default request.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest networkRequest = builder.build();

        try {
            // If registration fails, the failure is recorded and no network callbacks arrive. In
            // that case mCurrentAvailableNetworkType stays at -1.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The callbacks can fire many times for the same connection, so only a change of type goes on
     * to a queue check. For example, Wi-Fi reported twice does nothing, while Wi-Fi followed by -1
     * runs the check once.
     */
    private synchronized void networkConnectionChanged(int networkType) {

        if (mCurrentAvailableNetworkType == networkType) {
            return;
        }

        mCurrentAvailableNetworkType = networkType;
        Log.d(TAG, "------------ NETWORK CONNECTION CHANGED " + networkType + " Start Sync Queue Check");
        // The check lets a Wi-Fi-only setting stop a running transfer when Wi-Fi goes away, and
        // lets a stopped queue resume when Wi-Fi returns.
        checkSyncQueue();
    }

    /********************************************
     ****** START FIRESTORE SYNC ****************
     ********************************************/

    public void startFirestoreSync(Context context) {

        // Without a signed-in user there is no owner id to query, so nothing starts.
        if (!DataHandler.getInstance().isUserSignedIn()) {
            return;
        }

        // The preference is written only after a successful merge, so a failed or interrupted
        // merge runs again on the next call.
        if (PreferenceHandler.getInstance().isFireStoreSyncCompleted(context)) {
            // The sync has run once

            return;

        } else {

            if (mIsFirestoreSyncOngoing) {
                return;
            }

            // Guards against a second concurrent merge. The flag is cleared when the merge task
            // ends or when the query fails.
            mIsFirestoreSyncOngoing = true;

            EventBus.getDefault().post(new Event_SyncStarted(1));

            syncFirestore(context);
        }
    }

    private void syncFirestore(Context context) {

        String userId = DataHandler.getInstance().getUserId();

        // Without a user id, no query is made.
        if (TextUtils.isEmpty(userId)) {

            return;

        } else {

            // Fetches every document whose owner_id matches the user, in a single query.
            DataHandler.getInstance().getFirestore()
                    .collection("recordings")
                    .whereEqualTo("owner_id", userId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                            Log.d("DEBUG", "SUCCESS");

                            // Each document is classified on the listener's thread. New models
                            // collect in mNewRecordingModels and replaced local uuids collect in
                            // mDeletedRecordingIds, and the task below consumes both.
                            for (DocumentSnapshot snapshot : queryDocumentSnapshots.getDocuments()) {
                                Log.d("DEBUG", "RECORDING FOUND " + snapshot.getData().get("title"));
                                checkDocumentSnapshot(snapshot);
                            }

                            // Room writes run on a new single background thread. Calling shutdown
                            // right after execute lets the queued task finish and then ends the
                            // thread.
                            ScheduledExecutorService mergeExecutor = Executors.newSingleThreadScheduledExecutor();
                            mergeExecutor.execute(new Runnable() {
                                @Override
                                public void run() {

                                    Log.d("DEBUG", "RECORDINGS MERGE FINISHED " + mNewRecordingModels.size());

                                    // Add new recordings to recordings models map
                                    for (Recording_Model recordingModel : mNewRecordingModels) {
                                        // Models merged in place are already in the map, so only
                                        // the new cloud-only models are added here, keyed by their
                                        // uuid.
                                        DataHandler.getInstance().getRecordingModels().put(recordingModel.uuid, recordingModel);
                                    }

                                    // Generate new list of Recording model objects
                                    generateRoomRecordingModels();

                                    // Insert or update new recordings to Room Database
                                    DataHandler.getInstance().getAppDatabase().recordingDao().insertAll(mRecordings);

                                    // Set variables to default
                                    mRecordings = new ArrayList<>();

                                    // Delete same recordings
                                    for (String deletedRecordingId : mDeletedRecordingIds) {
                                        // Removes the rows of local models that were replaced by a
                                        // cloud model with a different uuid. The null check skips
                                        // ids that were never stored in Room.
                                        Recording deletedRecording = DataHandler.getInstance().getAppDatabase().recordingDao().findById(deletedRecordingId);

                                        if (deletedRecording != null) {
                                            DataHandler.getInstance().getAppDatabase().recordingDao().delete(deletedRecording);
                                        }
                                    }

                                    // Firestore merge has finished!
                                    mIsFirestoreSyncOngoing = false;

                                    // Save the status to the shared preferences so the Firestore sync runs only once
                                    PreferenceHandler.getInstance().setIsFireStoreSyncCompleted(context, true);

                                    // Listeners are told the merge ended before the queue is
                                    // built.
                                    EventBus.getDefault().post(new Event_SyncCompleted());

                                    // The completion preference is already set at this point, so
                                    // buildUpSyncQueue passes its preference check and can build
                                    // the queue.
                                    SyncHandler.this.buildUpSyncQueue(context);
                                }
                            });
                            mergeExecutor.shutdown();

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // The preference stays unset, so a later startFirestoreSync retries. The
                    // completed event is still posted so that listeners leave their in-progress
                    // state.
                    Log.e("DEBUG", "FAILURE " + e.getMessage());
                    mIsFirestoreSyncOngoing = false;
                    EventBus.getDefault().post(new Event_SyncCompleted());
                }
            });
        }
    }

    /**
     * Failures are handled per document: an exception is recorded and that document is skipped
     * while the others continue. For example, a missing duration_ms fails while unboxing in
     * generateCloudRecordingModel and lands in the catch below.
     */
    private void checkDocumentSnapshot(DocumentSnapshot snapshot) {

        try {
            // Check recording model based on its uuid
            Recording_Model model = generateCloudRecordingModel(snapshot);

            // A matching uuid means the cloud document describes a recording already in the map,
            // so that map entry is updated in place and no new model is queued.
            if (DataHandler.getInstance().getRecordingModels().get(model.uuid) != null) {

                // Found same recording model -> need to merge two recording models together
                Log.d("DEBUG", "FOUND EXACT SAME RECORDING MODEL " + model.title);
                mergeRecordings(DataHandler.getInstance().getRecordingModels().get(model.uuid), model);

            } else {

                // Not found same model -> add to the list to add to db later
                if (checkForSameRecordingModel(model)) {
                    // Found same recording model
                    Log.d("DEBUG", "FOUND SIMILAR RECORDING MODEL " + model.title);
                } else {
                    // Not found same model
                    Log.d("DEBUG", "NOT FOUND SIMILAR RECORDING MODEL " + model.title);
                }

                // Add this new model to new recordings list to store in db
                mNewRecordingModels.add(model);
            }
        } catch (Exception e) {

            Log.e("DEBUG", "Exception during recordings merging " + e.getMessage());

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Optional fields of the wrong type fall back to null, an empty string or an empty list.
     * Fields cast directly in the constructor call still throw on a wrong type, and
     * checkDocumentSnapshot catches that.
     */
    private Recording_Model generateCloudRecordingModel(DocumentSnapshot snapshot) {

        String createdTimeStampString;

        // A Firestore Timestamp is formatted in the device's default time zone as
        // yyyy-MM-dd'T'HH:mm:ss without a zone. Any other value is cast to String, so a number
        // here throws ClassCastException.
        if (snapshot.get("created_timestamp") instanceof Timestamp) {
            Date createdDate = snapshot.getDate("created_timestamp");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            createdTimeStampString = simpleDateFormat.format(createdDate);
        } else {
            createdTimeStampString = (String) snapshot.getData().get("created_timestamp");
        }

        // Check if 'geo_location' is in right format (GeoPoint)
        GeoPoint geoPointLocation = null;
        if (snapshot.getData().get("geo_location") instanceof GeoPoint) {
            geoPointLocation = (GeoPoint) snapshot.getData().get("geo_location");
        }

        // Check if 'download_location' is in right format (String)
        String downloadLocation = "";
        if (snapshot.getData().get("download_location") instanceof String) {
            downloadLocation = (String) snapshot.getData().get("download_location");
        }

        // Check if 'storage_ref' is in right format (String)
        String storageRef = "";
        if (snapshot.getData().get("storage_ref") instanceof String) {
            storageRef = (String) snapshot.getData().get("storage_ref");
        }

        ArrayList<KeyMoment_Model> keyMoments = new ArrayList<>();

        // Check if 'key_moments' is in right format (Hashmaps & String & int & String)
        try {
            // The key_moments value is used only when it is a HashMap from moment id to a HashMap
            // holding a timestamp and a note.
            if (snapshot.getData().get("key_moments") instanceof HashMap) {
                HashMap keyMomentsHash = (HashMap) snapshot.getData().get("key_moments");

                for (Map.Entry<String, Object> keyMomentSet : ((Set<Map.Entry<String, Object>>) keyMomentsHash.entrySet())){
                    String keyMomentId = keyMomentSet.getKey();

                    if (keyMomentSet.getValue() instanceof HashMap) {
                        HashMap keyMomentData = (HashMap) keyMomentSet.getValue();

                        // Firestore returns integer values as Long, so the value is unboxed to
                        // long and then narrowed to int. A missing timestamp throws, which stops
                        // the loop but keeps the moments already collected.
                        int timestampValue = (int) (long) keyMomentData.get("timestamp");
                        String keyMomentTitle = (String) keyMomentData.get("note");

                        keyMoments.add(new KeyMoment_Model(keyMomentId, timestampValue, keyMomentTitle));
                    }
                }
            }
        } catch (Exception e) {
            // A key-moment failure is only recorded. The model is still built with whatever
            // moments were parsed.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The uuid of the Recording model is taken from the document's "uuid" field
        Recording_Model model = new Recording_Model(
                (String) snapshot.getData().get("uuid"),
                (String) snapshot.getData().get("title"),
                geoPointLocation,
                (String) snapshot.getData().get("geotag_name"),
                (String) snapshot.getData().get("description"),
                ((Long) snapshot.getData().get("duration_ms")).intValue(),
                "",
                downloadLocation,
                storageRef,
                createdTimeStampString,
                false,
                "",
                "",
                true,
                true,
                5, // Only cloud sync is available
                keyMoments
        );

        // In the constructor above, duration_ms must be a Long, and intValue keeps only its low 32
        // bits. The model starts with no local file, upload flags set to true and syncState 5.
        return model;
    }

    /**
     * The cloud copy wins for title, place, description and storage fields. The local geoLocation,
     * duration, key moments and local file path are kept.
     */
    private void mergeRecordings(Recording_Model currentModel, Recording_Model cloudModel) {

        currentModel.title = cloudModel.title;
        currentModel.place = cloudModel.place;
        currentModel.description = cloudModel.description;
        currentModel.downloadLocation = cloudModel.downloadLocation;
        currentModel.storageRef = cloudModel.storageRef;
        currentModel.isSyncedToFirestore = true;
        currentModel.isUploadedToStorage = true;

        // The state depends on whether a local file is present, so a merged recording that has its
        // audio on the device is not queued for download.
        if (TextUtils.isEmpty(currentModel.localLocation)) {
            currentModel.syncState = 5; // Only cloud sync is available
        } else {
            currentModel.syncState = 2; // Both cloud sync and local file is available
        }
    }

    /**
     * Scans the whole shared map and stops at the first local model with an equal dateTime and a
     * matching rounded duration.
     */
    private boolean checkForSameRecordingModel(Recording_Model cloudModel) {

        for (Iterator<String> it = DataHandler.getInstance().getRecordingModels().keySet().iterator(); it.hasNext();) {
            String key = it.next();

            Recording_Model currentModel = DataHandler.getInstance().getRecordingModels().get(key);

            if (cloudModel.dateTime.isEqual(currentModel.dateTime) && checkRecordingsLength(cloudModel, currentModel)) {

                // Transfer local file location over to cloud model to continue sync from there
                cloudModel.localLocation = currentModel.localLocation;

                // The local file path moves to the cloud model so that the recording keeps its
                // audio under the cloud uuid and needs no new download.
                if (TextUtils.isEmpty(currentModel.localLocation)) {
                    cloudModel.syncState = 5; // Only cloud sync is available
                } else {
                    cloudModel.syncState = 2; // Both cloud sync and local file is available
                }

                // Removing through the key-set iterator deletes the entry from the shared map
                // itself. The merge task later adds the cloud model under its own uuid and deletes
                // the old uuid from Room.
                it.remove(); // Remove item from iterator

                mDeletedRecordingIds.add(currentModel.uuid);

                return true;

            }
        }

        return false;
    }

    private boolean checkRecordingsLength(Recording_Model cloudModel, Recording_Model currentModel) {

        // Check numbers from cloud & android since length values can be slightly different
        long cloudDuration = Math.round(cloudModel.duration / 100.0) * 100;
        // Both durations are rounded to the nearest 100 ms before comparing. For example, 12340
        // and 12260 both become 12300 and match, while 12340 and 12380 become 12300 and 12400 and
        // do not.
        long currentDuration = Math.round(currentModel.duration / 100.0) * 100;

        return cloudDuration == currentDuration;
    }

    /**
     * Converts every model in the map, including the merged and untouched ones, so insertAll
     * rewrites the full set. mRecordings is emptied again after the insert.
     */
    private void generateRoomRecordingModels() {

        for (Recording_Model recordingModel : DataHandler.getInstance().getRecordingModels().values()) {

                Recording recording = new Recording(
                        recordingModel.uuid,
                        recordingModel.title,
                        recordingModel.geoLocation,
                        recordingModel.place,
                        recordingModel.description,
                        recordingModel.duration,
                        recordingModel.localLocation,
                        recordingModel.downloadLocation,
                        recordingModel.storageRef,
                        recordingModel.dateString,
                        recordingModel.isDemoRecording,
                        recordingModel.shareLink,
                        recordingModel.shareDocumentId,
                        recordingModel.isSyncedToFirestore,
                        recordingModel.isUploadedToStorage,
                        recordingModel.syncState,
                        recordingModel.keyMoments
                );

                mRecordings.add(recording);
        }
    }

    /********************************************
     ****** SYNC QUEUE **************************
     ********************************************/

    private void incrementTotalSyncedRecordingsLength(int recordingLength) {
        // Integer division drops the fraction of each recording separately, so 59999 ms adds 59
        // seconds. Every call also posts a limit event.
        mTotalSyncedRecordingsTime += recordingLength / 1000;

        checkSyncLimitState();
    }

    /**
     * Counts seconds for every non-demo model whatever its syncState, so recordings that exist
     * only on the device are included. mTotalSyncedRecordingsTime counts only recordings already
     * in the cloud.
     */
    public int getTotalRecordingsTime() {
        int totalRecordingLength = 0;

        for (Recording_Model model : DataHandler.getInstance().getRecordingModels().values()) {
            if (model.isDemoRecording) {
                continue;
            }

            totalRecordingLength += model.duration / 1000;
        }
        return totalRecordingLength;
    }

    public synchronized void buildUpSyncQueue(Context context) {

        Log.d(TAG, "Start building up sync queue " + DataHandler.getInstance().isLocalDBLoadFinished());

        // Until the local database has loaded, the load is started on a background thread and no
        // queue is built. mIsSyncQueueBuiltUp stays false, so the next checkSyncQueue tries to
        // build again.
        if (!DataHandler.getInstance().isLocalDBLoadFinished()) {

            ScheduledExecutorService loadExecutor = Executors.newSingleThreadScheduledExecutor();
            loadExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "Force Load Data From Local Db ");

                    DataHandler.getInstance().loadDataFromLocalDb();
                }
            });
            loadExecutor.shutdown();

            return;
        }

        // The synced total is recounted from zero on every build that gets past the load check.
        mTotalSyncedRecordingsTime = 0;

        Log.d(TAG, "AAAAA " + DataHandler.getInstance().isUserSignedIn() + "   " + PreferenceHandler.getInstance().isFireStoreSyncCompleted(context)
        + "    " + DataHandler.getInstance().isLocalDBLoadFinished() + " " + DataHandler.getInstance().getRecordingModels().size());

        // The queue is built only after sign-in and a finished Firestore merge. Otherwise the flag
        // stays false and no transfer starts.
        if (DataHandler.getInstance().isUserSignedIn() && PreferenceHandler.getInstance().isFireStoreSyncCompleted(context)) {

            Log.d(TAG, "START BUILDING THE QUEUE " + mRecordingsQueue.size());

            Log.d(TAG, "UPLOAD QUEUE: ");

            for (Recording_Model model : DataHandler.getInstance().getRecordingModels().values()) {

                if (model.isDemoRecording) {
                    continue;
                }

                // Skip recordings that are already in the queue
                if (isQueueContainsRecording(model.uuid)) {
                    // Items already queued are skipped, so a rebuild keeps their order and does
                    // not add them twice.
                    continue;
                }

                // Check total synced minutes
                if (model.syncState == 2 || model.syncState == 5) {
                    // States 2 and 5 count as already in the cloud. A state 5 recording both
                    // counts toward the total and is queued below for download.
                    incrementTotalSyncedRecordingsLength(model.duration);
                }

                // Add to sync queue
                if (model.syncState == 0 || model.syncState == 1) {
                    // UPLOAD QUEUE
                    QueueItem_Recording queueItemRecording = new QueueItem_Recording(model.uuid, 0, 0);

                    // States 0 and 1 are queued for upload. The recording that ShareHandler has
                    // marked for sharing goes to index 0 so it is transferred before the others.
                    if (!TextUtils.isEmpty(ShareHandler.getInstance().recordingIdToShare) && ShareHandler.getInstance().recordingIdToShare.equals(model.uuid)) {
                        // This recording has been saved to the ShareHandler as a recording which needs to be shared ASAP!

                        Log.d(TAG, "RECORDING TO SHARE FOUND - ADDING AS THE FIRST ITEM OF THE QUEUE!");

                        mRecordingsQueue.add(0, queueItemRecording); // Adding recording into index 0, so this will be synced as the first item

                    } else {
                        mRecordingsQueue.add(queueItemRecording);
                    }
                    Log.d(TAG, "TO UPLOAD " + model.title + " " + mRecordingsQueue.size());

                } else if (model.syncState == 5 || model.syncState == 6) {
                    // DOWNLOAD QUEUE
                    QueueItem_Recording queueItemRecording = new QueueItem_Recording(model.uuid, 1, 0);
                    // States 5 and 6 are queued for download with priority 0, after everything
                    // already in the queue.
                    mRecordingsQueue.add(queueItemRecording);
                    Log.d(TAG, "TO DOWNLOAD " + model.title + " " + mRecordingsQueue.size());
                }
            }

            // Important flag!
            mIsSyncQueueBuiltUp = true;

            // Check sync limit state
            checkSyncLimitState();

            Log.d(TAG, "2222");
            // The built-up flag was set just above, so this check moves on to the transfer gates
            // instead of rebuilding again.
            checkSyncQueue();
        }
    }

    /**
     * Removes every item for a recording. If a transfer is running for it, that transfer is
     * cancelled and the head item is left for uploadFinished to remove.
     */
    public synchronized void removeRecordingFromQueue(String recordingUuid) {

        // When the state is "limited" and the total has dropped back under the limit,
        // checkSyncState recomputes "available" and logs a change event with the name "delete".
        if (mGlobalSyncState.equals("limited") && getTotalRecordingsTime() < UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT) {
            checkSyncState("change", "delete");
        }

        // A transfer running for this recording is cancelled. Its head item stays in the queue,
        // because the transfer's uploadFinished removes the head.
        boolean isHeadTransferred = mIsUploadOrDownloadOngoing && mRecordingsQueue.size() > 0 && mRecordingsQueue.get(0).uuid.equals(recordingUuid);
        if (isHeadTransferred) {
            DataHandler.getInstance().cancelFirebaseStorageUploadOrDownloadTask();
        }

        // Every other item with this uuid is removed, not just the first.
        for(Iterator<QueueItem_Recording> it = mRecordingsQueue.iterator(); it.hasNext();) {
            QueueItem_Recording item = it.next();

            // The identity check keeps only the head object being transferred. Other items with
            // the same uuid are removed.
            if (item.uuid.equals(recordingUuid) && !(isHeadTransferred && item == mRecordingsQueue.get(0))) {
                it.remove();
                Log.d(TAG, "Removing item from the queue");
            }
        }

        // The rebuild adds back any recording the map still lists with a queued syncState, so the
        // uuid stays out only if its model is gone or its state has changed.
        buildUpSyncQueue(mContext);

        Log.d(TAG, "4444");
        // Runs even when the rebuild returned early. While a transfer is ongoing, it only repeats
        // the Wi-Fi-only check.
        checkSyncQueue();
    }

    private boolean isQueueContainsRecording(String recordingUuid) {

        // A linear scan over the queue. It is called once per model during a build.
        for(Iterator<QueueItem_Recording> it = mRecordingsQueue.iterator(); it.hasNext();) {
            QueueItem_Recording item = it.next();

            if (item.uuid.equals(recordingUuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same gates as buildUpSyncQueue and appends to the tail with the caller's type and
     * priority. No new item is added for a recording that is already queued.
     */
    public synchronized void addRecordingIdToSyncQueue(Context context, String recordingUuid, int syncQueueRecordingType, int downloadQueuePriority) {

        if (!DataHandler.getInstance().isUserSignedIn()) {
            return;
        }

        if (!PreferenceHandler.getInstance().isFireStoreSyncCompleted(context)) {
            return;
        }

        if (isQueueContainsRecording(recordingUuid)) {
            return;
        }

        // Marks that a recording was just added, which lets checkSyncQueue send the over-limit
        // notification once.
        mIsNewRecordingCreated = true;

        QueueItem_Recording queueItemRecording = new QueueItem_Recording(recordingUuid, syncQueueRecordingType, downloadQueuePriority);
        mRecordingsQueue.add(queueItemRecording);

        Log.d(TAG, "1111");
        checkSyncQueue();
    }

    public void checkSyncLimitState() {

        double syncLevel = getSyncLimitState();

        // At or above 1 posts level 2, from 0.75 up posts level 1, and below that posts 0. For
        // example, 0.8 posts 1. An event is posted on every call, even when the level has not
        // changed.
        if (syncLevel >= 1) {
            // SHOW ERROR INFO
            EventBus.getDefault().post(new Event_SyncLimitInfo(2));
        } else if (syncLevel >= 0.75) {
            // SHOW WARNING INFO
            EventBus.getDefault().post(new Event_SyncLimitInfo(1));
        } else {
            // REMOVE INFO
            EventBus.getDefault().post(new Event_SyncLimitInfo(0));
        }
    }

    /**
     * The gates run in a fixed order, and each one that stops returns before any transfer starts.
     * Only after every gate passes is the head item started.
     */
    public synchronized void checkSyncQueue() {

        Log.d(TAG, "Check Sync Queue: " + mTotalSyncedRecordingsTime + " " + UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT + " " + mIsSyncQueueBuiltUp);
        Log.d(TAG, "Check Sync Queue 2 : " + mIsNewRecordingCreated + " " + mGlobalSyncState + " " + getTotalRecordingsTime() + " " + UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT);

        // Any check before a successful build only tries to build. The build itself calls back
        // here once it completes.
        if (!mIsSyncQueueBuiltUp) {
            // Rebuilt sync queue
            buildUpSyncQueue(mContext);
            return;
        }

        // Check if cloud sync is enabled
        if (!PreferenceHandler.getInstance().isCloudSyncEnabled(mContext)) {
            // With cloud sync turned off in preferences the state becomes STOPPED, but no update
            // event is posted.
            Log.d(TAG, "Cloud sync is disabled - don't start sync");
            mSyncState = State.STOPPED;
            return;
        }

        // Check if the limit hit if user is about to upload more recordings
        if (mIsNewRecordingCreated && mGlobalSyncState.equals("available") && (getTotalRecordingsTime() > UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT)) {
            // Fires when a recording was just added, the state is still "available", and all
            // recordings together exceed the limit. checkSyncState then sets "limited", so the
            // notification is not sent again until the state returns to "available".
            mIsNewRecordingCreated = false;

            // Send one time notification here
            checkSyncState("change", "create");
            sendPushNotification();
        }

        // Check if total synced recordings has reached max limit
        if (mTotalSyncedRecordingsTime > UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT) {
            // The comparison is strict, so a synced total exactly at the limit still proceeds.
            // Each blocked check logs the limit hit to analytics again.
            Log.d(TAG, "Total synced recordings time limit reached");
            mSyncState = State.STOPPED;

            AnalyticsHandler.getInstance().logUserLimitHit("max_syncable_minutes",
                    UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT,
                    mTotalSyncedRecordingsTime);

            return;
        }

        // An empty queue means every transfer has finished, and listeners are told so.
        if (mRecordingsQueue.size() == 0) {
            Log.d(TAG, "FINISHED DOWNLOADING EVERY RECORDING");
            mSyncState = State.FINISHED;
            EventBus.getDefault().post(new Event_SyncUpdated());

            return;
        }

        if (mIsUploadOrDownloadOngoing) {
            Log.d(TAG, "Upload or download is ongoing, don't start another upload or download");
            // Check that WIFI ONLY FILE SYNC has not been enabled after an upload/download has already been ongoing
            if (PreferenceHandler.getInstance().isWifiOnlyFileSync(mContext) && mCurrentAvailableNetworkType != ConnectivityManager.TYPE_WIFI) {
                // A running transfer is cancelled when Wi-Fi-only is on and the current type is
                // not Wi-Fi. Its head item is not removed here, so the same item is at the front
                // when Wi-Fi returns.
                Log.d(TAG, "Not on Wifi - cancel the current download / upload");
                DataHandler.getInstance().cancelFirebaseStorageUploadOrDownloadTask();

                mIsUploadOrDownloadOngoing = false;
                mSyncState = State.STOPPED;

                EventBus.getDefault().post(new Event_SyncUpdated());
            }
            return;
        }

        // Check if "Wifi only" option is enabled and check if user is connected to Wifi -> otherwise stop here
        if (PreferenceHandler.getInstance().isWifiOnlyFileSync(mContext) && mCurrentAvailableNetworkType != ConnectivityManager.TYPE_WIFI) {
            // The same Wi-Fi-only rule, applied before any transfer starts. A type of -1 also
            // stops here.
            Log.d(TAG, "Not on Wifi - don't start upload or download");

            mSyncState = State.STOPPED;
            EventBus.getDefault().post(new Event_SyncUpdated());

            return;
        }

        mSyncState = State.IN_PROGRESS;
        EventBus.getDefault().post(new Event_SyncUpdated());

        // The head stays in the queue during its transfer and is removed only in uploadFinished.
        QueueItem_Recording queueItemRecording = mRecordingsQueue.get(0);

        // The ongoing flag is set before the transfer call, so any checkSyncQueue that runs
        // meanwhile stops at the ongoing gate instead of starting a second transfer.
        switch (queueItemRecording.type) {
            case 0: // Upload
                mIsUploadOrDownloadOngoing = true;
                startCloudSync(queueItemRecording.uuid);
                break;
            case 1: // Download
                mIsUploadOrDownloadOngoing = true;
                DataHandler.getInstance().downloadRecordingFromFirebaseStorage(queueItemRecording.uuid);
                break;
        }
    }

    private void startCloudSync(String recordingUuid) {

        // Without a Firebase user the flag is cleared and nothing starts. The head stays queued
        // for the next check.
        if (DataHandler.getInstance().getFirebaseUser() == null) {
            mIsUploadOrDownloadOngoing = false;
            return;
        }

        // The share mark is cleared before the upload starts, so the share-in-progress event and
        // the share flag apply to this one upload only.
        if (!TextUtils.isEmpty(ShareHandler.getInstance().recordingIdToShare) && ShareHandler.getInstance().recordingIdToShare.equals(recordingUuid)) {
            // This recording has been saved to the ShareHandler as a recording which needs to be shared ASAP!

            ShareHandler.getInstance().recordingIdToShare = null;

            EventBus.getDefault().post(new Event_ShareInProgress(Event_ShareInProgress.STATE_STARTED, 0));

            DataHandler.getInstance().startRecordingUpload(recordingUuid, true);

        } else {
            DataHandler.getInstance().startRecordingUpload(recordingUuid, false);
        }
    }

    /**
     * Runs after each transfer, whether upload or download. Success or failure, the head is
     * removed and the next item is checked, so a failed item comes back only through a later
     * rebuild.
     */
    public synchronized void uploadFinished(boolean isSuccess) {
        mIsUploadOrDownloadOngoing = false;

        try {
            if (mRecordingsQueue.size() > 0) {
                // Handle success and fails differently
                if (isSuccess) {

                    // Upload completed successfully
                    if (mRecordingsQueue.get(0).type == 0) {
                        // Only successful uploads add to the synced total. Downloads were already
                        // counted as state 5 during the build.
                        Recording_Model model = DataHandler.getInstance().getRecordingModels().get(mRecordingsQueue.get(0).uuid);

                        incrementTotalSyncedRecordingsLength(model.duration);
                    }

                    mRecordingsQueue.remove(0); // Remove first item from the queue

                } else {
                    // Remove first item from the queue (although upload was not successfull)
                    mRecordingsQueue.remove(0);
                }
            }

            Log.d(TAG, "5555");
            checkSyncQueue();
        } catch (Exception e) {
            // An exception here is recorded, and neither the head removal after it nor the next
            // check runs.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /********************************************
     ****** HANDLE STATES ***********************
     ********************************************/

    public synchronized void signOutUser() {
        // Set variables to default
        mRecordingsQueue = new ArrayList<>();
        // Clears the queue and the merge buffers. The flags and counters keep their current
        // values.
        mNewRecordingModels = new ArrayList<>();
        mRecordings = new ArrayList<>();
        mDeletedRecordingIds = new ArrayList<>();
    }

    /**
     * Recomputes the global state from all recordings. The action "check" logs the state, "change"
     * logs a state change under the given event name, and any other action only recomputes.
     */
    public void checkSyncState(String action, String syncEventName) {

        // Number of recordings, without the demo recording
        int numberOfRecordings = DataHandler.getInstance().getRecordingModels().size();

        // The recording with this fixed uuid is left out of the count sent to analytics.
        if (DataHandler.getInstance().getRecordingModels().containsKey("b5929215-2424-44a0-96db-51832673a0b1")) {

            // Remove the demo recording from statistics
            numberOfRecordings--;
        }

        // Restore the subscription tier info from the preferences if it is missing
        if (TextUtils.isEmpty(UserInfoHandler.getInstance().activeSubscriptionTierName)) {
            UserInfoHandler.getInstance().activeSubscriptionTierName = PreferenceHandler.getInstance().getActiveSubscriptionTierName(mContext);
        }
        if (TextUtils.isEmpty(UserInfoHandler.getInstance().activeSubscriptionTierId)) {
            UserInfoHandler.getInstance().activeSubscriptionTierId = PreferenceHandler.getInstance().getActiveSubscriptionTierId(mContext);
        }

        // Converts seconds to minutes. The strict comparison means a total exactly at the limit
        // stays "available". For example, a 3600 s limit is 60 minutes, and 3660 s of recordings
        // is 61 minutes, which gives "limited".
        double totalRecordingsTimeInMinutes = (double) getTotalRecordingsTime() / 60;
        double totalAllowedStorageTime = (double) UserInfoHandler.MAX_SYNCED_RECORDINGS_TIME_LIMIT / 60;


        if (totalAllowedStorageTime < totalRecordingsTimeInMinutes) {
            mGlobalSyncState = "limited";
        } else {
            mGlobalSyncState = "available";
        }

        if (action.equals("check")) {
            AnalyticsHandler.getInstance().logSyncState(mGlobalSyncState, totalAllowedStorageTime, totalRecordingsTimeInMinutes, "", numberOfRecordings);
        } else if (action.equals("change")) {
            AnalyticsHandler.getInstance().logSyncStateChanged(mGlobalSyncState, totalAllowedStorageTime, totalRecordingsTimeInMinutes, syncEventName, "", numberOfRecordings);
        }

    }

    /********************************************
     ****** SEND PUSH NOTIFICATION **************
     ********************************************/

    private void sendPushNotification() {

        // Tapping the notification opens MainActivity with selectedTab set to 6 and clears the
        // activities above it. The FLAG_ONE_SHOT pending intent can be sent only once.
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("selectedTab", 6);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // The channel id comes from resources and must match the channel created below on Oreo and
        // later.
        String channelId = mContext.getString(R.string.heads_up_notification_channel_id);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext, channelId)
                        .setSmallIcon(R.drawable.ic_brisanex_logo_transparent)
                        .setContentTitle("⚠️ Cloud sync limit reached!")
                        .setContentText("Find out how to keep all your recordings safe!")
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification posts only to an existing channel, so the
            // channel is created with high importance before notify.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Sync limit",
                    NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
        }

        // A fixed id of 0 means a newer notification replaces an earlier one with the same id
        // instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
