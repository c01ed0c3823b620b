/*
 * Builds the user's activity feed and keeps it in the activity map held by DataHandler, keyed by
 * activity uuid. Loading runs a Firestore query on a collection chosen by name. The matching
 * parser turns each returned document into an Activity_Model and puts it into that map. The create
 * methods build an entry from local shared-recording or album data, put it into the same map and
 * pass it to syncActivityToFirestore, which posts an Event_ActivityCardsUpdated and writes a flat
 * document to "activities_test". Several v1 parsers fold a new event into an existing entry of the
 * same type and album, so what the map ends up holding depends on the order documents are parsed.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brisanex.audiorecorder.events.Event_ActivityCardsUpdated;
import com.brisanex.audiorecorder.models.Activity_Model;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * One shared instance, reached through getInstance. It holds no activity data itself; every parsed
 * or created entry lives in DataHandler's maps, so DataHandler must already have a Firestore
 * instance and a user id before any method here runs.
 */
public class ActivitiesTestHandler {

    private static String TAG = "ActivitiesTestHandler";

    /**
     * Created lazily by the first getInstance call and then reused for every later call.
     */
    private static ActivitiesTestHandler mInstance;
    private Context mContext;

    public static ActivitiesTestHandler getInstance() {
        if (mInstance == null) {
            mInstance = new ActivitiesTestHandler();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * The load is asynchronous: this returns before any document is parsed, and results reach the
     * activity map later in the success callback. Nothing is cleared first. Entries from earlier
     * loads stay, and a document whose uuid matches a stored entry replaces it. The collection
     * name picks both the query filter here and the parser in the callback.
     */
    public void loadActivititesFromFirestore(String selectedFirestoreCollection) {
        // Load own activities
        CollectionReference docRef = DataHandler.getInstance().getFirestore().collection(selectedFirestoreCollection);
        Query q = null;
        // The filter differs by layout. For example, "activities_v2" matches documents whose
        // "owners" array contains the current user id. "activities_v4" does the same with
        // "viewable_by". "activities_test" and "activities_v1" match a single "owner_id" field
        // equal to the user id.
        switch (selectedFirestoreCollection) {
            case "activities_test":
                q= docRef.whereEqualTo("owner_id", DataHandler.getInstance().getUserId());
                break;
            case "activities_v1":
                q = docRef.whereEqualTo("owner_id", DataHandler.getInstance().getUserId());
                break;
            case "activities_v2":
                q = docRef.whereArrayContains("owners", DataHandler.getInstance().getUserId());
                break;
            case "activities_v4":
                q = docRef.whereArrayContains("viewable_by", DataHandler.getInstance().getUserId());
                break;
        }
        // A name outside the four cases leaves q null, so the method returns without querying and
        // without logging anything.
        if (q == null) {
            return;
        }
        q.get()
        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                Log.d(TAG, "Own activities found " + documentSnapshots.getDocuments().size());
                // The same string chooses the parser, so the two switches must list the same
                // names. A collection added above with no case here would be queried but its
                // documents never parsed.
                switch (selectedFirestoreCollection) {
                    case "activities_test":
                        parseFirestoreDocuments_activitiesTest(documentSnapshots);
                        break;
                    case "activities_v1":
                        parseFirestoreDocuments_activities_v1(documentSnapshots);
                        break;
                    case "activities_v2":
                        parseFirestoreDocuments_activities_v2(documentSnapshots);
                        break;
                    case "activities_v4":
                        parseFirestoreDocuments_activities_v4(documentSnapshots);
                        break;
                }
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed query is only logged; the activity map keeps whatever it held before.
                Log.e(TAG, "Own activities load from Firestore failed " + e.getMessage());
            }
        });
    }

    /**
     * Reads the flat layout that syncActivityToFirestore writes, field for field, so the key names
     * here must stay in step with the docData keys there. A missing field comes back null and
     * leaves the model field null. A field of another type throws ClassCastException, which the
     * catch turns into a log line before the loop moves to the next document.
     */
    private void parseFirestoreDocuments_activitiesTest(QuerySnapshot documentSnapshots) {
        for (DocumentSnapshot document : documentSnapshots.getDocuments()) {
            try {
                Activity_Model activityModel = new Activity_Model();
                activityModel.uuid = (String) document.get("uuid");
                activityModel.activityType = (String) document.get("activity_type");
                activityModel.createdTimestamp = (Timestamp) document.get("created_timestamp");
                activityModel.userId = (String) document.get("user_id");
                activityModel.userName = (String) document.get("user_name");
                activityModel.userAvatar = (String) document.get("user_avatar");
                activityModel.sharedAlbumId = (String) document.get("shared_album_id");
                activityModel.sharedAlbumTitle = (String) document.get("shared_album_title");
                activityModel.sharedRecordingId = (String) document.get("shared_recording_id");
                activityModel.sharedRecordingTitle = (String) document.get("shared_recording_title");
                activityModel.comment = (String) document.get("comment");
                // Every parser calls generateTitle once all fields are set and before the model
                // goes into the map.
                activityModel.generateTitle();
                // Keyed by uuid, so loading the same document twice leaves one entry, not two.
                DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse activities_test document");
            }
        }
    }

    /**
     * v1 documents nest everything under an "event" map, and the parser is chosen by its
     * "event_type". An unlisted type is skipped silently. A document without "event" makes
     * eventData null and the next line throws. A null event_type makes the string switch throw
     * NullPointerException. Both are caught below and only that document is lost.
     */
    private void parseFirestoreDocuments_activities_v1(QuerySnapshot documentSnapshots) {
        for (DocumentSnapshot document : documentSnapshots.getDocuments()) {
            try {
                HashMap<String, Object> eventData = (HashMap<String, Object>) document.get("event");
                String eventType = (String) eventData.get("event_type");
                switch (eventType) {
                    case "shared_album_user_joined":
                        // The three helpers have no try of their own and throw on any missing
                        // nested map, so this catch is what keeps one malformed document from
                        // ending the loop.
                        parseSharedAlbumUserJoined(document);
                        break;
                    case "shared_album_recordings_added":
                        parseSharedAlbumRecordingsAdded(document);
                        break;
                    case "shared_album_comment_created":
                        parseSharedAlbumCommentCreated(document);
                        break;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse activities_v1 document");
            }
        }
    }

    // Event:                       shared_album_user_joined
    // Album ID:                    event -> shared_album -> album -> uuid
    // User:                        event -> user
    // Comment:                     event -> shared_album -> social_summary -> latest_comments
    private void parseSharedAlbumUserJoined(DocumentSnapshot document) {

        // Collapses all join events for one album into a single entry. If the map already holds a
        // "shared_album_user_joined" entry for the same album, this document is folded into it and
        // its own event uuid is dropped. Otherwise a new model takes the event's uuid and
        // timestamp.
        HashMap<String, Object> eventData = (HashMap<String, Object>) document.get("event");
        String eventType = (String) eventData.get("event_type");
        Activity_Model activityModel = new Activity_Model();
        boolean hasPreviousEvent = false;

        // Always true when reached from the v1 switch, which chose this method by the same
        // event_type value.
        if (eventType.equals("shared_album_user_joined")) {
            // Try to find previous event for this same album
            List<Activity_Model> allActivities = new ArrayList<>(DataHandler.getInstance().getActivityModels().values());
            // The loop does not break. When several stored entries match, each has its timestamp
            // advanced and the one met last in the map's iteration order is the one merged into.
            // The album id is re-read from the event on every pass. If "shared_album" is missing,
            // the document fails on the first stored entry, but only when the map is not empty.
            for (Activity_Model prevActivity : allActivities) {
                HashMap<String, Object> sharedAlbumData = (HashMap<String, Object>) eventData.get("shared_album");
                HashMap<String, Object> albumData = (HashMap<String, Object>) sharedAlbumData.get("album");
                String albumId = (String) albumData.get("uuid");
                // activityType and sharedAlbumId are dereferenced on every stored entry. Each
                // entry in the map therefore needs both set, or this comparison throws and the
                // whole document is skipped.
                if (prevActivity.activityType.equals("shared_album_user_joined") && prevActivity.sharedAlbumId.equals(albumId)) {
                    hasPreviousEvent = true;
                    activityModel = prevActivity;
                    // Keeps the newest time. compareTo below zero means the stored time is
                    // earlier: a stored 10:00 and a document at 10:05 move the entry to 10:05,
                    // while a document at 09:55 leaves it at 10:00.
                    if (prevActivity.createdTimestamp.compareTo((Timestamp) document.get("timestamp")) < 0) {
                        prevActivity.createdTimestamp =  (Timestamp) document.get("timestamp");
                    }
                }
            }
        }
        // Only a fresh model takes the event's uuid and timestamp. A merged entry keeps its first
        // uuid, so the put at the end overwrites it in place.
        if (!hasPreviousEvent) {
            activityModel.uuid = (String) eventData.get("uuid");
            activityModel.createdTimestamp =  (Timestamp) document.get("timestamp");
        }
        activityModel.activityType = eventType;

        // Album id and title are rewritten on every merge, so the last parsed event sets the
        // title. Comments are stored by their uuid, so a comment that appears in several events'
        // latest_comments is held once.
        if (eventData.get("shared_album") != null) {
            HashMap<String, Object> sharedAlbumData = (HashMap<String, Object>) eventData.get("shared_album");
            HashMap<String, Object> albumData = (HashMap<String, Object>) sharedAlbumData.get("album");
            activityModel.sharedAlbumId = (String) albumData.get("uuid");
            activityModel.sharedAlbumTitle = (String) albumData.get("title");

            // Comment
            HashMap<String, Object> socialSummary = (HashMap<String, Object>) sharedAlbumData.get("social_summary");
            // A missing social_summary or latest_comments makes the next access throw, and the
            // caller skips the whole document.
            HashMap<String, Object> latestComments = (HashMap<String, Object>) socialSummary.get("latest_comments");

            for(Map.Entry<?,?> entry : latestComments.entrySet()){
                // Only map-valued entries become comments; any other value in latest_comments is
                // passed over.
                if (entry.getValue() instanceof HashMap) {
                    HashMap<String, Object> commentData = (HashMap<String, Object>) entry.getValue();
                    String commentId = (String) commentData.get("uuid");

                    Comment_Model commentModel = new Comment_Model();
                    commentModel.uuid = commentId;
                    commentModel.text = (String) commentData.get("text");

                    commentModel.userId = (String) commentData.get("owner_id");
                    commentModel.userName = (String) commentData.get("owner_name");
                    commentModel.userAvatar = (String) commentData.get("owner_avatar");
                    commentModel.timestamp = (Timestamp) commentData.get("created_timestamp");

                    activityModel.commentModels.put(commentId, commentModel);
                }
            }
        }
        // userName and userAvatar end up holding the last joining user parsed. userId is not read
        // from this block.
        if (eventData.get("user") != null) {
            HashMap<String, Object> userData = (HashMap<String, Object>) eventData.get("user");
            activityModel.userName = (String) userData.get("name");
            activityModel.userAvatar = (String) userData.get("avatar");

            Brisanex_User_Model contributor = new Brisanex_User_Model();
            // The contributor key is a fresh random uuid. Each merged join therefore adds another
            // contributor, even when the same user's join is parsed twice.
            contributor.uuid = UUID.randomUUID().toString();
            contributor.name = activityModel.userName;
            contributor.avatar = activityModel.userAvatar;
            activityModel.contributors.put(contributor.uuid, contributor);
        }
        activityModel.generateTitle();
        // For a merged entry this writes the same object back under its existing uuid.
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
    }

    // Event:                       shared_album_comment_created
    // Album ID:                    event -> shared_album -> album -> uuid
    // User:                        event -> comment -> owner_id
    // Comment:                     event -> comment -> text
    private void parseSharedAlbumCommentCreated(DocumentSnapshot document) {

        // Merges comment events per album in the same way as the join parser. The user fields and
        // comment text are replaced by each merged event, so the entry shows the last comment
        // parsed in query order, which is not necessarily the newest. Contributors are keyed by
        // owner_id, so one commenter appears once however many comments they left.
        HashMap<String, Object> eventData = (HashMap<String, Object>) document.get("event");
        String eventType = (String) eventData.get("event_type");
        Activity_Model activityModel = new Activity_Model();
        boolean hasPreviousEvent = false;

        // Always true from the v1 switch; the lookup below needs every stored entry to have
        // activityType and sharedAlbumId set.
        if (eventType.equals("shared_album_comment_created")) {
            // Try to find previous event for this same album
            List<Activity_Model> allActivities = new ArrayList<>(DataHandler.getInstance().getActivityModels().values());
            for (Activity_Model prevActivity : allActivities) {
                HashMap<String, Object> sharedAlbumData = (HashMap<String, Object>) eventData.get("shared_album");
                HashMap<String, Object> albumData = (HashMap<String, Object>) sharedAlbumData.get("album");
                String albumId = (String) albumData.get("uuid");
                if (prevActivity.activityType.equals("shared_album_comment_created") && prevActivity.sharedAlbumId.equals(albumId)) {
                    hasPreviousEvent = true;
                    activityModel = prevActivity;
                    // Same newest-wins rule as for joins: a later document timestamp moves the
                    // entry forward, an earlier one leaves it.
                    if (prevActivity.createdTimestamp.compareTo((Timestamp) document.get("timestamp")) < 0) {
                        prevActivity.createdTimestamp =  (Timestamp) document.get("timestamp");
                    }
                }
            }
        }
        if (!hasPreviousEvent) {
            activityModel.uuid = (String) eventData.get("uuid");
            activityModel.createdTimestamp =  (Timestamp) document.get("timestamp");
        }
        activityModel.activityType = eventType;

        // The comment owner becomes both the activity's user and a contributor under their own id.
        if (eventData.get("comment") != null) {
            HashMap<String, Object> commentData = (HashMap<String, Object>) eventData.get("comment");
            activityModel.userId = (String) commentData.get("owner_id");
            activityModel.userName = (String) commentData.get("owner_name");
            activityModel.userAvatar = (String) commentData.get("owner_avatar");

            activityModel.comment = (String) commentData.get("text");

            Brisanex_User_Model contributor = new Brisanex_User_Model();
            contributor.uuid = activityModel.userId;
            contributor.name = activityModel.userName;
            contributor.avatar = activityModel.userAvatar;
            activityModel.contributors.put(activityModel.userId, contributor);
        }
        // latest_comments is read as in the join parser, and comments are stored by their uuid
        // across merges.
        if (eventData.get("shared_album") != null) {
            HashMap<String, Object> sharedAlbumData = (HashMap<String, Object>) eventData.get("shared_album");
            HashMap<String, Object> albumData = (HashMap<String, Object>) sharedAlbumData.get("album");
            activityModel.sharedAlbumId = (String) albumData.get("uuid");
            activityModel.sharedAlbumTitle = (String) albumData.get("title");

            // Comment
            HashMap<String, Object> socialSummary = (HashMap<String, Object>) sharedAlbumData.get("social_summary");
            HashMap<String, Object> latestComments = (HashMap<String, Object>) socialSummary.get("latest_comments");

            for(Map.Entry<?,?> entry : latestComments.entrySet()){
                if (entry.getValue() instanceof HashMap) {
                    HashMap<String, Object> commentData = (HashMap<String, Object>) entry.getValue();
                    String commentId = (String) commentData.get("uuid");

                    Comment_Model commentModel = new Comment_Model();
                    commentModel.uuid = commentId;
                    commentModel.text = (String) commentData.get("text");

                    commentModel.userId = (String) commentData.get("owner_id");
                    commentModel.userName = (String) commentData.get("owner_name");
                    commentModel.userAvatar = (String) commentData.get("owner_avatar");
                    commentModel.timestamp = (Timestamp) commentData.get("created_timestamp");

                    activityModel.commentModels.put(commentId, commentModel);
                }
            }
        }
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
        Log.d(TAG, "activity_v1 document parsed " + activityModel.uuid);
    }

    // Event:                       shared_album_recordings_added
    // Album ID:                    event -> shared_album -> album -> uuid
    // User:                        event -> recordings -> owner_id
    // Recording ID:                event -> recordings -> uuid
    // Comment:                     -
    private void parseSharedAlbumRecordingsAdded(DocumentSnapshot document) {

        // Merges recording-added events per album in the same way. Within one event, each map
        // element of "recordings" overwrites the user and recording fields, while contributors
        // collect one entry per owner_id. Example: recordings [A by u1, B by u2, C by u1] leave
        // sharedRecordingId at C and userId at u1, with contributors u1 and u2.
        HashMap<String, Object> eventData = (HashMap<String, Object>) document.get("event");
        String eventType = (String) eventData.get("event_type");
        Activity_Model activityModel = new Activity_Model();
        boolean hasPreviousEvent = false;

        if (eventType.equals("shared_album_recordings_added")) {
            // Try to find previous event for this same album
            List<Activity_Model> allActivities = new ArrayList<>(DataHandler.getInstance().getActivityModels().values());
            for (Activity_Model prevActivity : allActivities) {
                HashMap<String, Object> sharedAlbumData = (HashMap<String, Object>) eventData.get("shared_album");
                HashMap<String, Object> albumData = (HashMap<String, Object>) sharedAlbumData.get("album");
                String albumId = (String) albumData.get("uuid");
                // Same precondition as the other merges: every stored entry needs activityType and
                // sharedAlbumId.
                if (prevActivity.activityType.equals("shared_album_recordings_added") && prevActivity.sharedAlbumId.equals(albumId)) {
                    hasPreviousEvent = true;
                    activityModel = prevActivity;
                    if (prevActivity.createdTimestamp.compareTo((Timestamp) document.get("timestamp")) < 0) {
                        prevActivity.createdTimestamp =  (Timestamp) document.get("timestamp");
                    }
                }
            }
        }
        if (!hasPreviousEvent) {
            activityModel.uuid = (String) eventData.get("uuid");
            activityModel.createdTimestamp =  (Timestamp) document.get("timestamp");
        }
        activityModel.activityType = eventType;

        // This event type reads no comments; only the album id and title come from shared_album.
        if (eventData.get("shared_album") != null) {
            HashMap<String, Object> sharedAlbumData = (HashMap<String, Object>) eventData.get("shared_album");
            HashMap<String, Object> albumData = (HashMap<String, Object>) sharedAlbumData.get("album");
            activityModel.sharedAlbumId = (String) albumData.get("uuid");
            activityModel.sharedAlbumTitle = (String) albumData.get("title");
        }
        if (eventData.get("recordings") != null) {
            ArrayList<Object> recordingList = (ArrayList<Object>) eventData.get("recordings");
            for(Object o : recordingList){
                // Elements that are not maps are skipped and change nothing.
                if (o instanceof HashMap) {
                    HashMap<String, Object> recordingData = (HashMap<String, Object>) o;

                    activityModel.userId = (String) recordingData.get("owner_id");
                    activityModel.userName = (String) recordingData.get("owner_name");
                    activityModel.userAvatar = (String) recordingData.get("owner_avatar");
                    activityModel.sharedRecordingId = (String) recordingData.get("uuid");
                    activityModel.sharedRecordingTitle = (String) recordingData.get("title");

                    Brisanex_User_Model contributor = new Brisanex_User_Model();
                    contributor.uuid = activityModel.userId;
                    contributor.name = activityModel.userName;
                    contributor.avatar = activityModel.userAvatar;
                    activityModel.contributors.put(activityModel.userId, contributor);
                }
            }
        }
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
        Log.d(TAG, "activity_v1 document parsed " + activityModel.uuid);
    }

    /**
     * v2 entries are never merged. Each document becomes its own entry keyed by its event uuid, so
     * only that document's fields decide the card. Errors in any block are caught per document.
     */
    private void parseFirestoreDocuments_activities_v2(QuerySnapshot documentSnapshots) {
        for (DocumentSnapshot document : documentSnapshots.getDocuments()) {
            try {
                HashMap<String, Object> eventData = (HashMap<String, Object>) document.get("event");
                Activity_Model activityModel = new Activity_Model();
                activityModel.uuid = (String) eventData.get("uuid");
                activityModel.activityType = (String) eventData.get("event_type");
                activityModel.createdTimestamp = (Timestamp) document.get("timestamp");
                // A comment fills both the activity's own comment text and a single entry in
                // commentModels, keyed by the comment uuid.
                if (eventData.get("comment") != null) {
                    HashMap<String, Object> commentData = (HashMap<String, Object>) eventData.get("comment");
                    activityModel.userId = (String) commentData.get("owner_id");
                    activityModel.userName = (String) commentData.get("owner_name");
                    activityModel.userAvatar = (String) commentData.get("owner_avatar");
                    activityModel.comment = (String) commentData.get("text");

                    String commentId = (String) commentData.get("uuid");
                    Comment_Model commentModel = new Comment_Model();
                    commentModel.uuid = commentId;
                    commentModel.text = (String) commentData.get("text");
                    commentModel.userId = (String) commentData.get("owner_id");
                    commentModel.userName = (String) commentData.get("owner_name");
                    commentModel.userAvatar = (String) commentData.get("owner_avatar");
                    commentModel.timestamp = (Timestamp) commentData.get("created_timestamp");
                    activityModel.commentModels.put(commentId, commentModel);

                    Brisanex_User_Model contributor = new Brisanex_User_Model();
                    contributor.uuid = activityModel.userId;
                    contributor.name = activityModel.userName;
                    contributor.avatar = activityModel.userAvatar;

                    activityModel.commentModels.put(commentId, commentModel);
                    activityModel.contributors.put(contributor.uuid, contributor);
                }
                if (eventData.get("shared_album") != null) {
                    HashMap<String, Object> sharedAlbumData = (HashMap<String, Object>) eventData.get("shared_album");
                    HashMap<String, Object> albumData = (HashMap<String, Object>) sharedAlbumData.get("album");
                    activityModel.sharedAlbumId = (String) albumData.get("uuid");
                    activityModel.sharedAlbumTitle = (String) albumData.get("title");
                }
                // Recordings are read as in the v1 parser: the last map element sets the user and
                // recording fields, and contributors are keyed by owner_id.
                if (eventData.get("recordings") != null) {
                    ArrayList<Object> recordingList = (ArrayList<Object>) eventData.get("recordings");
                    for(Object o : recordingList){
                        if (o instanceof HashMap) {
                            HashMap<String, Object> recordingData = (HashMap<String, Object>) o;

                            activityModel.userId = (String) recordingData.get("owner_id");
                            activityModel.userName = (String) recordingData.get("owner_name");
                            activityModel.userAvatar = (String) recordingData.get("owner_avatar");

                            activityModel.sharedRecordingId = (String) recordingData.get("uuid");
                            activityModel.sharedRecordingTitle = (String) recordingData.get("title");

                            Brisanex_User_Model contributor = new Brisanex_User_Model();
                            contributor.uuid = activityModel.userId;
                            contributor.name = activityModel.userName;
                            contributor.avatar = activityModel.userAvatar;
                            activityModel.contributors.put(contributor.uuid, contributor);
                        }
                    }
                }
                // The blocks run in the order comment, recordings, user, and each writes userName
                // and userAvatar. When a document has several, the later block wins. userId is not
                // read here, so it keeps the value from an earlier block or stays null.
                if (eventData.get("user") != null) {
                    HashMap<String, Object> userData = (HashMap<String, Object>) eventData.get("user");
                    activityModel.userName = (String) userData.get("name");
                    activityModel.userAvatar = (String) userData.get("avatar");

                    Brisanex_User_Model contributor = new Brisanex_User_Model();
                    contributor.name = activityModel.userName;
                    contributor.avatar = activityModel.userAvatar;
                    activityModel.contributors.put(contributor.uuid, contributor);
                }

                activityModel.generateTitle();
                DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
                Log.d(TAG, "activity_v1 document parsed " + activityModel.uuid);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to parse activities_v2 document");
            }
        }
    }

    /**
     * Builds four sample activities with random ids and the current user's name and photo, one
     * each of recording_shared, recording_commented, collection_shared and collection_commented.
     * Unlike the create methods, these are not put into the local map and generateTitle is not
     * called, so they appear only after a later load of "activities_test". DataHandler's user
     * model must be non-null.
     */
    private void generateDummyItems() {
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "recording_shared";
        activityModel.createdTimestamp = new Timestamp(new Date());
        activityModel.userId = DataHandler.getInstance().getUserId();
        activityModel.userName = DataHandler.getInstance().getUserModel().displayName;
        activityModel.userAvatar = DataHandler.getInstance().getUserModel().photoUrl;
        activityModel.sharedRecordingId = UUID.randomUUID().toString();
        activityModel.sharedRecordingTitle = "Testing shared recording";
        // Each sync also posts an update event, so this method fires four of them.
        syncActivityToFirestore(activityModel);

        activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "recording_commented";
        activityModel.createdTimestamp = new Timestamp(new Date());
        activityModel.userId = DataHandler.getInstance().getUserId();
        activityModel.userName = DataHandler.getInstance().getUserModel().displayName;
        activityModel.userAvatar = DataHandler.getInstance().getUserModel().photoUrl;
        activityModel.sharedRecordingId = UUID.randomUUID().toString();
        activityModel.sharedRecordingTitle = "Testing shared recording";
        activityModel.comment = "Test comment for shared recording";
        syncActivityToFirestore(activityModel);

        activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "collection_shared";
        activityModel.createdTimestamp = new Timestamp(new Date());
        activityModel.userId = DataHandler.getInstance().getUserId();
        activityModel.userName = DataHandler.getInstance().getUserModel().displayName;
        activityModel.userAvatar = DataHandler.getInstance().getUserModel().photoUrl;
        activityModel.sharedAlbumId = UUID.randomUUID().toString();
        activityModel.sharedAlbumTitle = "Testing shared collection";
        syncActivityToFirestore(activityModel);

        activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "collection_commented";
        activityModel.createdTimestamp = new Timestamp(new Date());
        activityModel.userId = DataHandler.getInstance().getUserId();
        activityModel.userName = DataHandler.getInstance().getUserModel().displayName;
        activityModel.userAvatar = DataHandler.getInstance().getUserModel().photoUrl;
        activityModel.sharedAlbumId = UUID.randomUUID().toString();
        activityModel.sharedAlbumTitle = "Testing shared collection";
        activityModel.comment = "Test comment for shared collection";
        syncActivityToFirestore(activityModel);
    }

    /**
     * Adds a "recording_shared" entry for a recording another user shared, at most once per
     * recording as far as the local map shows. A recording id not found in DataHandler's
     * shared-recording map returns without any change.
     */
    public void createNewRecordingSharedActivity(String sharedRecordingId) {
        SharedRecording_Model sharedRecording = DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId);
        if (sharedRecording == null) {
            return;
        }
        // Recordings the current user owns get no entry.
        if (sharedRecording.ownerId.equals(DataHandler.getInstance().getUserId())) { // Sharing only other users' recordings
            return;
        }
        // Check if user has already created this activity
        boolean activityFound = false;
        // The duplicate check sees only the local map: entries loaded or created earlier in this
        // process. A matching document in Firestore that has not been loaded yet is not found.
        // Every "recording_shared" entry needs sharedRecordingId set for the equals call.
        for (Activity_Model otherActivity : DataHandler.getInstance().getActivityModels().values()) {
            if (otherActivity.activityType.equals("recording_shared") && otherActivity.sharedRecordingId.equals(sharedRecordingId)) {
                activityFound = true;
                break;
            }
        }
        if (activityFound) {
            return;
        }

        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "recording_shared";
        // Stamped with the device's clock at the moment of this call, not with the time the
        // recording was shared.
        activityModel.createdTimestamp = new Timestamp(new Date());
        // The user fields name the recording's owner. The current user is written separately as
        // owner_id when the entry is synced.
        activityModel.userId = sharedRecording.ownerId;
        activityModel.userName = sharedRecording.ownerName;
        activityModel.userAvatar = sharedRecording.ownerPhotoUrl;
        activityModel.sharedRecordingId = sharedRecordingId;
        activityModel.sharedRecordingTitle = sharedRecording.title;
        activityModel.generateTitle();
        // Put into the map before the sync, so the map already holds the entry when
        // syncActivityToFirestore posts the update event.
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
        syncActivityToFirestore(activityModel);
    }

    /**
     * No duplicate check: each call adds a new entry with a fresh uuid, so two calls for one
     * comment give two cards. The commenter's details and text come from commentModel.
     */
    public void createNewRecordingCommentActivity(String sharedRecordingId, Comment_Model commentModel) {
        SharedRecording_Model sharedRecording = DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId);
        if (sharedRecording == null) {
            return;
        }
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "recording_commented";
        activityModel.createdTimestamp = new Timestamp(new Date());
        activityModel.userId = commentModel.userId;
        activityModel.userName = commentModel.userName;
        activityModel.userAvatar = commentModel.userAvatar;
        activityModel.sharedRecordingId = sharedRecording.uuid;
        activityModel.sharedRecordingTitle = sharedRecording.title;
        activityModel.comment = commentModel.text;
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
        syncActivityToFirestore(activityModel);
    }

    /**
     * Adds a "collection_shared" entry for an album found in DataHandler's album map, at most once
     * per album by the same local-map check as for shared recordings.
     */
    public void createNewSharedCollectionJoinActivity(String sharedAlbumId) {
        Album_Model album = DataHandler.getInstance().getAlbumModels().get(sharedAlbumId);
        if (album == null) {
            return;
        }
        // Check if already exists
        boolean activityFound = false;
        for (Activity_Model otherActivity : DataHandler.getInstance().getActivityModels().values()) {
            // Every stored "collection_shared" entry needs sharedAlbumId set for this comparison.
            if (otherActivity.activityType.equals("collection_shared") && otherActivity.sharedAlbumId.equals(sharedAlbumId)) {
                activityFound = true;
                break;
            }
        }
        if (activityFound) {
            return;
        }
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "collection_shared";
        activityModel.createdTimestamp = new Timestamp(new Date());
        // The user fields name the album owner, looked up in joinedUsers by ownerId. The owner
        // must have an entry there, and the lookup is repeated for each of the three fields.
        activityModel.userId = album.joinedUsers.get(album.ownerId).uuid;
        activityModel.userName = album.joinedUsers.get(album.ownerId).name;
        activityModel.userAvatar = album.joinedUsers.get(album.ownerId).avatar;
        activityModel.sharedAlbumId = album.uuid;
        activityModel.sharedAlbumTitle = album.title;
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
        syncActivityToFirestore(activityModel);
    }

    /**
     * Like the recording comment activity, but for an album: no duplicate check, one new entry per
     * call.
     */
    public void createNewSharedCollectionCommentActivity(String sharedAlbumId, Comment_Model commentModel) {
        Album_Model album = DataHandler.getInstance().getAlbumModels().get(sharedAlbumId);
        if (album == null) {
            return;
        }
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "collection_commented";
        activityModel.createdTimestamp = new Timestamp(new Date());
        activityModel.userId = commentModel.userId;
        activityModel.userName = commentModel.userName;
        activityModel.userAvatar = commentModel.userAvatar;
        activityModel.sharedAlbumId = album.uuid;
        activityModel.sharedAlbumTitle = album.title;
        activityModel.comment = commentModel.text;
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
        syncActivityToFirestore(activityModel);
    }

    // Create a new activity when subscriber has joined album
    public void createNewUserJoinedSharedCollectionActivity(String sharedAlbumId, String sharedAlbumTitle, Brisanex_User_Model user) {
        Album_Model album = DataHandler.getInstance().getAlbumModels().get(sharedAlbumId);
        if (album == null) {
            return;
        }
        // Just create each activity as a new item
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "collection_joined";
        activityModel.createdTimestamp = new Timestamp(new Date());
        activityModel.userId = user.uuid;
        activityModel.userName = user.name;
        activityModel.userAvatar = user.avatar;
        activityModel.sharedAlbumId = sharedAlbumId;
        activityModel.sharedAlbumTitle = sharedAlbumTitle;
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
        syncActivityToFirestore(activityModel);
    }

    // Create a new activity when recordings have been added to a shared album
    public void createNewRecordingsAddedToSharedCollectionActivity(String sharedAlbumId, String sharedAlbumTitle, Brisanex_User_Model user) {
        Album_Model album = DataHandler.getInstance().getAlbumModels().get(sharedAlbumId);
        if (album == null) {
            return;
        }
        // Just create each activity as a new item
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = UUID.randomUUID().toString();
        activityModel.activityType = "collection_recordings_added";
        activityModel.createdTimestamp = new Timestamp(new Date());
        activityModel.userId = user.uuid;
        activityModel.userName = user.name;
        activityModel.userAvatar = user.avatar;
        activityModel.sharedAlbumId = sharedAlbumId;
        activityModel.sharedAlbumTitle = sharedAlbumTitle;
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
        syncActivityToFirestore(activityModel);
    }

    /**
     * Posts the update event before the write starts, so subscribers see the map change without
     * waiting on the network. The write always goes to "activities_test", whichever collection
     * loads use. The document id is the activity uuid, so set replaces any earlier document with
     * that id. The keys here are the ones parseFirestoreDocuments_activitiesTest reads back.
     */
    private void syncActivityToFirestore(Activity_Model activityModel) {
        EventBus.getDefault().post(new Event_ActivityCardsUpdated());

        try {
            Map<String, Object> docData = new HashMap<>();
            docData.put("uuid", activityModel.uuid);
            // The current user, not the activity's user, goes into owner_id. That is the field the
            // "activities_test" query filters on, so this user's own loads find these documents.
            docData.put("owner_id", DataHandler.getInstance().getUserId());
            docData.put("activity_type", activityModel.activityType);
            // Stored as a Timestamp, so it reads back as one and matches the cast in the test
            // parser.
            docData.put("created_timestamp", activityModel.createdTimestamp);

            docData.put("user_id", activityModel.userId);
            docData.put("user_name", activityModel.userName);
            docData.put("user_avatar", activityModel.userAvatar);

            docData.put("shared_album_id", activityModel.sharedAlbumId);
            docData.put("shared_album_title", activityModel.sharedAlbumTitle);
            docData.put("shared_recording_id", activityModel.sharedRecordingId);
            docData.put("shared_recording_title", activityModel.sharedRecordingTitle);

            docData.put("comment", activityModel.comment);

            // The write is asynchronous; success and failure are only logged and never change the
            // local map.
            DataHandler.getInstance().getFirestore()
                    .collection("activities_test")
                    .document(activityModel.uuid)
                    .set(docData)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void wtf) {
                            Log.d(TAG, "Activity added to Firestore successfully " + activityModel.uuid);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w(TAG, "Error adding activity to Firestore " + activityModel.uuid, e);
                        }
                    });
        } catch (Exception ex) {
            // Only exceptions thrown while building or starting the write reach Crashlytics; a
            // failed write arrives in onFailure above and is only logged.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * v4 documents are cards with a top-level "card_type". Each becomes one entry keyed by its own
     * "uuid" field and timed by "last_modified", with no merging. An unlisted card type is
     * skipped. Any parse error is sent to Crashlytics and logged, and the loop goes on to the next
     * document.
     */
    private void parseFirestoreDocuments_activities_v4(QuerySnapshot documentSnapshots) {
        for (DocumentSnapshot document : documentSnapshots.getDocuments()) {
            try {
                Log.d(TAG, "ACTIVITIES V4 - item");
                document.get("card_type");
                String cardType = (String) document.get("card_type");
                // TextUtils.isEmpty is true for both null and "", so a document without a card
                // type is skipped rather than reaching the switch.
                if (TextUtils.isEmpty(cardType)) {
                    continue;
                }
                switch (cardType) {
                    case "sa_user_joined":
                        parseSaUserJoined(document);
                        break;
                    case "sa_comments":
                        parseSaComments(document);
                        break;
                    case "sa_recording_added":
                        parseSaRecordingsAdded(document);
                        break;
                    case "sa_invited":
                        parseSaInvited(document);
                        break;
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.e(TAG, "Activities model parse error " + ex.getMessage());
            }
        }
    }

    /**
     * Contributors come from card_item.joined_users_info, whose keys are used as user ids and
     * whose map values supply name and avatar. A missing card_item, album or joined_users_info
     * throws, and the caller skips the card.
     */
    private void parseSaUserJoined(DocumentSnapshot document) {
        HashMap<String, Object> cardItem = (HashMap<String, Object>) document.get("card_item");
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = (String) document.get("uuid");
        activityModel.activityType = (String) document.get("card_type");
        activityModel.createdTimestamp = (Timestamp) document.get("last_modified");

        HashMap<String, Object> album = (HashMap<String, Object>) cardItem.get("album");
        activityModel.sharedAlbumId = (String) album.get("uuid");
        activityModel.sharedAlbumTitle = (String) album.get("title");

        HashMap<String, Object> joinedUsersInfo = (HashMap<String, Object>) cardItem.get("joined_users_info");
        for(Map.Entry<?,?> entry : joinedUsersInfo.entrySet()){
            if (entry.getValue() instanceof HashMap) {
                HashMap<String, Object> userData = (HashMap<String, Object>) entry.getValue();
                Brisanex_User_Model contributor = new Brisanex_User_Model();
                contributor.uuid = (String) entry.getKey();
                contributor.name = (String) userData.get("name");
                contributor.avatar = (String) userData.get("avatar");
                activityModel.contributors.put(contributor.uuid, contributor);
            }
        }
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
    }

    /**
     * Each entry of contributed_recordings is a recording, and contributors are keyed by its
     * owner_id. For example, three recordings from two users give two contributors. No recording
     * id or title is stored on the activity.
     */
    private void parseSaRecordingsAdded(DocumentSnapshot document) {
        HashMap<String, Object> cardItem = (HashMap<String, Object>) document.get("card_item");
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = (String) document.get("uuid");
        activityModel.activityType = (String) document.get("card_type");
        activityModel.createdTimestamp = (Timestamp) document.get("last_modified");

        HashMap<String, Object> album = (HashMap<String, Object>) cardItem.get("album");
        activityModel.sharedAlbumId = (String) album.get("uuid");
        activityModel.sharedAlbumTitle = (String) album.get("title");

        HashMap<String, Object> joinedUsersInfo = (HashMap<String, Object>) cardItem.get("contributed_recordings");
        for(Map.Entry<?,?> entry : joinedUsersInfo.entrySet()){
            if (entry.getValue() instanceof HashMap) {
                HashMap<String, Object> userData = (HashMap<String, Object>) entry.getValue();
                Brisanex_User_Model contributor = new Brisanex_User_Model();
                contributor.uuid = (String) userData.get("owner_id");
                contributor.name = (String) userData.get("owner_name");
                contributor.avatar = (String) userData.get("owner_avatar");
                activityModel.contributors.put(contributor.uuid, contributor);
            }
        }
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
    }

    /**
     * Every map value in latest_comments becomes both a comment, keyed by comment uuid, and a
     * contributor, keyed by commenter id. For example, three comments from two users give three
     * comments and two contributors.
     */
    private void parseSaComments(DocumentSnapshot document) {
        HashMap<String, Object> cardItem = (HashMap<String, Object>) document.get("card_item");
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = (String) document.get("uuid");
        activityModel.activityType = (String) document.get("card_type");
        activityModel.createdTimestamp = (Timestamp) document.get("last_modified");

        HashMap<String, Object> album = (HashMap<String, Object>) cardItem.get("album");
        activityModel.sharedAlbumId = (String) album.get("uuid");
        activityModel.sharedAlbumTitle = (String) album.get("title");

        HashMap<String, Object> socialSummary = (HashMap<String, Object>) cardItem.get("social_summary");
        HashMap<String, Object> latestComments = (HashMap<String, Object>) socialSummary.get("latest_comments");
        for(Map.Entry<?,?> entry : latestComments.entrySet()){
            if (entry.getValue() instanceof HashMap) {
                HashMap<String, Object> commentData = (HashMap<String, Object>) entry.getValue();
                String commentId = (String) commentData.get("uuid");

                Comment_Model commentModel = new Comment_Model();
                commentModel.uuid = commentId;
                commentModel.text = (String) commentData.get("text");
                commentModel.userId = (String) commentData.get("owner_id");
                commentModel.userName = (String) commentData.get("owner_name");
                commentModel.userAvatar = (String) commentData.get("owner_avatar");
                commentModel.timestamp = (Timestamp) commentData.get("created_timestamp");
                activityModel.commentModels.put(commentId, commentModel);

                Brisanex_User_Model contributor = new Brisanex_User_Model();
                contributor.uuid = commentModel.userId;
                contributor.name = commentModel.userName;
                contributor.avatar = commentModel.userAvatar;
                activityModel.contributors.put(contributor.uuid, contributor);
            }
        }
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
    }

    /**
     * Only the album owner is kept as a contributor; every other joined user is skipped. The album
     * map's owner_id must be present, since equals is called on it.
     */
    private void parseSaInvited(DocumentSnapshot document) {
        HashMap<String, Object> cardItem = (HashMap<String, Object>) document.get("card_item");
        Activity_Model activityModel = new Activity_Model();
        activityModel.uuid = (String) document.get("uuid");
        activityModel.activityType = (String) document.get("card_type");
        activityModel.createdTimestamp = (Timestamp) document.get("last_modified");

        HashMap<String, Object> album = (HashMap<String, Object>) cardItem.get("album");
        activityModel.sharedAlbumId = (String) album.get("uuid");
        activityModel.sharedAlbumTitle = (String) album.get("title");
        String ownerId = (String) album.get("owner_id");

        HashMap<String, Object> joinedUsersInfo = (HashMap<String, Object>) cardItem.get("joined_users_info");
        for(Map.Entry<?,?> entry : joinedUsersInfo.entrySet()){
            if (entry.getValue() instanceof HashMap) {
                HashMap<String, Object> userData = (HashMap<String, Object>) entry.getValue();
                String userId = (String) entry.getKey();
                // Skips everyone except the owner, so at most one contributor is added, and none
                // when the owner is missing from joined_users_info.
                if (!ownerId.equals(userId)) {
                    continue;
                }
                Brisanex_User_Model contributor = new Brisanex_User_Model();
                contributor.uuid = userId;
                contributor.name = (String) userData.get("name");
                contributor.avatar = (String) userData.get("avatar");
                activityModel.contributors.put(contributor.uuid, contributor);
            }
        }
        activityModel.generateTitle();
        DataHandler.getInstance().getActivityModels().put(activityModel.uuid, activityModel);
    }

}
