package com.brisanex.audiorecorder.datalayer;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.brisanex.audiorecorder.events.Event_ShareInProgress;
import com.brisanex.audiorecorder.fragments.dialogs.SignInToShareDialogFragment;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ShareHandler {

    /**
     * Created lazily on first call; every caller shares this instance and its fields.
     */
    private static ShareHandler mInstance = null;
    /**
     * Keyed by user uuid, so a user who joined several shared albums is stored once.
     */
    public Hashtable<String, Brisanex_User_Model> availableUsers = new Hashtable<>();
    public String recordingIdToShare;

    protected ShareHandler(){}

    public static ShareHandler getInstance() {
        if(mInstance == null) {
            mInstance = new ShareHandler();
        }
        return mInstance;
    }

    /**
     * Only adds entries and never clears, so users found by earlier calls stay in the table.
     */
    public void updateAvailableUsers() {
        /* CREATE LIST OF USERS FROM JOINED COLLECTIONS */
        for( Album_Model albumModel : DataHandler.getInstance().getAlbumModels().values() ) {

            /* SKIP IF NOT SHARED ALBUM */
            if( !albumModel.isSharedCollection ) {
                continue;
            }

            /* LOOP JOINED USERS AND ADD TO LIST */
            for( Brisanex_User_Model userModel : albumModel.joinedUsers.values() ) {

                /* SKIP IF IS OWN USER */
                if( userModel.uuid.equals(DataHandler.getInstance().getUserId()) ) {
                    continue;
                } else {
                    availableUsers.put(userModel.uuid, userModel);
                }
            }
        }
    }

    public void startRecordingShare( Activity activityToBeAttached, Recording_Model recordingModel) {

        /* CHECK IF USER SIGNED IN */
        if( !DataHandler.getInstance().isUserSignedIn() ) {

            /* SET UUID OF RECORDING TO SHARE TO READ OUT LATER, OPEN SIGN IN */
            recordingIdToShare = recordingModel.uuid;
            new SignInToShareDialogFragment().show(activityToBeAttached.getFragmentManager(), "dialog");
            return;
        }

        /* SET EVENT TO SHOW THAT SHARE IS IN PROGRESS */
        EventBus.getDefault().post(new Event_ShareInProgress(Event_ShareInProgress.STATE_STARTED, 0));

        /* CHECK IF ALREADY SHARE LINK - THEN IMMEDIATELY GENERATE DYNAMIC LINK */
        if( !TextUtils.isEmpty(recordingModel.shareLink) ) {
            DataHandler.getInstance().setCurrentSharedRecordingModelId(recordingModel.uuid);
            generateRecordingDynamicLink(recordingModel);
            return;
        }

        /* CHECK IF RECORDING IS ALREADY UPLOADED (SYNC STATE 2 OR 5) WITH A STORED LOCATION */
        if( ( recordingModel.syncState == 2 || recordingModel.syncState == 5 ) &&
            ( !TextUtils.isEmpty(recordingModel.downloadLocation) || !TextUtils.isEmpty(recordingModel.storageRef) )) {

            /* GENERATE SHARE LINK FOR UPLOADED RECORDING */
            Log.d("DEBUG", "SHARE LINK NEED TO BE GENERATED");
            generateRecordingShareLink(recordingModel.uuid, true);
        } else {

            /* SYNC ENABLED, RECORDING NEEDS TO BE UPLOADED FIRST */
            if( SyncHandler.getInstance().isCloudSyncEnabled() ) {
                DataHandler.getInstance().startRecordingUpload(recordingModel.uuid, true);
            } else {

                /* ERROR, SYNC NOT ENABLED BUT TRYING TO SHARE */
                EventBus.getDefault().post(new Event_ShareInProgress(Event_ShareInProgress.STATE_SYNC_LIMIT, 0));
            }
        }
    }

    /**
     * When instant is false, a failure is only logged: no event is posted and nothing goes to
     * Crashlytics.
     */
    public void generateRecordingShareLink( String recordingId, boolean instant ) {

        /* CREATE PARAMETER */
        Map<String, Object> data = new HashMap<>();
        data.put( "recordingId", recordingId );

        /* CREATE TRACE FOR PERFORMANCE */
        Trace perfTrace = FirebasePerformance.getInstance().newTrace("generate_share_link");
        perfTrace.start();

        /* GET INSTANCE OF FIREBASE FUNCTIONS AND CALL SHARE LINK GENERATION */
        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        // The continuation runs on the main thread, because continueWith is given no executor.
        functions.getHttpsCallable( "generateShareLink" ).call( data )
                .continueWith( new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then( Task<HttpsCallableResult> task ) {
                        // Catches a failed call (getResult throws), a missing recording model and
                        // a result that is not a map of the expected shape.
                        try {
                            /* GET RESULT */
                            HashMap resultData = (HashMap) task.getResult().getData();

                            /* SET LINK AND DOCUMENT ID TO RECORDING */
                            Recording_Model recModel = DataHandler.getInstance().getRecordingModels().get(recordingId);
                            recModel.shareLink = (String) resultData.get("link");
                            // Stored as "<recordingId>:<token>", for example recording "r1" with
                            // token "t9" gives "r1:t9".
                            recModel.shareDocumentId = recordingId + ":" + resultData.get("token");

                            /* UPDATE RECORDING WITH LINK */
                            DataHandler.getInstance().updateRecording(recModel, false);

                            /* DEBUG */
                            Log.d("DEBUG", "++++++++++++++ RECORDING MODEL SHARE LINK GENERATED " + recModel.shareLink);
                            Log.d("DEBUG", "++++++++++++++ SHARED RECORDING LINK ID " + recordingId + ":" + resultData.get("token"));

                            /* CREATE DYNAMIC LINK */
                            if( instant ) {
                                // Runs only after updateRecording, so the dynamic link uses the
                                // share link just stored.
                                generateRecordingDynamicLink(DataHandler.getInstance().getRecordingModels().get(recordingId));
                            }

                            /* STOP PERFORMANCE TRACE */
                            perfTrace.stop();
                        } catch( Exception e ) {
                            Log.e("DEBUG", "++++++++++++++ SHARE LINK GENERATION ERROR " + e.getMessage() );

                            /* NO DYNAMIC LINK GENERATION POSSIBLE */
                            if( instant ) {
                                EventBus.getDefault().post(new Event_ShareInProgress(Event_ShareInProgress.STATE_ERROR, 0));

                                /* RECORD EXCEPTION IN FIREBASE CRASHLYTICS */
                                FirebaseCrashlytics.getInstance().recordException( e );
                            }

                            /* STOP PERFORMANCE TRACE */
                            perfTrace.stop();
                        }
                        return null;
                    }
                });
    }

    private void generateRecordingDynamicLink( Recording_Model recModel ) {
        DataHandler.getInstance().setCurrentSharedRecordingModelId(recModel.uuid);
        DynamicLinksHandler.getInstance().generateDynamicLink(0, "",
                "Hi, I’m sharing my sound recording of " + recModel.title + " with you!",
                recModel.title + " - Brisanex Sound Recording",
                "",
                recModel.shareLink,
                "recording",
                1,
                false);
    }

    public void startAlbumShare(Album_Model albumModel) {

        /* CHECK IF USER SIGNED IN */
        if( !DataHandler.getInstance().isUserSignedIn() ) {

            /* USER NOT SIGNED IN, NOTHING TO SHARE */
            return;
        }

        /* SET EVENT TO SHOW THAT SHARE IS IN PROGRESS */
        EventBus.getDefault().post(new Event_ShareInProgress(Event_ShareInProgress.STATE_STARTED, 1));

        /* CHECK IF SHARE LINK ALREADY CREATED FOR THIS ALBUM */
        if( !TextUtils.isEmpty(albumModel.shareLink) ) {
            generateAlbumDynamicLink(albumModel);
        } else {

            /* NO SHARE LINK, NO DYNAMIC LINK GENERATION POSSIBLE */
            EventBus.getDefault().post(new Event_ShareInProgress(Event_ShareInProgress.STATE_ERROR, 1));
        }
    }

    private void generateAlbumDynamicLink( Album_Model albumModel ) {
        DataHandler.getInstance().setCurrentSharedAlbumModelId(albumModel.uuid);
        DynamicLinksHandler.getInstance().generateDynamicLink(1, "",
                "Hey, please check out my recording album of " + albumModel.title,
                albumModel.title,
                "",
                albumModel.shareLink,
                "album",
                55,
                false);
    }
}
