/*
 * Resolves an incoming link, first as a Firebase Dynamic Link and otherwise by reading the
 * intent's URI path, and then starts MainActivity with a tab number and an optional recording or
 * album id. Shared-recording links load a document from the share_links collection, build a
 * SharedRecording_Model and register it with DataHandler and SharedRecordingHandler. Shared-album
 * links first read a preview document. Signed-in members load the full album; other signed-in
 * users under the collection limit join through a callable Cloud Function and then load it;
 * signed-out users get the preview. Invite links only store the referral code and share event id
 * in DataHandler. Lookup and parsing failures fall back to launching MainActivity, mostly on tab
 * 0.
 */
package com.brisanex.audiorecorder.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.datalayer.AnalyticsHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.DeeplinkHandler;
import com.brisanex.audiorecorder.datalayer.SharedRecordingHandler;
import com.brisanex.audiorecorder.datalayer.UserInfoHandler;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Short-lived routing screen: it shows its own layout only while lookups run, and each branch that
 * resolves calls launchMainActivity, which starts MainActivity and finishes this activity.
 */
public class DeeplinkActivity extends AppCompatActivity {

    /**
     * Log tag for the log calls here, except the join failure log in joinSharedAlbum, which uses
     * "DEBUG".
     */
    private static final String TAG = "DEEPLINK";

    /**
     * Colors the status bar, then starts the asynchronous Dynamic Link lookup. All routing happens
     * in its callbacks, so onCreate returns before any destination is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deeplink);

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared for
        // setStatusBarColor to take effect; without them the white color would not be drawn.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.just_white));

        // This only logs the raw URI. A missing URI is still passed to getDynamicLink, which
        // inspects the intent itself.
        if (getIntent().getData() != null) {
            Log.d(TAG, "Found deeplink " + getIntent().getData().toString());
        }
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                // A failed Dynamic Link lookup (no Play services, offline) is read as no Dynamic
                // Link, so the plain URI is parsed below.
                .continueWith(new Continuation<PendingDynamicLinkData, PendingDynamicLinkData>() {
                    @Override
                    public PendingDynamicLinkData then(@NonNull Task<PendingDynamicLinkData> task) {
                        if (task.isSuccessful()) {
                            return task.getResult();
                        }
                        Log.w(TAG, "DynamicLink check error " + task.getException().getMessage());
                        return null;
                    }
                })
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Log.d(TAG, "Start checking dynamic link");
                        // A non-null result means the intent carried a Dynamic Link.
                        // DeeplinkHandler parses its target URI into a type, uuid, token and share
                        // event id.
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            Log.d(TAG, "DynamicLink's deeplink found " + deepLink);
                            DeeplinkHandler.DeeplinkInfo deepLinkInfo = DeeplinkHandler.getInstance().fromUri(deepLink);
                            // A null DeeplinkInfo means DeeplinkHandler could not parse the link.
                            if(deepLinkInfo == null){
                                Log.w(TAG, "Deeplink is malformed: " + deepLink);
                                launchMainActivity(0, "", "");
                            }else{
                                // Types 0, 1 and 2 line up with the share, shared_album and invite
                                // branches of the path parsing below. A type outside these three
                                // launches nothing from this callback.
                                if(deepLinkInfo.deeplinkType == 0){
                                    querySharedRecording(deepLinkInfo.uuid, deepLinkInfo.token, deepLinkInfo.shareEventId);
                                }else if(deepLinkInfo.deeplinkType == 1){
                                    querySharedAlbumPreview(deepLinkInfo.uuid, deepLinkInfo.token, deepLinkInfo.shareEventId);
                                }else if(deepLinkInfo.deeplinkType == 2){
                                    // The referral code and share event id are only stored in
                                    // fields of the DataHandler singleton. Tab -1 is passed in
                                    // place of a regular tab index.
                                    DataHandler.getInstance().REFERRAL_CODE = deepLinkInfo.uuid;
                                    DataHandler.getInstance().SHARE_EVENT_ID = deepLinkInfo.shareEventId;
                                    AnalyticsHandler.getInstance().logURefLinkOpened(deepLinkInfo.uuid, deepLinkInfo.shareEventId);
                                    launchMainActivity(-1, "", "");
                                }
                            }
                        }else{
                            // Second try if dynamic link logic didn't work
                            // This will handle other deeplink types
                            try {
                                // If the intent has no data URI, getData() returns null and the
                                // resulting exception lands in the catch below, which opens tab 0.
                                if(TextUtils.isEmpty(getIntent().getData().toString())){
                                    launchMainActivity(0, "", "");
                                }else{
                                    // Path segments exclude the host and the query. For example,
                                    // .../share/abc/xyz?sh_id=s1 yields [share, abc, xyz], which
                                    // leads to querySharedRecording("abc", "xyz", "s1").
                                    List<String> segments = getIntent().getData().getPathSegments();
                                    Log.d(TAG, "Parsed deeplink segments " + segments);
                                    if(segments.size() ==0){
                                        // No need to do any further logic
                                        launchMainActivity(0, "", "");
                                        return;
                                    }

                                    // share and shared_album links need at least three segments. A
                                    // shorter path throws IndexOutOfBoundsException, which the
                                    // catch turns into a tab 0 launch.
                                    if(segments.get(0).equals("share")){
                                        // sh_id is optional. A missing or empty value becomes "",
                                        // so analytics and the queries always get a non-null share
                                        // event id.
                                        String shareEventId = getIntent().getData().getQueryParameter("sh_id");
                                        if(TextUtils.isEmpty(shareEventId)) shareEventId = "";
                                        querySharedRecording(segments.get(1), segments.get(2), shareEventId);
                                    }else if(segments.get(0).equals("shared_album")){
                                        String shareEventId = getIntent().getData().getQueryParameter("sh_id");
                                        if(TextUtils.isEmpty(shareEventId)) shareEventId = "";
                                        querySharedAlbumPreview(segments.get(1), segments.get(2), shareEventId);
                                    }else if(segments.get(0).equals("invite")){
                                        String shareEventId = getIntent().getData().getQueryParameter("sh_id");
                                        if(TextUtils.isEmpty(shareEventId)) shareEventId = "";
                                        DataHandler.getInstance().REFERRAL_CODE = segments.get(1);
                                        DataHandler.getInstance().SHARE_EVENT_ID = shareEventId;
                                        AnalyticsHandler.getInstance().logURefLinkOpened(segments.get(1), shareEventId);
                                        launchMainActivity(-1, "", "");
                                    }else if(segments.get(0).equals("user")){
                                        Log.d(TAG, "New deeplink types!");


                                        // A matched page calls launchMainActivity, whose finish()
                                        // makes isFinishing() true, so the fallback after this
                                        // block is skipped. With only one segment, such as /user,
                                        // nothing matches and the fallback opens tab 0.
                                        if(segments.size() > 1) {
                                            if(segments.get(1).equals("sounds")){
                                                launchMainActivity(0, "", "");
                                            }else if(segments.get(1).equals("collections") || segments.get(1).equals("albums")){
                                                launchMainActivity(3, "", "");
                                            }else if(segments.get(1).equals("account")){
                                                // Account pages read the third segment:
                                                // /user/account/usage launches tab 7 and
                                                // /user/account/sync-limit launches tab 6.
                                                // /user/account alone throws on get(2) and is caught
                                                // below.
                                                if(segments.get(2).equals("upgrade") || segments.get(2).equals("subscription")){
                                                    launchMainActivity(5, "", "");
                                                }else if(segments.get(2).equals("usage")){
                                                    launchMainActivity(7, "", "");
                                                }else if(segments.get(2).equals("refer")){
                                                    launchMainActivity(8, "", "");
                                                }else if(segments.get(2).equals("sync-limit")){
                                                    launchMainActivity(6, "", "");
                                                }
                                            }
                                        }
                                        // An unknown user/... page opens the recordings tab like
                                        // any other unknown link.
                                        if(!isFinishing()) launchMainActivity(0, "", "");
                                    }else{
                                        // Unrecognized deeplink
                                        launchMainActivity(0, "", "");
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions from path parsing, including a missing URI or too few
                                // segments, are recorded to Crashlytics before falling back to tab
                                // 0.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                // General exception
                                launchMainActivity(0, "", "");
                            }
                        }
                    }
                });
    }

    /**
     * Loads one share_links document whose id joins the recording id and token with a colon; for
     * example, "abc" and "xyz" give "abc:xyz". Its embedded recording map becomes a
     * SharedRecording_Model, which is registered, and tab 1 opens with the recording uuid. A
     * missing document, failed read or parse error opens tab 0 instead.
     */
    private void querySharedRecording(String sharedRecordingId, String token, String shareEventId){
        FirebaseFirestore firestore = DataHandler.getInstance().getFirestore();
        DocumentReference docRef = firestore.collection("share_links").document(sharedRecordingId + ":" + token);
        docRef.get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Log.d(TAG, "DocumentSnapshot data: " + document.getData());

                                try {
                                    // The whole conversion sits in one try. A missing recording
                                    // map, a created_timestamp that is neither Timestamp nor
                                    // String, or a missing duration_ms throws and sends the user
                                    // to tab 0.
                                    HashMap<String, Object> docData = (HashMap<String, Object>) document.getData();
                                    HashMap<String, Object> recordingData = (HashMap<String, Object>) docData.get("recording");

                                    // Firestore returns whole numbers as Long. A missing or
                                    // non-Long likeCount or commentCount stays 0, and intValue
                                    // keeps only the low 32 bits of larger values.
                                    int likeCount = 0;
                                    if(docData.get("likeCount") instanceof Long){
                                        Long likeCountValue = (Long) docData.get("likeCount");
                                        likeCount = likeCountValue.intValue();
                                    }

                                    int commentCount = 0;
                                    if(docData.get("commentCount") instanceof Long){
                                        Long commentCountValue = (Long) docData.get("commentCount");
                                        commentCount = commentCountValue.intValue();
                                    }

                                    // Format created_timestamp as a string
                                    String timeStampValue = "";
                                    // A Timestamp is formatted in the device's default time zone
                                    // with no offset. A value already stored as a string is used
                                    // unchanged, and a missing one yields null rather than "".
                                    if(recordingData.get("created_timestamp") instanceof Timestamp){
                                        Timestamp timestamp = (Timestamp) recordingData.get("created_timestamp");
                                        Date date = timestamp.toDate();
                                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        timeStampValue = format.format(date);
                                    }else{
                                        timeStampValue = (String) recordingData.get("created_timestamp");
                                    }

                                    // A missing or non-string download_location or storage_ref is
                                    // replaced by "", so the model never receives null for these
                                    // two fields.
                                    String downloadLocation = "";
                                    if(recordingData.get("download_location") instanceof String) downloadLocation = (String) recordingData.get("download_location");

                                    String storageRef = "";
                                    if(recordingData.get("storage_ref") instanceof String) storageRef = (String) recordingData.get("storage_ref");

                                    // Creating Key Moments List
                                    ArrayList<KeyMoment_Model> keyMomentsList = new ArrayList<>();
                                    // Key moments are parsed in their own try, so a malformed
                                    // moment, such as one without a numeric timestamp, only cuts
                                    // the list short and the recording still opens. Moments parsed
                                    // before the bad one are kept, and their order follows HashMap
                                    // iteration, not their timestamps.
                                    try {
                                        if(recordingData.get("key_moments") instanceof HashMap) {
                                            HashMap<String, Object> keyMomentsMap = (HashMap<String, Object>) recordingData.get("key_moments");
                                            for(Map.Entry<String, Object> entry : keyMomentsMap.entrySet()){
                                                String keyMomentId = entry.getKey();
                                                if(entry.getValue() instanceof HashMap){
                                                    HashMap<String, Object> keyMomentMap = (HashMap<String, Object>) entry.getValue();
                                                    int timestampValue = ((Long)keyMomentMap.get("timestamp")).intValue();
                                                    String noteValue = (String) keyMomentMap.get("note");
                                                    KeyMoment_Model keyMomentModel = new KeyMoment_Model(keyMomentId, timestampValue, noteValue);
                                                    keyMomentsList.add(keyMomentModel);
                                                }
                                            }
                                        }
                                    }catch(Exception e){
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                    // link is read from the share document itself, not from the
                                    // nested recording map.
                                    String link = (String) docData.get("link");

                                    // duration_ms is unboxed directly, so a missing value throws
                                    // here. intValue keeps the low 32 bits, which covers up to
                                    // 2^31 - 1 milliseconds, roughly 24.8 days.
                                    SharedRecording_Model newRecording = new SharedRecording_Model((String) recordingData.get("uuid"),
                                            (String) recordingData.get("title"),
                                            (String) recordingData.get("owner_id"),
                                            (String) recordingData.get("owner_name"),
                                            (String) recordingData.get("owner_avatar"),
                                            downloadLocation,
                                            storageRef,
                                            timeStampValue,
                                            (String) recordingData.get("description"),
                                            ((Long) recordingData.get("duration_ms")).intValue(),
                                            (String) recordingData.get("geotag_name"),
                                            link,
                                            likeCount,
                                            commentCount,
                                            true,
                                            keyMomentsList,
                                            false,
                                            false
                                    );

                                    // The recording is registered with DataHandler and joined
                                    // through SharedRecordingHandler before the launch, so both
                                    // singletons hold it when MainActivity starts.
                                    DataHandler.getInstance().addSharedRecording(newRecording);
                                    SharedRecordingHandler.getInstance().joinSharedRecording(newRecording.shareLink);

                                    // Analytics record the viewer's user id, the recording and
                                    // owner ids, and the share event id taken from sh_id or from
                                    // the Dynamic Link.
                                    AnalyticsHandler.getInstance().logExternalShareOpened(DataHandler.getInstance().getUserId(),
                                            newRecording.uuid, newRecording.ownerId, shareEventId);

                                    Log.d(TAG, "SharedRecording's like count: " + likeCount);
                                    launchMainActivity(1, newRecording.uuid, "");
                                }catch (Exception e){
                                    // Parse errors are logged, routed to tab 0 and then reported.
                                    // Calling finish() inside launchMainActivity does not stop
                                    // this method, so the Crashlytics call still runs.
                                    Log.e(TAG, "Exception during dynamic link parsing " + e.getMessage());
                                    launchMainActivity(0, "", "");
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }


                            } else {
                                Log.w(TAG, "No such document");
                                launchMainActivity(0, "", "");
                            }
                        } else {
                            // A failed read is logged with its exception, routed to tab 0 here,
                            // and also delivered to the failure listener below.
                            Log.w(TAG, "Get failed with ", task.getException());
                            launchMainActivity(0, "", "");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Firestore failure " + e.getMessage());
                        // Launches only if onComplete has not already finished the activity, so
                        // MainActivity is not started a second time.
                        if(!isFinishing()) launchMainActivity(0, "", "");
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        Log.w(TAG, "Firestore cancelled");
                        // Same guard as the failure listener, for a cancelled read.
                        if(!isFinishing()) launchMainActivity(0, "", "");
                    }
                });
    }

    /**
     * Each resolved route ends here. MainActivity receives the tab index as selectedTab, a
     * recording uuid as recordingId and an album uuid as collectionId, with "" where none applies.
     * finish() removes this activity, so Back does not return to it.
     */
    private void launchMainActivity(int desTabType, String shareId, String albumId){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("selectedTab", desTabType);
        intent.putExtra("recordingId", shareId);
        intent.putExtra("collectionId", albumId);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the shared_album_previews document keyed "albumId:token" and picks a path from the
     * sign-in state and membership. A missing document or a failed read shows the does-not-exist
     * toast and opens tab 0.
     */
    private void querySharedAlbumPreview(String sharedAlbumId, String token, String shareEventId){
        FirebaseFirestore firestore = DataHandler.getInstance().getFirestore();
        DocumentReference docRef = firestore.collection("shared_album_previews").document(sharedAlbumId + ":" + token);
        // Only a complete listener is attached. A failed or cancelled read reaches onComplete as
        // an unsuccessful task.
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        HashMap<String, Object> docData = null;
                        try {
                            docData = (HashMap<String, Object>) document.getData();
                            Log.d(TAG, "SHARED ALBUM PREVIEW FOUND " + sharedAlbumId);

                            // For signed-in users, a missing joined_users_info throws a
                            // NullPointerException in the loop below, which the catch turns into
                            // the failed-to-load toast.
                            HashMap<String, Object> joinedUsers = (HashMap<String, Object>) docData.get("joined_users_info");


                            if(DataHandler.getInstance().isUserSignedIn()){
                                boolean userAlreadyUserMember = false;
                                // Membership means the current user id appears as a key whose
                                // value is itself a map. A matching key with any other value type
                                // is not counted.
                                for(Map.Entry<String, Object> entry : joinedUsers.entrySet()){
                                    if(entry.getValue() instanceof HashMap){
                                        String userId = entry.getKey();
                                        if(userId.equals(DataHandler.getInstance().getUserId())){
                                            Log.d(TAG, "User already joined to this album");
                                            userAlreadyUserMember = true;
                                            break;
                                        }
                                    }
                                }

                                if(userAlreadyUserMember){
                                    // User is already a member of the album
                                    Log.d(TAG, "User already member of the Shared Album - Start loading Shared Album");
                                    querySharedAlbum(sharedAlbumId, token, shareEventId, false);
                                }else if(DataHandler.getInstance().getAlbumModels().size() >= UserInfoHandler.MAX_COLLECTION_LIMIT){
                                    // User reached the maximum number of collections
                                    AnalyticsHandler.getInstance().logUserLimitHit("max_album_count", UserInfoHandler.MAX_COLLECTION_LIMIT, DataHandler.getInstance().getAlbumModels().size());
                                    // This branch runs when DataHandler already holds at least
                                    // MAX_COLLECTION_LIMIT albums; with a limit of 10, holding
                                    // exactly 10 already refuses the join. The hit is logged with
                                    // both numbers before the toast.
                                    Toast.makeText(DeeplinkActivity.this, getString(R.string.generic_too_many_collections, UserInfoHandler.MAX_COLLECTION_LIMIT), Toast.LENGTH_LONG).show();
                                    launchMainActivity(0, "", "");
                                }else{
                                    // User may join the album
                                    Log.d(TAG, "User is not a member of the Shared Album - Try to join to the Shared Album");
                                    // Joining goes through a Cloud Function. The full album is
                                    // loaded only after that call succeeds.
                                    joinSharedAlbum(sharedAlbumId, token, shareEventId);
                                }
                            }else{
                                // Not signed in: display the preview
                                parseSharedAlbumPreview(docData, shareEventId);
                            }

                        }catch(Exception e){
                            // Any exception while reading the preview or choosing a path is
                            // reported, shown as a failed-to-load toast, and routed to tab 0.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Toast.makeText(DeeplinkActivity.this, R.string.generic_failed_to_load_album, Toast.LENGTH_SHORT).show();
                            launchMainActivity(0, "", "");
                        }

                    }else{
                        // A preview id with no document and a failed read both show the same
                        // does-not-exist message.
                        Toast.makeText(DeeplinkActivity.this, R.string.generic_shared_album_doesnt_exist, Toast.LENGTH_SHORT).show();
                        launchMainActivity(0, "", "");
                    }
                }else{
                    Toast.makeText(DeeplinkActivity.this, R.string.generic_shared_album_doesnt_exist, Toast.LENGTH_SHORT).show();
                    launchMainActivity(0, "", "");
                }

            }
        });
    }

    /**
     * Builds an Album_Model from preview data for signed-out users. Album fields come from the
     * nested album map, token and link from the document itself, plus recordings, members, counts
     * and latest comments. It then stores the model in DataHandler and opens tab 3 with its uuid.
     * A missing required map or a non-Long count throws and falls back to tab 0 with the
     * failed-to-load toast.
     */
    private void parseSharedAlbumPreview(HashMap<String, Object> fsDocument, String shareEventId){
        try {
            HashMap<String, Object> albumData = (HashMap<String, Object>) fsDocument.get("album");
            Log.d(TAG, "SHARED ALBUM PREVIEW FOUND " + albumData.get("uuid") + " " + albumData.get("title"));

            Album_Model sharedAlbum = new Album_Model();
            sharedAlbum.uuid = (String) albumData.get("uuid");
            sharedAlbum.ownerId = (String) albumData.get("owner_id");
            sharedAlbum.title = (String) albumData.get("title");
            sharedAlbum.description = (String) albumData.get("description");
            sharedAlbum.isSharedCollection = true;
            sharedAlbum.token = (String)fsDocument.get("token");
            sharedAlbum.shareLink = (String) fsDocument.get("link");

            // Recordings list
            HashMap<String, Object> recordings = (HashMap<String, Object>) fsDocument.get("recordings");
            // Unlike querySharedAlbum, the preview keeps its recordings in a top-level recordings
            // map and has no contributed_recordings. Entries whose value is not a map are skipped,
            // and recordings sharing a uuid keep only the last one read.
            for(Map.Entry<String, Object> entry : recordings.entrySet()){
                if(entry.getValue() instanceof HashMap){
                    HashMap<String, Object> recordingData = (HashMap<String, Object>) entry.getValue();
                    Recording_Model recordingModel = generateRecordingModel(recordingData);
                    sharedAlbum.albumRecordings.put(recordingModel.uuid, recordingModel);
                }
            }

            // Joined user list
            HashMap<String, Object> joinedUsers = (HashMap<String, Object>) fsDocument.get("joined_users_info");
            // Each member's key is taken as the user id. name and avatar are null when absent.
            for(Map.Entry<String, Object> entry : joinedUsers.entrySet()){
                if(entry.getValue() instanceof HashMap){
                    Brisanex_User_Model brisanexUserModel = new Brisanex_User_Model();

                    brisanexUserModel.uuid = entry.getKey();
                    brisanexUserModel.name = (String)((HashMap<String, Object>) entry.getValue()).get("name");
                    brisanexUserModel.avatar = (String)((HashMap<String, Object>) entry.getValue()).get("avatar");
                    sharedAlbum.joinedUsers.put(brisanexUserModel.uuid, brisanexUserModel);
                }
            }

            // social_summary, like_count and comment_count are required, since a missing count
            // throws when unboxed.
            HashMap<String, Object> socialSummary = (HashMap<String, Object>) fsDocument.get("social_summary");
            sharedAlbum.likeCount = ((Long)socialSummary.get("like_count")).intValue();
            sharedAlbum.commentCount = ((Long)socialSummary.get("comment_count")).intValue();

            // Latest comments
            HashMap<String, Object> latestComments = (HashMap<String, Object>) socialSummary.get("latest_comments");
            // Comments are keyed by their id. created_timestamp is cast to Timestamp, so a value
            // stored as a string throws and fails the whole preview.
            for(Map.Entry<String, Object> entry : latestComments.entrySet()){
                if(entry.getValue() instanceof HashMap){
                    Comment_Model comment = new Comment_Model();
                    comment.uuid = entry.getKey();
                    comment.timestamp = (Timestamp)((HashMap<String, Object>) entry.getValue()).get("created_timestamp");
                    comment.text = (String)((HashMap<String, Object>) entry.getValue()).get("text");
                    comment.userId = (String)((HashMap<String, Object>) entry.getValue()).get("owner_id");
                    comment.userName = (String)((HashMap<String, Object>) entry.getValue()).get("owner_name");
                    comment.userAvatar = (String)((HashMap<String, Object>) entry.getValue()).get("owner_avatar");
                    comment.recordingId = (String)((HashMap<String, Object>) entry.getValue()).get("recording_id");
                    sharedAlbum.latestComments.put(comment.uuid, comment);
                }
            }

            // The analytics counts come from the maps just built, so skipped or duplicate entries
            // are not counted.
            AnalyticsHandler.getInstance().logExternalAlbumShareOpened(sharedAlbum.uuid,
                    sharedAlbum.ownerId,
                    sharedAlbum.isSharedCollection,
                    sharedAlbum.albumRecordings.size(),
                    sharedAlbum.commentCount,
                    sharedAlbum.joinedUsers.size(),
                    shareEventId);

            // The album is stored under its uuid, replacing any album already held with that uuid,
            // and the same uuid is passed as collectionId.
            DataHandler.getInstance().getAlbumModels().put(sharedAlbum.uuid, sharedAlbum);

            launchMainActivity(3, "", sharedAlbum.uuid);

        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(DeeplinkActivity.this, R.string.generic_failed_to_load_album, Toast.LENGTH_SHORT).show();
            launchMainActivity(0, "", "");
        }
    }

    /**
     * Loads the full shared_albums document and builds the same Album_Model as the preview path,
     * adding contributed recordings. justJoined is true only when called after joinSharedAlbum
     * succeeds, and it adds an album-joined analytics event.
     */
    private void querySharedAlbum(String sharedAlbumId, String token, String shareEventId, boolean justJoined){
        FirebaseFirestore firestore = DataHandler.getInstance().getFirestore();
        DocumentReference docRef = firestore.collection("shared_albums").document(sharedAlbumId + ":" + token);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        try {
                            HashMap<String, Object> docData = (HashMap<String, Object>) document.getData();
                            HashMap<String, Object> albumData = (HashMap<String, Object>) docData.get("album");
                            Log.d(TAG, "SHARED ALBUM FOUND " + albumData.get("uuid") + " " + albumData.get("title"));

                            Album_Model sharedAlbum = new Album_Model();
                            sharedAlbum.uuid = (String) albumData.get("uuid");
                            sharedAlbum.ownerId = (String) albumData.get("owner_id");
                            sharedAlbum.title = (String) albumData.get("title");
                            sharedAlbum.description = (String) albumData.get("description");
                            sharedAlbum.isSharedCollection = true;
                            sharedAlbum.token = (String) docData.get("token");
                            sharedAlbum.shareLink = (String) docData.get("link");

                            // Recordings list
                            HashMap<String, Object> recordings = (HashMap<String, Object>) albumData.get("recordings");
                            // Here the album's own recordings sit inside the nested album map, not
                            // at the top level as in the preview.
                            for (Map.Entry<String, Object> entry : recordings.entrySet()) {
                                if (entry.getValue() instanceof HashMap) {
                                    HashMap<String, Object> recordingData = (HashMap<String, Object>) entry.getValue();
                                    Recording_Model recordingModel = generateRecordingModel(recordingData);
                                    sharedAlbum.albumRecordings.put(recordingModel.uuid, recordingModel);
                                }
                            }

                            // contributed_recordings is required. Its recordings go into the same
                            // albumRecordings map, so one with the same uuid as an album recording
                            // replaces it.
                            HashMap<String, Object> contributedRecordings = (HashMap<String, Object>) docData.get("contributed_recordings");
                            for (Map.Entry<String, Object> entry : contributedRecordings.entrySet()) {
                                if (entry.getValue() instanceof HashMap) {
                                    HashMap<String, Object> recordingData = (HashMap<String, Object>) entry.getValue();
                                    Recording_Model recordingModel = generateRecordingModel(recordingData);
                                    sharedAlbum.albumRecordings.put(recordingModel.uuid, recordingModel);
                                }
                            }

                            // Joined user list
                            HashMap<String, Object> joinedUsers = (HashMap<String, Object>) docData.get("joined_users_info");
                            for (Map.Entry<String, Object> entry : joinedUsers.entrySet()) {
                                if (entry.getValue() instanceof HashMap) {
                                    Brisanex_User_Model brisanexUserModel = new Brisanex_User_Model();

                                    brisanexUserModel.uuid = entry.getKey();
                                    brisanexUserModel.name = (String) ((HashMap<String, Object>) entry.getValue()).get("name");
                                    brisanexUserModel.avatar = (String) ((HashMap<String, Object>) entry.getValue()).get("avatar");
                                    sharedAlbum.joinedUsers.put(brisanexUserModel.uuid, brisanexUserModel);
                                }
                            }

                            HashMap<String, Object> socialSummary = (HashMap<String, Object>) docData.get("social_summary");
                            sharedAlbum.likeCount = ((Long) socialSummary.get("like_count")).intValue();
                            sharedAlbum.commentCount = ((Long) socialSummary.get("comment_count")).intValue();

                            // Latest comments
                            HashMap<String, Object> latestComments = (HashMap<String, Object>) socialSummary.get("latest_comments");
                            for (Map.Entry<String, Object> entry : latestComments.entrySet()) {
                                if (entry.getValue() instanceof HashMap) {
                                    Comment_Model comment = new Comment_Model();
                                    comment.uuid = entry.getKey();
                                    comment.timestamp = (Timestamp) ((HashMap<String, Object>) entry.getValue()).get("created_timestamp");
                                    comment.text = (String) ((HashMap<String, Object>) entry.getValue()).get("text");
                                    comment.userId = (String) ((HashMap<String, Object>) entry.getValue()).get("owner_id");
                                    comment.userName = (String) ((HashMap<String, Object>) entry.getValue()).get("owner_name");
                                    comment.userAvatar = (String) ((HashMap<String, Object>) entry.getValue()).get("owner_avatar");
                                    comment.recordingId = (String) ((HashMap<String, Object>) entry.getValue()).get("recording_id");
                                    sharedAlbum.latestComments.put(comment.uuid, comment);
                                }
                            }

                            AnalyticsHandler.getInstance().logExternalAlbumShareOpened(sharedAlbum.uuid,
                                    sharedAlbum.ownerId,
                                    sharedAlbum.isSharedCollection,
                                    sharedAlbum.albumRecordings.size(),
                                    sharedAlbum.commentCount,
                                    sharedAlbum.joinedUsers.size(),
                                    shareEventId);

                            // logAlbumJoined fires after the open event only on the join path; a
                            // member reopening the album logs just the open event.
                            if(justJoined){
                                AnalyticsHandler.getInstance().logAlbumJoined(sharedAlbum.uuid,
                                        sharedAlbum.ownerId,
                                        sharedAlbum.isSharedCollection,
                                        sharedAlbum.albumRecordings.size(),
                                        sharedAlbum.commentCount,
                                        sharedAlbum.joinedUsers.size());
                            }

                            // Replaces any stored album with the same uuid, so reopening a link
                            // overwrites the local copy with the freshly read document.
                            DataHandler.getInstance().getAlbumModels().put(sharedAlbum.uuid, sharedAlbum);

                            launchMainActivity(3, "", sharedAlbum.uuid);

                        }catch(Exception e){
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Toast.makeText(DeeplinkActivity.this, R.string.generic_failed_to_load_album, Toast.LENGTH_SHORT).show();
                            launchMainActivity(0, "", "");
                        }

                    }else{
                        Toast.makeText(DeeplinkActivity.this, R.string.generic_shared_album_doesnt_exist, Toast.LENGTH_SHORT).show();
                        launchMainActivity(0, "", "");
                    }
                }else{
                    Toast.makeText(DeeplinkActivity.this, R.string.generic_shared_album_doesnt_exist, Toast.LENGTH_SHORT).show();
                    launchMainActivity(0, "", "");
                }
            }
        });
    }

    /**
     * Converts one recording map from an album document into a Recording_Model, using the same
     * rules as querySharedRecording for created_timestamp, download_location, storage_ref and key
     * moments. Constructor fields the map does not supply get fixed null, "", false, true or 0
     * values, and owner details are set afterwards. A missing or non-Long duration_ms throws to
     * the caller and fails the whole album.
     */
    private Recording_Model generateRecordingModel(HashMap<String, Object> recordingData){
        // Format created_timestamp as a string
        String timeStampValue = "";
        if(recordingData.get("created_timestamp") instanceof Timestamp){
            Timestamp timestamp = (Timestamp) recordingData.get("created_timestamp");
            Date date = timestamp.toDate();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            timeStampValue = format.format(date);
        }else{
            timeStampValue = (String) recordingData.get("created_timestamp");
        }

        String downloadLocation = "";
        if(recordingData.get("download_location") instanceof String) downloadLocation = (String) recordingData.get("download_location");

        String storageRef = "";
        if(recordingData.get("storage_ref") instanceof String) storageRef = (String) recordingData.get("storage_ref");

        // Creating Key Moments List
        ArrayList<KeyMoment_Model> keyMomentsList = new ArrayList<>();
        // As in querySharedRecording, a bad key moment ends the list early without failing the
        // recording; moments read before it are kept.
        try {
            if(recordingData.get("key_moments") instanceof HashMap) {
                HashMap<String, Object> keyMomentsMap = (HashMap<String, Object>) recordingData.get("key_moments");
                for(Map.Entry<String, Object> entry : keyMomentsMap.entrySet()){
                    String keyMomentId = entry.getKey();
                    if(entry.getValue() instanceof HashMap){
                        HashMap<String, Object> keyMomentMap = (HashMap<String, Object>) entry.getValue();
                        int timestampValue = ((Long)keyMomentMap.get("timestamp")).intValue();
                        String nodeValue = (String)keyMomentMap.get("note");
                        KeyMoment_Model keyMomentModel = new KeyMoment_Model(keyMomentId, timestampValue, nodeValue);
                        keyMomentsList.add(keyMomentModel);
                    }
                }
            }
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // duration_ms is unboxed outside any try here, so its exception reaches the calling
        // method's catch.
        Recording_Model newRecording = new Recording_Model((String)recordingData.get("uuid"),
                (String)recordingData.get("title"),
                null,
                "",
                (String)recordingData.get("description"),
                ((Long)recordingData.get("duration_ms")).intValue(),
                "",
                downloadLocation,
                storageRef,
                timeStampValue,
                false,
                "",
                "",
                true,
                true,
                0,
                keyMomentsList
        );

        // Owner fields are set in a try that discards errors. A non-string value stops at that
        // field, leaving the later ones unset, and the recording is returned anyway.
        try {
            newRecording.ownerId = (String) recordingData.get("owner_id");
            newRecording.ownerAvatar = (String) recordingData.get("owner_avatar");
            newRecording.ownerName = (String) recordingData.get("owner_name");
        }catch(Exception e){}

        return newRecording;
    }

    /**
     * Calls the joinSharedAlbum HTTPS callable with the album document id "albumId:token" and this
     * device's FCM token, then loads the full album with justJoined true on success. On failure it
     * shows a toast and opens tab 3 with no album id.
     */
    private void joinSharedAlbum(String sharedAlbumId, String token, String shareEventId){
        Map<String, Object> fsData = new HashMap<>();
        fsData.put("sharedAlbumId", sharedAlbumId + ":" + token);
        fsData.put("fcmDeviceToken", DataHandler.getInstance().getFCMToken());

        FirebaseFunctions.getInstance()
                .getHttpsCallable("joinSharedAlbum")
                .call(fsData)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(@NonNull Task<HttpsCallableResult> task) {
                        // A failed call arrives as an unsuccessful task, not an exception. The try
                        // covers exceptions raised while handling the result, such as from setting
                        // up querySharedAlbum.
                        try {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "SharedAlbum joined successful");
                                querySharedAlbum(sharedAlbumId, token, shareEventId, true);
                            }else{
                                Toast.makeText(DeeplinkActivity.this, R.string.generic_failed_to_join_shared_album, Toast.LENGTH_SHORT).show();
                                launchMainActivity(3, "", "");
                            }
                        } catch (Exception e) {
                            Log.e("DEBUG", "SharedAlbum join failed " + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Toast.makeText(DeeplinkActivity.this, R.string.generic_failed_to_join_shared_album, Toast.LENGTH_SHORT).show();
                            launchMainActivity(3, "", "");
                        }
                        return null;
                    }
                });
    }

}
