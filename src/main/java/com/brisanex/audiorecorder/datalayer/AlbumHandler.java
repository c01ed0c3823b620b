/*
 * Keeps the album map held by DataHandler in step with Firestore and edits albums on the user's
 * behalf. Two snapshot listeners watch different sources: "albums" documents whose owner_id is the
 * user, and "shared_albums" documents whose "joined" array contains the user id. Both parse each
 * document into an Album_Model, put it into that map and post Event_CollectionsUpdated. Local
 * edits change the model first and then write the albums document directly, or, for shared albums
 * owned by another user, call named HTTPS Cloud Functions keyed by "albumId:token". Callable
 * outcomes are posted as Event_LoadingFinished or Event_LoadingFailed. init must supply a Context
 * before any toast-showing method runs, and loadFromFirestore attaches the listeners once per
 * signed-in session until signOutUser.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.events.Event_CollectionCommentsUpdated;
import com.brisanex.audiorecorder.events.Event_CollectionError;
import com.brisanex.audiorecorder.events.Event_CollectionsUpdated;
import com.brisanex.audiorecorder.events.Event_LoadingFailed;
import com.brisanex.audiorecorder.events.Event_LoadingFinished;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.brisanex.audiorecorder.models.RecordingInfo_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTimeComparator;

/**
 * Lazily created singleton. The Album_Model objects it changes are the same instances stored in
 * DataHandler's album map, so any field set here is seen at once by every other reader of that
 * map.
 */
public class AlbumHandler {

    /**
     * Used as the log tag and as the "D/AlbumHandler: " prefix of the Crashlytics breadcrumbs
     * written while parsing.
     */
    private static String TAG = "AlbumHandler";
    /**
     * Set only by init. It is used just for Toast messages and string resources, so init must have
     * run before any method that shows a toast.
     */
    private Context mContext;
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static AlbumHandler mInstance;
    /**
     * Holds only the most recent comments registration; removeCollectionCommentSnapshotListener
     * detaches whatever registration is stored here.
     */
    private ListenerRegistration mCollectionCommentsSnapshotListener;
    /**
     * Set in addCollectionSnapshotListeners and removed in signOutUser. Its query is bound to the
     * user id that was current when it was attached.
     */
    private ListenerRegistration mOwnAlbumsSnapshotListener;
    /**
     * Removed before it is replaced in addCollectionSnapshotListeners and again in signOutUser, so
     * at most one shared-albums listener stays attached through those paths.
     */
    private ListenerRegistration mSharedAlbumsSnapshotListener;
    /**
     * Guards against attaching the album snapshot listeners twice. It is cleared when the
     * own-albums listener fails or the user signs out, so a later loadFromFirestore can attach
     * again.
     */
    private boolean mIsInitialLoadStarted = false;

    /**
     * Protected, so callers outside the package reach the class through getInstance.
     */
    protected AlbumHandler() {

    }

    /**
     * Returns the stored instance. The null check creates it once, on the first call.
     */
    public static AlbumHandler getInstance() {
        if (AlbumHandler.mInstance == null) {
            AlbumHandler.mInstance = new AlbumHandler();
        }

        return AlbumHandler.mInstance;
    }

    /**
     * Stores the context and then tries to start loading. If no user is signed in yet, nothing is
     * attached and a later loadFromFirestore call does the work.
     */
    public void init(Context ctx) {
        mContext = ctx;
        loadFromFirestore();
    }

    public void loadFromFirestore() {
        // Does nothing until a user is signed in, so AuthHandler calls it again after sign-in. Once
        // started, repeat calls do nothing until signOutUser.
        if (!DataHandler.getInstance().isUserSignedIn() || mIsInitialLoadStarted) return;
        // Set before the listeners are attached, so a second call made during registration returns
        // early instead of attaching a second pair.
        mIsInitialLoadStarted = true;
        addCollectionSnapshotListeners();
    }

    /** Stops the signed-out user's album listeners, so the next user's sign-in attaches their own. */
    public void signOutUser() {
        if (mOwnAlbumsSnapshotListener != null) mOwnAlbumsSnapshotListener.remove();
        if (mSharedAlbumsSnapshotListener != null) mSharedAlbumsSnapshotListener.remove();
        // Clearing the flag lets the next loadFromFirestore attach fresh listeners. Those new
        // queries capture the new user's id, because the removed ones were filtered by the old id.
        mIsInitialLoadStarted = false;
    }

    /**
     * Walks every album's recordings and returns true at the first matching uuid. The cost grows
     * with the total number of recordings across all albums, and each r.uuid must be non-null for
     * equals to be called on it.
     */
    public boolean findRecordingInAlbums(String recordingId) {
        for (Album_Model a : DataHandler.getInstance().getAlbumModels().values()) {
            for (Recording_Model r : a.albumRecordings.values()) {
                if (r.uuid.equals(recordingId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as findRecordingInAlbums, but returns the matching model, or null when there is no
     * match. If one recording sits in several albums, the map's iteration order decides which
     * album's copy comes back.
     */
    public Recording_Model getAlbumRecording(String recordingId) {
        for (Album_Model a : DataHandler.getInstance().getAlbumModels().values()) {
            for (Recording_Model r : a.albumRecordings.values()) {
                if (r.uuid.equals(recordingId)) {
                    return r;
                }
            }
        }

        return null;
    }

    /**
     * Uses only latestComments, the summary parsed from the shared album document. For example,
     * with latestComments empty and three entries in comments, the guard passes,
     * getSortedComments(albumId, true) returns an empty list and the method returns null.
     */
    public Comment_Model getLatestCommentForAlbum(String albumId) {
        Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
        if (a == null || (a.latestComments.size() == 0 && a.comments.size() == 0)) return null;

        ArrayList<Comment_Model> comments = getSortedComments(albumId, true);
        if (comments.isEmpty()) return null;
        // The list is sorted oldest first, so the last element is the newest comment.
        return comments.get(comments.size() - 1);
    }

    /**
     * Returns a new list, so callers can change it without touching the album. latestOnly picks
     * the summary map from the shared album document; otherwise it uses the comments map filled by
     * the comments snapshot listener. An unknown album, or one with both maps empty, yields an
     * empty list rather than null.
     */
    public ArrayList<Comment_Model> getSortedComments(String albumId, boolean latestOnly) {
        Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
        if (a == null || (a.latestComments.size() == 0 && a.comments.size() == 0)) return new ArrayList<>();

        ArrayList<Comment_Model> comments;
        if (latestOnly) {
            comments = new ArrayList<>(a.latestComments.values());
        } else {
            comments = new ArrayList<>(a.comments.values());
        }

        Collections.sort(comments, new Comparator<Comment_Model>() {
            @Override
            public int compare(Comment_Model o1, Comment_Model o2) {
                // Ascending by creation time, using Joda's comparator on java.util.Date values.
                // Every comment needs a non-null timestamp, since toDate is called on it directly.
                return DateTimeComparator.getInstance().compare(o1.timestamp.toDate(), o2.timestamp.toDate());
            }
        });

        return comments;
    }

    /** Firestore operations **/

    public String createNewAlbum() {
        // The limit counts every album in the map, including shared albums joined from other
        // users. With a limit of 10 and 10 albums held, the user gets an Event_CollectionError and
        // the method returns null, so callers must handle a null id.
        if (DataHandler.getInstance().getAlbumModels().size() >= UserInfoHandler.MAX_COLLECTION_LIMIT) {
            AnalyticsHandler.getInstance().logUserLimitHit("max_album_count", UserInfoHandler.MAX_COLLECTION_LIMIT, DataHandler.getInstance().getAlbumModels().size());
            EventBus.getDefault().post(new Event_CollectionError("You can't have more than " + UserInfoHandler.MAX_COLLECTION_LIMIT + " collections at the same time!"));
            return null;
        }
        // The random UUID serves as both the model key and the Firestore document id, so the local
        // entry and the remote document share one identifier.
        Album_Model album = new Album_Model();
        album.uuid = UUID.randomUUID().toString();
        album.createdTimestamp = new Timestamp(new Date());
        album.ownerId = DataHandler.getInstance().getUserId();
        album.title = "Untitled collection";
        // The album is stored locally before the write, so the UI sees it immediately. It stays in
        // the map even if the Firestore write later fails, because that failure is only logged.
        DataHandler.getInstance().getAlbumModels().put(album.uuid, album);
        // A full set() of the new document. When the own-albums listener later reports it as
        // ADDED, the listener replaces this local model with one parsed from Firestore.
        syncAlbumToFirestore(album);
        AnalyticsHandler.getInstance().logAlbumCreated(album.uuid);
        EventBus.getDefault().post(new Event_CollectionsUpdated());
        // The id is returned so the caller can go on to use the album, for example to add
        // recordings to it.
        return album.uuid;
    }

    public void addRecordingsToAlbum(String albumId, ArrayList<String> recordingIds) {
        Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
        if (a == null) {
            Log.e("DEBUG", "Can't find album " + albumId);
            return;
        }

        // For a shared album owned by another user, the change goes through the
        // contributeRecordingsToSharedAlbum callable instead of writing the albums document.
        if (a.isSharedCollection && !a.ownerId.equals(DataHandler.getInstance().getUserId())) {
            DataHandler.getInstance().getAlbumModels().put(a.uuid, a);
            // The shared album key is "<albumId>:<token>"; for an album "abc" with token "t1" it
            // is "abc:t1". The token must already have been parsed from the shared album document.
            final String sharedAlbumId = albumId + ":" + DataHandler.getInstance().getAlbumModels().get(albumId).token;

            Map<String, Object> input = new HashMap<>();
            input.put("sharedAlbumId", sharedAlbumId);
            input.put("recordingIds", recordingIds);

            // The continuation runs after the call finishes, so the local model changes only on
            // success. On the other path below it changes immediately.
            FirebaseFunctions
                    .getInstance()
                    .getHttpsCallable("contributeRecordingsToSharedAlbum")
                    .call(input)
                    .continueWith(new Continuation<HttpsCallableResult, Object>() {
                        @Override
                        public Object then(Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    // On success, each id is looked up in DataHandler's recording
                                    // map and added to the album under its uuid, with one
                                    // analytics event per recording.
                                    for (String recordingId : recordingIds) {
                                        Recording_Model r = DataHandler.getInstance().getRecordingModels().get(recordingId);
                                        a.albumRecordings.put(r.uuid, r);
                                        AnalyticsHandler.getInstance().logAlbumRecordingAdded(recordingId, a.uuid, a.ownerId, a.isSharedCollection);
                                    }
                                    AnalyticsHandler.getInstance().logAlbumRecordingsAdded(a.uuid, a.ownerId, a.isSharedCollection, a.albumRecordings.size(), a.commentCount, a.joinedUsers.size(), recordingIds.size());

                                    // Called after the model has its new recordings, so whatever
                                    // updateAlbumLocalState reads already includes them.
                                    DataHandler.getInstance().updateAlbumLocalState(a.uuid);

                                    Log.d("DEBUG", "Contribute Recording to SharedAlbum successful");
                                    EventBus.getDefault().post(new Event_LoadingFinished());
                                } else {
                                    EventBus.getDefault().post(new Event_LoadingFailed(task.getException().getMessage()));
                                }
                            } catch (Exception e) {
                                // Any exception thrown while applying the success result, such as
                                // a failed lookup, is also reported as Event_LoadingFailed, so a
                                // waiting UI always gets one of the two loading events.
                                Log.e("DEBUG", "Contribute Recording to SharedAlbum failed " + e.getMessage());
                                EventBus.getDefault().post(new Event_LoadingFailed(e.getMessage()));
                            }
                            return null;
                        }
                    });

            // Posted as soon as the call is issued, before the continuation has changed the model.
            // The completed change is signalled later by Event_LoadingFinished.
            EventBus.getDefault().post(new Event_CollectionsUpdated());
        } else {
            // Path for albums the user owns, shared or not: update the model now, then write the
            // new entries to the albums document.
            Log.d(TAG, "Trying to add recordings " + recordingIds);
            for (String recordingId : recordingIds) {
                Recording_Model r = DataHandler.getInstance().getRecordingModels().get(recordingId);
                // Ids missing from the recording map are skipped in the local model.
                if (r != null) {
                    a.albumRecordings.put(r.uuid, r);
                    AnalyticsHandler.getInstance().logAlbumRecordingAdded(recordingId, a.uuid, a.ownerId, a.isSharedCollection);
                }
            }

            // albumRecordings.size() is the count after the additions, while recordingIds.size()
            // is the number requested, including any skipped ids.
            AnalyticsHandler.getInstance().logAlbumRecordingsAdded(a.uuid, a.ownerId, a.isSharedCollection, a.albumRecordings.size(), a.commentCount, a.joinedUsers.size(), recordingIds.size());

            DataHandler.getInstance().updateAlbumLocalState(a.uuid);

            DataHandler.getInstance().getAlbumModels().put(a.uuid, a);
            // Each recording is written through dotted field paths, so only its own entries in the
            // "recordings" and "recordings_added_at" maps change and the rest of the document
            // stays as it is. That costs two separate update calls per id; three ids send six
            // writes.
            DocumentReference albumRef = DataHandler.getInstance().getFirestore().collection("albums").document(a.uuid);
            DataHandler.getInstance().getRecordingModels().get(recordingIds.get(0));
            for (String recordingId : recordingIds) {
                // Converts the recording through DataHandler's own Firestore format, the same one
                // syncAlbumToFirestore uses for a new album's recordings.
                Map<String, Object> recordingMap = DataHandler.getInstance().generateFirestoreRecording(DataHandler.getInstance().getRecordingModels().get(recordingId));
                albumRef.update("recordings." + recordingId, recordingMap);
                // The added-at time comes from the device clock at the moment of the call, not
                // from the server.
                albumRef.update("recordings_added_at." + recordingId, new Timestamp(new Date()));
            }
            // Posted without waiting for the writes to finish, because the local model is already
            // up to date.
            EventBus.getDefault().post(new Event_CollectionsUpdated());
        }
    }

    public void removeRecordingsFromAlbum(String albumId, ArrayList<String> recordingIds) {
        final Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
        // Also rejects a null or empty id list, so the recordingIds.get(0) calls below always have
        // an element. The log text mentions only the album, even when the list was the cause.
        if (a == null || recordingIds == null || recordingIds.size() == 0) {
            Log.e(TAG, "Can't find album " + albumId);
            return;
        }
        Log.d(TAG, "Start deleting recording " + recordingIds.get(0) + " from " + albumId);

        // Same split as addRecordingsToAlbum: a shared album owned by someone else goes through
        // the removeRecordingFromSharedAlbum callable with the "albumId:token" key.
        if (a.isSharedCollection && !a.ownerId.equals(DataHandler.getInstance().getUserId())) {
            DataHandler.getInstance().getAlbumModels().put(a.uuid, a);
            final String sharedAlbumId = albumId + ":" + DataHandler.getInstance().getAlbumModels().get(albumId).token;

            Map<String, Object> input = new HashMap<>();
            input.put("sharedAlbumId", sharedAlbumId);
            input.put("recordingIds", recordingIds);

            FirebaseFunctions
                    .getInstance()
                    .getHttpsCallable("removeRecordingFromSharedAlbum")
                    .call(input)
                    .continueWith(new Continuation<HttpsCallableResult, Object>() {
                        @Override
                        public Object then(Task<HttpsCallableResult> task) {
                            try {
                                if (task.isSuccessful()) {
                                    for (String recordingId : recordingIds) {
                                        // Local removal happens only after the server call
                                        // succeeds, so on failure the album keeps the recordings.
                                        a.albumRecordings.remove(recordingId);
                                    }
                                    // The analytics event names only the first id, even when
                                    // several recordings were removed.
                                    AnalyticsHandler.getInstance().logAlbumRecordingRemoved(a.uuid, a.ownerId, a.isSharedCollection, a.albumRecordings.size(), a.commentCount, a.joinedUsers.size(), recordingIds.get(0));
                                    Log.d("DEBUG", "Remove Recording from SharedAlbum successful");
                                    EventBus.getDefault().post(new Event_LoadingFinished());
                                    // A continuation added without an executor runs on the main
                                    // thread under the Play services Tasks API, which is where a
                                    // Toast can be shown.
                                    Toast.makeText(mContext, mContext.getString(R.string.remove_recording_from_collection_dialog_toast_title, a.title), Toast.LENGTH_SHORT).show();
                                } else {
                                    EventBus.getDefault().post(new Event_LoadingFailed(task.getException().getMessage()));
                                }
                            } catch (Exception e) {
                                Log.e("DEBUG", "Remove Recording from SharedAlbum failed " + e.getMessage());
                                EventBus.getDefault().post(new Event_LoadingFailed(e.getMessage()));
                            }
                            return null;
                        }
                    });

            // Posted at once, before the callable finishes, just as in addRecordingsToAlbum.
            EventBus.getDefault().post(new Event_CollectionsUpdated());
        } else {
            // For owned albums the model loses the recordings immediately and the confirmation
            // toast is shown before any Firestore write is issued.
            for (String recordingId : recordingIds) {
                a.albumRecordings.remove(recordingId);
            }
            AnalyticsHandler.getInstance().logAlbumRecordingRemoved(a.uuid, a.ownerId, a.isSharedCollection, a.albumRecordings.size(), a.commentCount, a.joinedUsers.size(), recordingIds.get(0));
            Toast.makeText(mContext, mContext.getString(R.string.remove_recording_from_collection_dialog_toast_title, a.title), Toast.LENGTH_SHORT).show();

            // One deleteRecordingFromAlbum call per id, and each posts Event_CollectionsUpdated,
            // so removing n recordings posts n events.
            for (String recordingId : recordingIds) {
                deleteRecordingFromAlbum(a, recordingId);
            }
        }
    }

    /**
     * Deletes one recording's entries from the albums document with FieldValue.delete on dotted
     * paths, leaving every other field in place.
     */
    private void deleteRecordingFromAlbum(Album_Model album, String recordingId) {
        DataHandler.getInstance().getAlbumModels().put(album.uuid, album);
        DocumentReference albumRef = DataHandler.getInstance().getFirestore().collection("albums").document(album.uuid);

        Log.d(TAG, "Remove recording from album " + recordingId);
        Map<String, Object> recordings = new HashMap<>();
        for (Recording_Model r : album.albumRecordings.values()) {
            recordings.put(r.uuid, DataHandler.getInstance().generateFirestoreRecording(r));
        }
        // The update is not awaited and its outcome is not observed, so a failed delete shows up
        // only when a later snapshot still contains the entry.
        albumRef.update("recordings." + recordingId, FieldValue.delete());
        try {
            albumRef.update("recordings_added_at." + recordingId, FieldValue.delete());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        EventBus.getDefault().post(new Event_CollectionsUpdated());
    }

    /**
     * Updates the model and the "title" field. currentTitle is used only for the analytics event,
     * not to check the stored title.
     */
    public void updateAlbumTitle(String albumId, String currentTitle, String newTitle) {
        Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
        if (a == null) return;
        AnalyticsHandler.getInstance().logAlbumMetadataEdit(a.uuid, a.ownerId, a.isSharedCollection, a.albumRecordings.size(), a.commentCount, a.joinedUsers.size(), currentTitle, newTitle);
        a.title = newTitle;
        DataHandler.getInstance().getFirestore().collection("albums").document(a.uuid).update("title", newTitle);
        EventBus.getDefault().post(new Event_CollectionsUpdated());
    }

    /**
     * The flag is set on the model before the server answers. When enabling,
     * Event_CollectionsUpdated is posted later by generateSharedAlbum's continuation, after the
     * token and link arrive; when disabling, it is posted at once.
     */
    public void updateAlbumPrivacySettings(String albumId, boolean sharedSettings) {
        Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
        a.isSharedCollection = sharedSettings;
        if (sharedSettings) {
            // getInstance() returns this same singleton, so this is a call on the current object.
            getInstance().generateSharedAlbum(albumId);
        } else {
            // revokeSharedAlbum builds its key from the model's token, so the token must still be
            // set at this point, even though isSharedCollection is already false.
            getInstance().revokeSharedAlbum(albumId);
            EventBus.getDefault().post(new Event_CollectionsUpdated());
        }
    }

    /**
     * In both branches the album leaves the local map immediately. Shared albums are deleted
     * through the deleteAlbumFully callable, which posts the analytics event and toast only on
     * success; other albums have their document deleted directly and get the event, update and
     * toast right away.
     */
    public void deleteAlbum(String albumId) {
        final Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
        if (a == null) return;
        if (a.isSharedCollection) {
            DataHandler.getInstance().getAlbumModels().remove(albumId);
            deleteAlbumFully(albumId, a);
        } else {
            DataHandler.getInstance().getAlbumModels().remove(albumId);
            deleteAlbumFromFirestore(albumId);
            AnalyticsHandler.getInstance().logAlbumDeleted(a.uuid, a.ownerId, a.isSharedCollection, a.albumRecordings.size(), a.commentCount, a.joinedUsers.size());
            EventBus.getDefault().post(new Event_CollectionsUpdated());
            Toast.makeText(mContext, R.string.generic_collection_deleted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a comment from the signed-in user's profile with a random id and writes it under the
     * shared album's comments subcollection. The comment is not put into album.comments here; it
     * arrives there through the comments snapshot listener when one is attached. commentCount + 1
     * in the analytics event counts the comment just created.
     */
    public Comment_Model addComment(Album_Model album, String text) {
        Comment_Model c = new Comment_Model();
        c.uuid = UUID.randomUUID().toString();
        c.text = text;
        c.timestamp = new Timestamp(new Date());
        c.userId = DataHandler.getInstance().getUserId();
        c.userAvatar = DataHandler.getInstance().getUserModel().photoUrl;
        c.userName = DataHandler.getInstance().getUserModel().displayName;
        syncCommentToFirestore(album, c);
        AnalyticsHandler.getInstance().logAlbumCommented(album.uuid, album.ownerId, album.isSharedCollection, album.albumRecordings.size(), album.commentCount + 1, album.joinedUsers.size(), c.uuid, c.text);
        return c;
    }

    /** Shared Albums Cloud functions **/

    public void generateSharedAlbum(final String albumId) {
        // The callable receives the album id and the device's FCM token.
        final Map<String, Object> input = new HashMap<>();
        input.put("albumId", albumId);
        input.put("fcmDeviceToken", DataHandler.getInstance().getFCMToken());

        FirebaseFunctions
                .getInstance()
                .getHttpsCallable("generateSharedAlbum")
                .call(input)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                Log.d("DEBUG", "Generating SharedAlbum successful");

                                // The callable's data is read as a map with "token", "link" and
                                // "joined_users_info". If joined_users_info is missing, the cast
                                // in the loop below throws, and the catch turns that into
                                // Event_LoadingFailed.
                                HashMap<String, Object> sharedAlbumResult = (HashMap<String, Object>) task.getResult().getData();

                                // The album is looked up again when the result arrives. If it was
                                // removed in the meantime, the null model throws and the catch
                                // reports a loading failure.
                                Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
                                a.isSharedCollection = true;
                                a.token = (String) sharedAlbumResult.get("token");
                                a.shareLink = (String) sharedAlbumResult.get("link");

                                // Only map-valued entries become users. Unlike
                                // parseFirestoreSharedAlbum, this path does not read joined_at.
                                for (Map.Entry<String, Object> e : ((HashMap<String, Object>)sharedAlbumResult.get("joined_users_info")).entrySet()) {
                                    if (e.getValue() instanceof HashMap) {
                                        Brisanex_User_Model user = new Brisanex_User_Model();
                                        user.uuid = e.getKey();
                                        user.name = (String) ((HashMap<String, Object>) e.getValue()).get("name");
                                        user.avatar = (String) ((HashMap<String, Object>) e.getValue()).get("avatar");
                                        // Users are added to the existing joinedUsers map keyed by
                                        // uid, so a user already present is overwritten rather
                                        // than duplicated.
                                        a.joinedUsers.put(user.uuid, user);
                                    }
                                }
                                AnalyticsHandler.getInstance().logAlbumSharedSettingsChanged(a.uuid, a.isSharedCollection);
                                EventBus.getDefault().post(new Event_LoadingFinished());
                                EventBus.getDefault().post(new Event_CollectionsUpdated());
                            } else {
                                EventBus.getDefault().post(new Event_LoadingFailed(task.getException().getMessage()));
                            }
                        } catch (Exception e) {
                            Log.e("DEBUG", "Generating SharedAlbum failed " + e.getMessage());
                            EventBus.getDefault().post(new Event_LoadingFailed(e.getMessage()));
                        }
                        return null;
                    }
                });
    }

    public void leaveSharedAlbum(final String sharedAlbumId) {
        // The album must still be in the map, because its token is read here on the caller's
        // thread before the call is made.
        final Album_Model a = DataHandler.getInstance().getAlbumModels().get(sharedAlbumId);
        final String sharedAlbumKey = sharedAlbumId + ":" + a.token;

        Map<String, Object> input = new HashMap<>();
        input.put("sharedAlbumId", sharedAlbumKey);

        FirebaseFunctions
                .getInstance()
                .getHttpsCallable("leaveSharedAlbum")
                .call(input)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                Log.d("DEBUG", "Leaving Shared Album is successful");
                                AnalyticsHandler.getInstance().logAlbumLeft(a.uuid, a.ownerId, a.isSharedCollection, a.albumRecordings.size(), a.commentCount, a.joinedUsers.size());
                                // Local state and the map entry are dropped only after the server
                                // confirms, so a failed leave leaves the album visible.
                                DataHandler.getInstance().deleteAlbumLocalState(sharedAlbumId);
                                DataHandler.getInstance().getAlbumModels().remove(sharedAlbumId);
                                EventBus.getDefault().post(new Event_LoadingFinished());
                                EventBus.getDefault().post(new Event_CollectionsUpdated());
                                Toast.makeText(mContext, R.string.generic_collection_left, Toast.LENGTH_SHORT).show();
                            } else {
                                EventBus.getDefault().post(new Event_LoadingFailed(task.getException().getMessage()));
                            }
                        } catch (Exception e) {
                            Log.e("DEBUG", "Leaving SharedAlbum failed " + e.getMessage());
                            EventBus.getDefault().post(new Event_LoadingFailed(e.getMessage()));
                        }
                        return null;
                    }
                });
    }

    public void revokeSharedAlbum(String sharedAlbumId) {
        final String albumId = sharedAlbumId;
        // The album must still be in the map and hold its token, or the key cannot be built.
        String sharedAlbumKey = sharedAlbumId + ":" + DataHandler.getInstance().getAlbumModels().get(sharedAlbumId).token;

        Map<String, Object> input = new HashMap<>();
        input.put("sharedAlbumId", sharedAlbumKey);

        FirebaseFunctions
                .getInstance()
                .getHttpsCallable("revokeSharedAlbum")
                .call(input)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                Log.d("DEBUG", "Revoking SharedAlbum successful");
                                AnalyticsHandler.getInstance().logAlbumSharedSettingsChanged(albumId, false);
                                // On success only the local state is cleared; the album stays in
                                // the map with isSharedCollection already set to false by
                                // updateAlbumPrivacySettings.
                                DataHandler.getInstance().deleteAlbumLocalState(albumId);
                                EventBus.getDefault().post(new Event_LoadingFinished());
                            } else {
                                EventBus.getDefault().post(new Event_LoadingFailed(task.getException().getMessage()));
                            }
                        } catch (Exception e) {
                            Log.e("DEBUG", "Revoking SharedAlbum failed " + e.getMessage());
                            EventBus.getDefault().post(new Event_LoadingFailed(e.getMessage()));
                        }
                        return null;
                    }
                });
    }

    /** Parsing firestore objects **/

    private Album_Model parseFirestoreAlbum(Map<String, Object> albumMap) {
        // Builds a new model from an "albums" document, reading only uuid, timestamps, owner,
        // title, description and recordings. The shared fields keep their defaults. The
        // "recordings" field must be a map, or the cast throws to the caller; both callers catch
        // and record such errors.
        Album_Model a = new Album_Model();
        a.uuid = (String) albumMap.get("uuid");
        // The breadcrumb names the album, so a crash later in parsing can be traced to the
        // document that caused it.
        FirebaseCrashlytics.getInstance().log("D/" + TAG + ": Start parsing album " + a.uuid);
        a.createdTimestamp = (Timestamp) albumMap.get("created_timestamp");
        a.ownerId = (String) albumMap.get("owner_id");
        a.title = (String) albumMap.get("title");
        a.description = (String) albumMap.get("description");
        // Entries whose value is not a map are skipped rather than failing the whole album.
        for (Map.Entry<String, Object> e : ((HashMap<String, Object>)albumMap.get("recordings")).entrySet()) {
            if (e.getValue() instanceof HashMap) {
                Recording_Model r = generateRecordingModel((HashMap<String, Object>) e.getValue());
                a.albumRecordings.put(r.uuid, r);
            }
        }
        return a;
    }

    /**
     * Parses a "shared_albums" document, which nests the album under "album" and adds the token,
     * link, contributed recordings, joined users, social summary and, optionally, recordings_info.
     */
    public Album_Model parseFirestoreSharedAlbum(Map<String, Object> sharedAlbumMap) {
        HashMap<String, Object> albumMap = (HashMap<String, Object>) sharedAlbumMap.get("album");

        FirebaseCrashlytics.getInstance().log("D/" + TAG + ": Start parsing shared album " + albumMap.get("uuid") + " " + albumMap.get("title"));

        // The model already in the map is reused when present, so references held elsewhere see
        // the new values. The comments map filled by the comments listener is therefore kept.
        Album_Model a = DataHandler.getInstance().getAlbumModels().get((String) albumMap.get("uuid"));
        if (a == null) {
            a = new Album_Model();
        }
        a.uuid = (String) albumMap.get("uuid");
        a.createdTimestamp = (Timestamp) albumMap.get("created_timestamp");
        a.ownerId = (String) albumMap.get("owner_id");
        a.title = (String) albumMap.get("title");
        a.description = (String) albumMap.get("description");
        a.isSharedCollection = true;
        a.token = (String) sharedAlbumMap.get("token");
        a.shareLink = (String) sharedAlbumMap.get("link");

        // Recordings, joined users and latest comments are replaced with new maps, so entries
        // removed on the server disappear locally.
        a.albumRecordings = new HashMap<>();

        for (Map.Entry<String, Object> e : ((HashMap<String, Object>)albumMap.get("recordings")).entrySet()) {
            if (e.getValue() instanceof HashMap) {
                Recording_Model r = generateRecordingModel((HashMap<String, Object>) e.getValue());
                a.albumRecordings.put(r.uuid, r);
            }
        }
        // Contributed recordings are merged after the album's own recordings, so if both hold the
        // same uuid, the contributed entry wins.
        for (Map.Entry<String, Object> e : ((HashMap<String, Object>)sharedAlbumMap.get("contributed_recordings")).entrySet()) {
            if (e.getValue() instanceof HashMap) {
                Recording_Model r = generateRecordingModel((HashMap<String, Object>) e.getValue());
                a.albumRecordings.put(r.uuid, r);
            }
        }

        a.joinedUsers = new HashMap<>();
        for (Map.Entry<String, Object> e : ((HashMap<String, Object>)sharedAlbumMap.get("joined_users_info")).entrySet()) {
            if (e.getValue() instanceof HashMap) {
                Brisanex_User_Model user = new Brisanex_User_Model();
                user.uuid = e.getKey();
                user.name = (String) ((HashMap<String, Object>) e.getValue()).get("name");
                user.avatar = (String) ((HashMap<String, Object>) e.getValue()).get("avatar");
                user.joinedAt = (Timestamp) ((HashMap<String, Object>) e.getValue()).get("joined_at");
                a.joinedUsers.put(user.uuid, user);
            }
        }

        // social_summary and both counts must be present. Firestore returns integers as Long, and
        // the (int) narrowing wraps any value above Integer.MAX_VALUE.
        HashMap<String, Object> socialSummary = (HashMap<String, Object>) sharedAlbumMap.get("social_summary");
        a.likeCount = (int)((long) socialSummary.get("like_count"));
        a.commentCount = (int)((long) socialSummary.get("comment_count"));

        a.latestComments = new HashMap<>();
        for (Map.Entry<String, Object> e : ((HashMap<String, Object>)socialSummary.get("latest_comments")).entrySet()) {
            if (e.getValue() instanceof HashMap) {
                Comment_Model comment = new Comment_Model();
                comment.uuid = e.getKey();
                comment.timestamp = (Timestamp) ((HashMap<String, Object>) e.getValue()).get("created_timestamp");
                comment.text = (String) ((HashMap<String, Object>) e.getValue()).get("text");
                comment.userId = (String) ((HashMap<String, Object>) e.getValue()).get("owner_id");
                comment.userName = (String) ((HashMap<String, Object>) e.getValue()).get("owner_name");
                comment.userAvatar = (String) ((HashMap<String, Object>) e.getValue()).get("owner_avatar");
                comment.recordingId = (String) ((HashMap<String, Object>) e.getValue()).get("recording_id");
                a.latestComments.put(comment.uuid, comment);
            }
        }

        // recordings_info is optional and the only nested map checked for null here. Its entries
        // are added to the existing recordingsInfo map, which is not reset, so earlier entries for
        // a reused model remain.
        HashMap<String, Object> recordingsInfo = (HashMap<String, Object>) sharedAlbumMap.get("recordings_info");

        if (recordingsInfo != null) {
            for (Map.Entry<String, Object> e : recordingsInfo.entrySet()) {
                if (e.getValue() instanceof HashMap) {
                    RecordingInfo_Model info = new RecordingInfo_Model();
                    info.uuid = e.getKey();
                    info.addedAt = (Timestamp) ((HashMap<String, Object>) e.getValue()).get("added_at");
                    a.recordingsInfo.put(info.uuid, info);
                }
            }
        }
        return a;
    }

    /** Cloud sync methods **/

    private void syncAlbumToFirestore(final Album_Model album) {
        // Builds the full document for a new album. set() replaces anything already stored at that
        // id, so this is used only when an album is created.
        Map<String, Object> albumMap = new HashMap<>();

        Map<String, Object> metadataMap = new HashMap<>();
        Map<String, Object> clientInfoMap = new HashMap<>();
        clientInfoMap.put("created_on", "android");
        // The "created_at" field holds the app version code as a string, not a time.
        clientInfoMap.put("created_at", String.valueOf(DataHandler.getInstance().getAppVersionCode()));
        metadataMap.put("client_info", clientInfoMap);
        metadataMap.put("data_model_version", 1);

        albumMap.put("_metadata", metadataMap);

        albumMap.put("uuid", album.uuid);
        albumMap.put("created_timestamp", album.createdTimestamp);
        albumMap.put("owner_id", album.ownerId);
        albumMap.put("title", album.title);
        albumMap.put("description", album.description);

        Map<String, Object> recordingMap = new HashMap<>();
        for (Recording_Model r : album.albumRecordings.values()) {
            recordingMap.put(r.uuid, DataHandler.getInstance().generateFirestoreRecording(r));
        }
        albumMap.put("recordings", recordingMap);

        // Starts empty; addRecordingsToAlbum later writes one entry per recording through dotted
        // paths.
        Map<String, Object> addedAtsMap = new HashMap<>();
        albumMap.put("recordings_added_at", addedAtsMap);

        DataHandler.getInstance().getFirestore().collection("albums")
                .document(album.uuid)
                .set(albumMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Album added to Firestore: " + album.uuid);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error adding album " + album.uuid, e);
                    }
                });
    }

    /**
     * Deletes through the deleteAlbumFully callable with the plain album id, without a token.
     * deleteAlbum has already removed the model from the map, so the removed model is passed in to
     * supply the analytics fields.
     */
    private void deleteAlbumFully(String albumId, final Album_Model a) {
        final String albumIdLocal = albumId;
        Map<String, Object> input = new HashMap<>();
        input.put("albumId", albumId);

        FirebaseFunctions
                .getInstance()
                .getHttpsCallable("deleteAlbumFully")
                .call(input)
                .continueWith(new Continuation<HttpsCallableResult, Object>() {
                    @Override
                    public Object then(Task<HttpsCallableResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                Log.d("DEBUG", "Delete Album fully is successful");
                                // Local state is cleared only on success, but the map entry is
                                // already gone regardless of the outcome.
                                DataHandler.getInstance().deleteAlbumLocalState(albumIdLocal);
                                AnalyticsHandler.getInstance().logAlbumDeleted(a.uuid, a.ownerId, a.isSharedCollection, a.albumRecordings.size(), a.commentCount, a.joinedUsers.size());
                                EventBus.getDefault().post(new Event_LoadingFinished());
                                EventBus.getDefault().post(new Event_CollectionsUpdated());
                                Toast.makeText(mContext, R.string.generic_collection_deleted, Toast.LENGTH_SHORT).show();
                            } else {
                                EventBus.getDefault().post(new Event_LoadingFailed(task.getException().getMessage()));
                            }
                        } catch (Exception e) {
                            Log.e("DEBUG", "Delete Album fully failed " + e.getMessage());
                            EventBus.getDefault().post(new Event_LoadingFailed(e.getMessage()));
                        }
                        return null;
                    }
                });
    }

    /**
     * Deletes only the "albums" document; success and failure are just logged.
     */
    private void deleteAlbumFromFirestore(final String albumId) {
        DataHandler.getInstance().getFirestore().collection("albums")
                .document(albumId)
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Album deleted from Firestore: " + albumId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error deleting album: " + albumId, e);
                    }
                });
    }

    /**
     * Converts a recording map from either album document format into a Recording_Model. Optional
     * fields fall back to defaults, but duration_ms must be present.
     */
    private Recording_Model generateRecordingModel(HashMap<String, Object> recordingInput) {
        String createdTimestamp;
        // created_timestamp may be stored either as a Timestamp or as a formatted string
        if (recordingInput.get("created_timestamp") instanceof Timestamp) {
            Date createdTimestampDate = ((Timestamp)recordingInput.get("created_timestamp")).toDate();
            // Uses the device's default time zone and locale, and the pattern has no zone or
            // milliseconds, so a Timestamp becomes local wall-clock time such as
            // "yyyy-MM-ddTHH:mm:ss". A string value is passed through unchanged, whatever its
            // format.
            createdTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(createdTimestampDate);
        } else {
            createdTimestamp = (String)recordingInput.get("created_timestamp");
        }

        // download_location and storage_ref become "" when they are absent or not strings, so the
        // constructor never receives null for them.
        String downloadLocation = "";
        if (recordingInput.get("download_location") instanceof String) {
            downloadLocation = (String) recordingInput.get("download_location");
        }

        String storageRef = "";
        if (recordingInput.get("storage_ref") instanceof  String) {
            storageRef = (String) recordingInput.get("storage_ref");
        }
        // A malformed key moment stops the loop and is recorded in Crashlytics, but moments parsed
        // before it are kept and the recording is still built.
        ArrayList<KeyMoment_Model> keyMoments = new ArrayList<>();
        try {
            if (recordingInput.get("key_moments") instanceof HashMap) {
                for (Map.Entry<String, Object> e : ((HashMap<String, Object>)recordingInput.get("key_moments")).entrySet()) {
                    String keyMomentUuid = e.getKey();
                    if (e.getValue() instanceof HashMap) {
                        // Firestore returns the number as Long; it is narrowed to int, and a
                        // missing timestamp throws into the catch above.
                        int timestamp = (int) ((long) ((HashMap<String, Object>) e.getValue()).get("timestamp"));
                        String keyMomentNote = (String) ((HashMap<String, Object>) e.getValue()).get("note");
                        KeyMoment_Model keyMoment = new KeyMoment_Model(keyMomentUuid, timestamp, keyMomentNote);
                        keyMoments.add(keyMoment);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // duration_ms is unboxed from Long, so a missing value throws to the caller of this
        // method. uuid, title, geotag_name and description may be null. The literal arguments are
        // the same for every album recording.
        Recording_Model recording = new Recording_Model((String)recordingInput.get("uuid"),
                                                        (String)recordingInput.get("title"),
                                                        null,
                                                        (String)recordingInput.get("geotag_name"),
                                                        (String)recordingInput.get("description"),
                                                        ((int)((long) recordingInput.get("duration_ms"))),
                                                        "",
                                                        downloadLocation,
                                                        storageRef,
                                                        createdTimestamp,
                                                        false,
                                                        "",
                                                        "",
                                                        true,
                                                        true,
                                                        0,
                                                        keyMoments);
        // Owner fields are set after construction, straight from the map, and may be null.
        recording.ownerId = (String)recordingInput.get("owner_id");
        recording.ownerName = (String)recordingInput.get("owner_name");
        recording.ownerAvatar = (String)recordingInput.get("owner_avatar");

        return  recording;
    }

    /**
     * The document path uses "<albumUuid>:<token>" and the comment's own uuid as its id, so
     * writing the same comment twice overwrites one document instead of creating two.
     */
    private void syncCommentToFirestore(final Album_Model album, Comment_Model comment) {
        try {
            final String sharedCollectionDocumentId = album.uuid + ":" + album.token;
            // The catch handles exceptions thrown while issuing the write; the write's
            // asynchronous outcome is only logged by the listeners below.
            DataHandler.getInstance().getFirestore().collection("shared_albums")
                    .document(sharedCollectionDocumentId)
                    .collection("comments")
                    .document(comment.uuid)
                    .set(generateFirestoreComment(comment))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d("DEBUG", "Adding Shared Collection comment was successful " + sharedCollectionDocumentId);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w("DEBUG", "Adding Shared Collection comment wasn't successful " + sharedCollectionDocumentId + " " + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The field names match what the comments listener reads back. recording_id is always written
     * as null from here, so comments made through addComment are tied to no recording.
     */
    private Map<String, Object> generateFirestoreComment(Comment_Model c) {
        Map<String, Object> commentMap = new HashMap<>();
        commentMap.put("uuid", c.uuid);
        commentMap.put("text", c.text);
        commentMap.put("created_timestamp", c.timestamp);
        commentMap.put("owner_id", c.userId);
        commentMap.put("owner_name", c.userName);
        commentMap.put("owner_avatar", c.userAvatar);
        commentMap.put("recording_id", null);

        return commentMap;
    }

    /** snapshot listeners **/

    /* Comment listener */
    public void addCollectionCommentSnapshotListener(String albumId) {
        // Attaches a live listener to one shared album's comments subcollection. Albums that are
        // unknown or not shared are ignored. The listener keeps its own reference to this album's
        // model and writes into its comments map even if the map entry is later replaced.
        Log.d(TAG, "Add Collection Comment Snapshot Listener");
        Album_Model a = DataHandler.getInstance().getAlbumModels().get(albumId);
        if (a == null || !a.isSharedCollection) return;

        // A final copy, because the anonymous listener can only capture effectively final values.
        final String albumIdLocal = albumId;
        mCollectionCommentsSnapshotListener = FirebaseFirestore.getInstance().collection("shared_albums")
                .document(a.uuid + ":" + a.token)
                .collection("comments")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.e(TAG, "Firestore error " + e.getMessage());
                            return;
                        }

                        // Used only in log lines; pending writes mean the snapshot includes local
                        // changes not yet confirmed by the server.
                        String source = snapshots != null && snapshots.getMetadata().hasPendingWrites()
                                ? "Local" : "Server";

                        if (snapshots != null) {
                            for (DocumentChange dc : snapshots.getDocumentChanges()) {
                                Log.d(TAG, source + " - COMMENT CHANGE " + dc.getType().name() + " ----- " + dc.getDocument().getData());
                                // Only ADDED and MODIFIED changes are handled, so a comment
                                // deleted on the server stays in a.comments.
                                if (dc.getType() == DocumentChange.Type.ADDED
                                        || dc.getType() == DocumentChange.Type.MODIFIED) {
                                    HashMap<String, Object> comment = (HashMap<String, Object>) dc.getDocument().getData();
                                    Comment_Model c = new Comment_Model();
                                    c.uuid = (String) comment.get("uuid");
                                    c.timestamp = (Timestamp) comment.get("created_timestamp");
                                    c.text = (String) comment.get("text");
                                    c.userId = (String) comment.get("owner_id");
                                    c.userName = (String) comment.get("owner_name");
                                    c.userAvatar = (String) comment.get("owner_avatar");
                                    c.recordingId = (String) comment.get("recording_id");

                                    // Keyed by uuid, so a MODIFIED change replaces the earlier
                                    // copy of that comment.
                                    a.comments.put(c.uuid, c);
                                }
                            }
                            // Posted for every non-null snapshot, including ones with no document
                            // changes, and carries the album id so listeners can filter.
                            EventBus.getDefault().post(new Event_CollectionCommentsUpdated(albumIdLocal));
                        }
                    }
                });
    }

    public void removeCollectionCommentSnapshotListener() {
        Log.d(TAG, "Remove Collection Comment Snapshot Listener");
        // Only the most recent registration is removed, and the field is not cleared, so a second
        // call calls remove again on the same registration.
        if (mCollectionCommentsSnapshotListener != null) {
            mCollectionCommentsSnapshotListener.remove();
        }
    }

    private void addCollectionSnapshotListeners() {
        // Uses FirebaseFirestore.getInstance() directly, while other writes here go through
        // DataHandler.getFirestore().
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        CollectionReference ownAlbumRef = db.collection("albums");
        // The filter captures the user id at attach time; a later user needs signOutUser and a new
        // loadFromFirestore to get listeners of their own.
        mOwnAlbumsSnapshotListener = ownAlbumRef.whereEqualTo("owner_id", DataHandler.getInstance().getUserId())
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.e(TAG, "Snapshot listener failed " + e.getMessage());
                            // Only the flag is cleared; nothing is re-registered here. The next
                            // loadFromFirestore call attaches both listeners again, and the
                            // removal at the shared listener setup keeps that from leaving two
                            // shared listeners.
                            mIsInitialLoadStarted = false;
                            return;
                        }

                        if (querySnapshot != null) {
                            Log.d("Firestore", "Albums loaded " + querySnapshot.size() + " isFromCache " + querySnapshot.getMetadata().isFromCache());
                            for (DocumentChange dc : querySnapshot.getDocumentChanges()) {
                                try {
                                    Log.d(TAG, "Album Document change " + dc.getType().name() + " ---- " + dc.getDocument().getData());
                                    // A shared album the user owns shows up in both queries. Once
                                    // the map holds the shared version, changes from this owner
                                    // query are skipped, so the richer shared model with token,
                                    // users and comments is not overwritten by the plain one.
                                    if (dc.getType() == DocumentChange.Type.ADDED || dc.getType() == DocumentChange.Type.MODIFIED) {
                                        Album_Model a = parseFirestoreAlbum(dc.getDocument().getData());
                                        Album_Model storedAlbum = DataHandler.getInstance().getAlbumModels().get(a.uuid);
                                        if (storedAlbum == null || !storedAlbum.isSharedCollection) {
                                            DataHandler.getInstance().getAlbumModels().put(a.uuid, a);
                                        } else {
                                            // continue skips only this change;
                                            // Event_CollectionsUpdated is still posted after the
                                            // loop.
                                            continue;
                                        }
                                    } else if (dc.getType() == DocumentChange.Type.REMOVED) {
                                        // Removal of an albums document is ignored while the map
                                        // holds a shared version, because the shared listener owns
                                        // that entry. Otherwise the entry is dropped.
                                        String albumHandle = (String) dc.getDocument().getData().get("uuid");
                                        if (TextUtils.isEmpty(albumHandle)) {
                                            continue;
                                        }
                                        Album_Model storedAlbum = DataHandler.getInstance().getAlbumModels().get(albumHandle);
                                        if (storedAlbum != null && storedAlbum.isSharedCollection) {
                                            continue;
                                        } else {
                                            DataHandler.getInstance().getAlbumModels().remove(albumHandle);
                                        }
                                    }
                                } catch (Exception exc) {
                                    // Each change has its own try, so one unparsable document is
                                    // recorded and the rest of the batch is still applied.
                                    FirebaseCrashlytics.getInstance().recordException(exc);
                                }
                            }

                            // Posted once per snapshot, after all changes in it are applied.
                            EventBus.getDefault().post(new Event_CollectionsUpdated());
                        }
                    }
                });

        CollectionReference sharedAlbumsRef = db.collection("shared_albums");
        // Removes any earlier shared registration before attaching a new one, which matters when
        // the own listener failed and loading was restarted.
        if (mSharedAlbumsSnapshotListener != null) mSharedAlbumsSnapshotListener.remove();
        // Matches shared album documents whose "joined" array contains the current user id.
        mSharedAlbumsSnapshotListener = sharedAlbumsRef.whereArrayContains("joined", DataHandler.getInstance().getUserId())
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.e(TAG, "Snapshot listener failed " + e.getMessage());
                            return;
                        }

                        if (querySnapshot != null) {
                            Log.d("Firestore", "Shared Albums loaded " + querySnapshot.size() + " isFromCache " + querySnapshot.getMetadata().isFromCache());
                            for (DocumentChange dc : querySnapshot.getDocumentChanges()) {
                                try {
                                    Log.d(TAG, "SharedAlbum Document change " + dc.getType().name() + " ---- " + dc.getDocument().getData());
                                    if (dc.getType() == DocumentChange.Type.ADDED
                                            || dc.getType() == DocumentChange.Type.MODIFIED) {

                                        // parseFirestoreSharedAlbum reuses the model already in
                                        // the map when there is one, so the same instance is
                                        // updated rather than swapped.
                                        final Album_Model a = parseFirestoreSharedAlbum(dc.getDocument().getData());
                                        // Activity cards are generated from the freshly parsed
                                        // model before it is stored in the map.
                                        ActivitiesHandler.getInstance().generateActivityCards(a);

                                        DataHandler.getInstance().getAlbumModels().remove(a.uuid);
                                        DataHandler.getInstance().getAlbumModels().put(a.uuid, a);
                                        // Both refreshes run once per changed shared album, so a
                                        // snapshot with n changes triggers each of them n times.
                                        SmartCollectionHandler.getInstance().updateCollections();
                                        ShareHandler.getInstance().updateAvailableUsers();
                                    } else if (dc.getType() == DocumentChange.Type.REMOVED) {
                                        // The uuid sits inside the nested "album" map. If that map
                                        // is missing, the cast throws and the surrounding catch
                                        // records it.
                                        String albumHandle = (String) ((HashMap<String, Object>) dc.getDocument().getData().get("album")).get("uuid");
                                        if (TextUtils.isEmpty(albumHandle)) {
                                            continue;
                                        }
                                        Album_Model storedAlbum = DataHandler.getInstance().getAlbumModels().get(albumHandle);
                                        if (storedAlbum == null) {
                                            continue;
                                        }
                                        // When the user owns the album, losing the shared document
                                        // does not mean losing the album. A one-off query reloads
                                        // it from "albums": if nothing is found the entry is
                                        // removed, otherwise it is replaced by the plain model,
                                        // whose isSharedCollection is false.
                                        if (storedAlbum.ownerId.equals(DataHandler.getInstance().getUserId())) {
                                            CollectionReference ownAlbumRef = DataHandler.getInstance().getFirestore().collection("albums");
                                            Log.d(TAG, "TRY TO LOAD OWN ALBUM " + storedAlbum.uuid);
                                            // This reload is needed because the own-albums
                                            // listener skipped this album while the map held it as
                                            // shared, so that listener will not restore the
                                            // private version on its own.
                                            ownAlbumRef.whereEqualTo("owner_id", DataHandler.getInstance().getUserId())
                                                    .whereEqualTo("uuid", storedAlbum.uuid)
                                                    .get()
                                                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                                            Log.d(TAG, "Successfully load ownAlbums from Firestore " + queryDocumentSnapshots.getDocuments().size());
                                                            if (queryDocumentSnapshots.getDocuments().size() == 0) {
                                                                // albumHandle is an effectively final local of the
                                                                // snapshot callback, so the success listener can use
                                                                // it after the callback has returned.
                                                                DataHandler.getInstance().getAlbumModels().remove(albumHandle);
                                                            }
                                                            for (DocumentSnapshot document : queryDocumentSnapshots.getDocuments()) {
                                                                try {
                                                                    Log.d(TAG, "OWN ALBUM FOUND " + document.getData().get("uuid") + " " + document.getData().get("title"));
                                                                    Album_Model a = parseFirestoreAlbum(document.getData());
                                                                    DataHandler.getInstance().getAlbumModels().put(a.uuid, a);
                                                                } catch (Exception e) {
                                                                    Log.e(TAG, "Album parsing error " + document.getData().get("uuid"));
                                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                                }
                                                            }
                                                            // The asynchronous reload posts its own update,
                                                            // because the event at the end of the snapshot loop
                                                            // fires before this query completes.
                                                            EventBus.getDefault().post(new Event_CollectionsUpdated());
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            Log.e(TAG, "OwnAlbums load from Firestore failed " + e.getMessage());
                                                        }
                                                    });
                                        } else {
                                            // For an album owned by someone else, losing the
                                            // shared document means it simply leaves the local
                                            // map.
                                            DataHandler.getInstance().getAlbumModels().remove(albumHandle);
                                        }
                                    }
                                } catch (Exception exc) {
                                    Log.w(TAG, "Parse exception! " + exc.getMessage());
                                    FirebaseCrashlytics.getInstance().recordException(exc);
                                }
                            }
                            // Posted once per shared snapshot, after every change has been applied
                            // or recorded as failed.
                            EventBus.getDefault().post(new Event_CollectionsUpdated());
                        }
                    }
                });
    }
}
