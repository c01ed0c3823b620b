/*
 * Keeps one shared handler that writes comments and likes for shared recordings to Firestore under
 * share_links/{link id}/comments and /likes, and listens to those subcollections. Each snapshot is
 * copied into the in-memory models held by DataHandler, then the comment or like counts and the
 * update flag are written to memory and, through one background thread, to the Room table. A share
 * link is turned into a Firestore document id by getShareLinkId, and the text before its colon is
 * the recording id used as the key into DataHandler's model map. The listeners and all count and
 * flag updates post Event_SharedRecordingDetailsLoaded on EventBus so screens can refresh.
 */
package com.brisanex.audiorecorder.datalayer;

import android.net.Uri;
import android.util.Log;

import com.brisanex.audiorecorder.events.Event_SharedRecordingDetailsLoaded;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.brisanex.audiorecorder.models.activity_feed.Like_Model;
import com.brisanex.audiorecorder.models.room.SharedRecording;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds only listener registrations, two recording ids and the executor; all recording data lives
 * in DataHandler's model map and in the app database.
 */
public class SharedRecordingHandler {

    /**
     * Created lazily by the first getInstance call and then reused, so the listener registrations
     * and the opened id are shared by every caller.
     */
    private static SharedRecordingHandler mInstance = null;
    /**
     * Set and read only through the deep link accessors below; nothing else in this class reads
     * it.
     */
    private String mDeeplLinkSharedRecordingId;
    /**
     * Starts as a non-null value so the equals calls in the count update methods work before any
     * recording is opened; setting it to null would make those calls throw NullPointerException.
     */
    private String mOpenedSharedRecordingId = "";

    /**
     * Registration of the comments subcollection listener, replaced on each addSnapshotListeners
     * call and detached by removeSnapshotListeners.
     */
    private ListenerRegistration mCommentsSnapshotListener;
    /**
     * Despite its name, this holds the registration of the likes subcollection listener.
     */
    private ListenerRegistration mSharedRecordingSnapshotListener;
    /**
     * One thread runs every database task in the order it was submitted, so each findById, change
     * and update sequence finishes before the next one starts and writes to one row cannot
     * interleave.
     */
    private final ExecutorService mDatabaseExecutor = Executors.newSingleThreadExecutor();

    /* Singleton SharedRecordingHandler */

    private SharedRecordingHandler() {}

    /**
     * Returns the single shared handler, creating it on the first call.
     */
    public static SharedRecordingHandler getInstance() {
        if (mInstance == null) {
            mInstance = new SharedRecordingHandler();
        }
        return mInstance;
    }

    public String getOpenedSharedRecordingId() {
        return mOpenedSharedRecordingId;
    }

    public void setOpenedSharedRecordingId(String openedSharedRecordingId) {
        mOpenedSharedRecordingId = openedSharedRecordingId;
    }

    /**
     * Builds the Firestore document id from the second and third path segments, skipping the
     * first. Example: a link whose path segments are share, rec1 and key9 gives "rec1:key9". Fewer
     * than three segments throws IndexOutOfBoundsException; the sync and delete methods catch it,
     * while addSnapshotListeners and joinSharedRecording pass it to their caller.
     */
    private String getShareLinkId(String shareLink) {
        Uri shareLinkUri = Uri.parse(shareLink);
        List<String> pathList = shareLinkUri.getPathSegments();
        String shareLinkId = pathList.get(1) + ":" + pathList.get(2);
        return shareLinkId;
    }

    /**
     * Returns the text before the first colon, so "rec1:key9" gives "rec1"; an id without a colon
     * is returned whole.
     */
    public String getSharedRecordingId(String shareLinkId) {
        String[] components = shareLinkId.split(":");
        String sharedRecordingId = components[0];
        return sharedRecordingId;
    }

    /* Activity Feed Methods */

    public Comment_Model addComment(SharedRecording_Model sharedRecording, String text) {
        // Create comment model
        Comment_Model comment = new Comment_Model();
        // The random id is also used as the Firestore document id, so the stored "uuid" field and
        // the document id match, which the comments listener relies on when it removes a comment
        // by its "uuid" field.
        comment.uuid = UUID.randomUUID().toString();
        comment.text = text;
        comment.timestamp = new Timestamp(new Date());
        // getUserModel() is dereferenced directly, so a user model must be loaded before a comment
        // can be added.
        comment.userId = DataHandler.getInstance().getUserId();
        comment.userAvatar = DataHandler.getInstance().getUserModel().photoUrl;
        comment.userName = DataHandler.getInstance().getUserModel().displayName;

        // Update Firestore
        syncCommentToFirestore(sharedRecording, comment);

        // Returned at once, before the write finishes; the local model is not put into the
        // recording's comment map here, and the listener adds it when the snapshot arrives.
        return comment;
    }

    /**
     * Writes the comment to share_links/{link id}/comments/{uuid}, overwriting any document with
     * that id. A bad share link throws synchronously and is sent to Crashlytics; a failed write is
     * only logged.
     */
    private void syncCommentToFirestore(SharedRecording_Model sharedRecording, Comment_Model comment) {
        try {
            String shareLinkDocumentId = getShareLinkId(sharedRecording.shareLink);
            DocumentReference docRef = DataHandler.getInstance()
                    .getFirestore()
                    .collection("share_links")
                    .document(shareLinkDocumentId)
                    .collection("comments")
                    .document(comment.uuid);
            Map<String, Object> firestoreComment = generateFirestoreComment(comment);
            docRef.set(firestoreComment).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.d("DEBUG", "Adding Shared Recording comment was successful " + shareLinkDocumentId);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w("DEBUG", "Adding Shared Recording comment wasn't successful " + shareLinkDocumentId + " " + e.getMessage());
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The comment id must be the document id, which equals the comment's uuid for comments created
     * by addComment.
     */
    public void deleteCommentFromFirestore(String shareLink, String commentId) {
        try {
            String shareLinkDocumentId = getShareLinkId(shareLink);
            DocumentReference docRef = DataHandler.getInstance()
                    .getFirestore()
                    .collection("share_links")
                    .document(shareLinkDocumentId)
                    .collection("comments")
                    .document(commentId);
            docRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.d("DEBUG", "Comment delete successful! " + shareLinkDocumentId);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w("DEBUG", "Comment delete wasn't successful! " + shareLinkDocumentId + " " + e.getMessage());
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * These keys must match the ones the comments listener reads back; a renamed key would come
     * back as null in the rebuilt Comment_Model.
     */
    private Map<String, Object> generateFirestoreComment(Comment_Model comment) {
        Map<String, Object> firestoreComment = new HashMap<>();
        firestoreComment.put("uuid", comment.uuid);
        firestoreComment.put("text", comment.text);
        firestoreComment.put("created_timestamp", comment.timestamp);
        firestoreComment.put("owner_id", comment.userId);
        firestoreComment.put("owner_name", comment.userName);
        firestoreComment.put("owner_avatar", comment.userAvatar);
        return firestoreComment;
    }

    /**
     * Likes get no random id: the document is keyed by the current user id, so one user has at
     * most one like per share link and liking again overwrites it.
     */
    public Like_Model addLike(SharedRecording_Model sharedRecording) {
        // Create like model
        Like_Model like = new Like_Model();
        like.timestamp = new Timestamp(new Date());
        like.userId = DataHandler.getInstance().getUserId();
        like.userAvatar = DataHandler.getInstance().getUserModel().photoUrl;
        like.userName = DataHandler.getInstance().getUserModel().displayName;
        // userType and source are written to Firestore, but the likes listener does not read them
        // back into its models.
        like.userType = "user";
        like.source = "android";

        // Update Firestore
        syncLikeToFirestore(sharedRecording, like);

        return like;
    }

    /**
     * Writes to share_links/{link id}/likes/{current user id}; a second like by the same user
     * overwrites the first document rather than adding one.
     */
    private void syncLikeToFirestore(SharedRecording_Model sharedRecording, Like_Model like) {
        try {
            String shareLinkDocumentId = getShareLinkId(sharedRecording.shareLink);
            DocumentReference docRef = DataHandler.getInstance()
                    .getFirestore()
                    .collection("share_links")
                    .document(shareLinkDocumentId)
                    .collection("likes")
                    .document(DataHandler.getInstance().getUserId());
            Map<String, Object> firestoreLike = generateFirestoreLike(like);
            docRef.set(firestoreLike).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.d("DEBUG", "Adding Shared Recording like was successful " + shareLinkDocumentId);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w("DEBUG", "Adding Shared Recording like wasn't successful " + shareLinkDocumentId + " " + e.getMessage());
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Deletes only the current user's like, found through the user id, since that is the document
     * id the like was written under.
     */
    public void deleteLikeFromFirestore(String shareLink) {
        try {
            String shareLinkDocumentId = getShareLinkId(shareLink);
            DocumentReference docRef = DataHandler.getInstance()
                    .getFirestore()
                    .collection("share_links")
                    .document(shareLinkDocumentId)
                    .collection("likes")
                    .document(DataHandler.getInstance().getUserId());
            docRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.d("DEBUG", "Like deleted successfuly! " + shareLinkDocumentId);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w("DEBUG", "Like delete wasn't successful! " + shareLinkDocumentId + " " + e.getMessage());
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The likes listener reads back only created_timestamp and the three owner fields; owner_type
     * and source are stored for other readers.
     */
    private Map<String, Object> generateFirestoreLike(Like_Model like) {
        Map<String, Object> firestoreLike = new HashMap<>();
        firestoreLike.put("created_timestamp", like.timestamp);
        firestoreLike.put("owner_id", like.userId);
        firestoreLike.put("owner_name", like.userName);
        firestoreLike.put("owner_avatar", like.userAvatar);
        firestoreLike.put("owner_type", like.userType);
        firestoreLike.put("source", like.source);
        return firestoreLike;
    }

    /* Snapshot Listeners */

    public void addSnapshotListeners(String sharedRecordingId, String shareLinkId) {
        // The shareLinkId parameter is passed through getShareLinkId, so it must be a full share
        // link, not an already derived id. Each call replaces both stored registrations.
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        mCommentsSnapshotListener = firestore.collection("share_links")
                .document(getShareLinkId(shareLinkId))
                .collection("comments")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                        if (error != null) {
                            Log.e("DEBUG", "Firestore error " + error.getMessage());
                            return;
                        }

                        // Used only in the log line: Local means the snapshot still holds this
                        // device's unsent writes.
                        String source = value != null && value.getMetadata().hasPendingWrites() ? "Local" : "Server";
                        if (value != null) {
                            // If the recording has no in-memory model the whole snapshot is
                            // ignored, so no counts are written and no event is posted.
                            if (DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId) == null) {
                                return;
                            }
                            for (DocumentChange docChange : value.getDocumentChanges()) {
                                Log.d("DEBUG", source + " - COMMENT CHANGE " + docChange.getType().name() + " ----- " + docChange.getDocument().getData());
                                HashMap<String, Object> data = (HashMap<String, Object>) docChange.getDocument().getData();
                                // The first snapshot reports every existing document as ADDED, so
                                // the map fills on the first event; later ADDED and MODIFIED
                                // changes replace the entry with the same uuid.
                                if (docChange.getType() == DocumentChange.Type.ADDED || docChange.getType() == DocumentChange.Type.MODIFIED) {
                                    Comment_Model comment = new Comment_Model();
                                    comment.uuid = (String) data.get("uuid");
                                    comment.timestamp = (Timestamp) data.get("created_timestamp");
                                    comment.text = (String) data.get("text");
                                    comment.userId = (String) data.get("owner_id");
                                    comment.userName = (String) data.get("owner_name");
                                    comment.userAvatar = (String) data.get("owner_avatar");
                                    DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId).comments.put(comment.uuid, comment);
                                } else if (docChange.getType() == DocumentChange.Type.REMOVED) {
                                    // Removal uses the stored "uuid" field rather than the
                                    // document id; both are the same for comments written by
                                    // addComment.
                                    String id = (String) data.get("uuid");
                                    DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId).comments.remove(id);
                                }
                            }

                            // The count is the map size after all changes are applied. Example: 3
                            // comments, a snapshot adding one and removing another leaves the
                            // count at 3.
                            updateSharedRecordingCommentsCount(sharedRecordingId, DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId).comments.size());
                            // Runs right after the count update, so any hasUpdate set by a higher
                            // count is cleared at once in memory, and its database task is queued
                            // after the count task on the same thread, leaving the stored flag
                            // false too.
                            setSharedRecordingActivityFeedChecked(sharedRecordingId);

                            // setSharedRecordingActivityFeedChecked has already posted this event,
                            // so each snapshot posts it twice.
                            EventBus.getDefault().post(new Event_SharedRecordingDetailsLoaded(sharedRecordingId));
                        }
                    }
                });

        mSharedRecordingSnapshotListener = firestore.collection("share_links")
                .document(getShareLinkId(shareLinkId))
                .collection("likes")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                        if (error != null) {
                            Log.e("DEBUG", "Firestore error " + error.getMessage());
                            return;
                        }

                        String source = value != null && value.getMetadata().hasPendingWrites() ? "Local" : "Server";
                        if (value != null) {
                            for (DocumentChange docChange : value.getDocumentChanges()) {
                                Log.d("DEBUG", source + " - LIKE CHANGE " + docChange.getType().name() +  " ----- "+ docChange.getDocument().getData());
                                HashMap<String, Object> data = (HashMap<String, Object>) docChange.getDocument().getData();
                                // The model is looked up for every change, and changes for a
                                // recording with no model are skipped one by one rather than
                                // ending the loop.
                                SharedRecording_Model model = DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId);
                                if (model == null) {
                                    continue;
                                }

                                if (docChange.getType() == DocumentChange.Type.ADDED || docChange.getType() == DocumentChange.Type.MODIFIED) {
                                    Like_Model like = new Like_Model();
                                    like.timestamp = (Timestamp) data.get("created_timestamp");
                                    like.userId = (String) data.get("owner_id");
                                    like.userName = (String) data.get("owner_name");
                                    like.userAvatar = (String) data.get("owner_avatar");
                                    // Likes are keyed by owner id, matching the
                                    // one-document-per-user layout written by syncLikeToFirestore.
                                    DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId).likes.put(like.userId, like);
                                } else if (docChange.getType() == DocumentChange.Type.REMOVED) {
                                    String id = (String) data.get("owner_id");
                                    DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId).likes.remove(id);
                                }

                            }

                            // Checked again because, unlike the comments listener, the loop above
                            // continues instead of returning when the model is missing.
                            if (DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId) != null) {
                                updateSharedRecordingLikesCount(sharedRecordingId, DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId).likes.size());
                                setSharedRecordingActivityFeedChecked(sharedRecordingId);

                                EventBus.getDefault().post(new Event_SharedRecordingDetailsLoaded(sharedRecordingId));
                            }
                        }
                    }
                });
    }

    /**
     * Detaches whichever listeners the last addSnapshotListeners call registered; the fields keep
     * their values, so a later call would call remove on the same registrations again.
     */
    public void removeSnapshotListeners() {
        if (mCommentsSnapshotListener != null) {
            mCommentsSnapshotListener.remove();
        }
        if (mSharedRecordingSnapshotListener != null) {
            mSharedRecordingSnapshotListener.remove();
        }
    }

    /* Deep Link Methods */

    public void setDeeplLinkSharedRecordingId(String shareLinkId) {
        mDeeplLinkSharedRecordingId = shareLinkId;
    }

    public String getDeepLinkSharedRecordingId() {
        return mDeeplLinkSharedRecordingId;
    }

    /* Join Shared Recording Flow */

    public void joinSharedRecording(String shareLink) {
        // Both ids come from the link: for path segments share, rec1 and key9, shareLinkId is
        // "rec1:key9" and recordingId is "rec1".
        String shareLinkId = getShareLinkId(shareLink);
        String recordingId = getSharedRecordingId(shareLinkId);
        // Without a model map nothing is sent, so joining waits until shared recordings are
        // loaded.
        if (DataHandler.getInstance().getSharedRecordingModels() == null) {
            return;
        }
        SharedRecording_Model sharedRecording = DataHandler.getInstance().getSharedRecordingModels().get(recordingId);
        // A recording already marked as subscribed skips the cloud call; a recording with no model
        // still goes ahead.
        if (sharedRecording != null && sharedRecording.subscribedToNotifications) {
            Log.d("DEBUG", "Already subscribed to shared recording's notifications");
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("shareLinkId", shareLinkId);
        // The device token is sent only when DataHandler has one; the call is still made without
        // it.
        if (DataHandler.getInstance().getFCMToken() != null) {
            data.put("fcmDeviceToken", DataHandler.getInstance().getFCMToken());
        }

        // Calls the "joinShareLink" cloud function. Only on success is the recording marked as
        // subscribed, so after a failure, which is only logged, the next join attempt calls again.
        FirebaseFunctions.getInstance()
                .getHttpsCallable("joinShareLink")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if (task.isSuccessful()) {
                            subscribedToNotifications(recordingId);
                            Log.d("FCM", "Called CF success");
                        } else {
                            Log.w("FCM", "Failed CF call", task.getException());
                        }
                    }
                });
    }

    /* Database Methods */

    public void updateSharedRecordingLikesCount(String recordingId, int likesCount) {
        // The recording the user has open never gets hasUpdate set, since its new likes are
        // already on screen.
        boolean isOpenedSharedRecording = mOpenedSharedRecordingId.equals(recordingId);

        // Update memory
        if (DataHandler.getInstance().getSharedRecordingModels().size() > 0) {
            if (DataHandler.getInstance().getSharedRecordingModels().get(recordingId) != null) {
                // hasUpdate is set only when the count rises. Example: likeCount 2 and likesCount
                // 3 on a recording that is not open sets it; 3 to 2 leaves it as it was.
                if (DataHandler.getInstance().getSharedRecordingModels().get(recordingId).likeCount < likesCount && !isOpenedSharedRecording) {
                    DataHandler.getInstance().getSharedRecordingModels().get(recordingId).hasUpdate = true;
                }
                DataHandler.getInstance().getSharedRecordingModels().get(recordingId).likeCount = likesCount;
            }
        }

        // Update database
        mDatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedRecording recording = DataHandler.getInstance().getAppDatabase().sharedRecordingDao().findById(recordingId);
                if (recording == null) {
                    return;
                }
                if (recording.likeCount < likesCount && !isOpenedSharedRecording) {
                    recording.hasUpdate = true;
                }
                recording.likeCount = likesCount;
                DataHandler.getInstance().getAppDatabase().sharedRecordingDao().update(recording);
            }
        });
    }

    /**
     * Same rules as the likes version, applied to commentCount: hasUpdate is set only on a rise
     * and only when the recording is not the open one.
     */
    public void updateSharedRecordingCommentsCount(String recordingId, int commentsCount) {
        boolean isOpenedSharedRecording = mOpenedSharedRecordingId.equals(recordingId);

        // Update memory
        if (DataHandler.getInstance().getSharedRecordingModels().size() > 0) {
            if (DataHandler.getInstance().getSharedRecordingModels().get(recordingId) != null) {
                if (DataHandler.getInstance().getSharedRecordingModels().get(recordingId).commentCount < commentsCount && !isOpenedSharedRecording) {
                    DataHandler.getInstance().getSharedRecordingModels().get(recordingId).hasUpdate = true;
                }
                DataHandler.getInstance().getSharedRecordingModels().get(recordingId).commentCount = commentsCount;
            }
        }

        // Update database
        mDatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedRecording recording = DataHandler.getInstance().getAppDatabase().sharedRecordingDao().findById(recordingId);
                if (recording == null) {
                    return;
                }
                if (recording.commentCount < commentsCount && !isOpenedSharedRecording) {
                    recording.hasUpdate = true;
                }
                recording.commentCount = commentsCount;
                DataHandler.getInstance().getAppDatabase().sharedRecordingDao().update(recording);
            }
        });
    }

    /**
     * The model is dereferenced without a null check, so callers must ensure the recording is in
     * the map; both listeners check this before calling.
     */
    public void setSharedRecordingActivityFeedChecked(String recordingId) {
        // Update memory
        DataHandler.getInstance().getSharedRecordingModels().get(recordingId).hasUpdate = false;

        // Update database
        mDatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedRecording recording = DataHandler.getInstance().getAppDatabase().sharedRecordingDao().findById(recordingId);
                if (recording == null) {
                    return;
                }
                recording.hasUpdate = false;
                DataHandler.getInstance().getAppDatabase().sharedRecordingDao().update(recording);
            }
        });

        // Posted before the database task has run, so listeners see the cleared in-memory flag,
        // not necessarily the stored one.
        EventBus.getDefault().post(new Event_SharedRecordingDetailsLoaded(recordingId));
    }

    /**
     * Only ever sets the flag to true; nothing in this class clears it, so joinSharedRecording
     * will not call the cloud function again for this recording.
     */
    public void subscribedToNotifications(String recordingId) {
        // Update memory
        if (DataHandler.getInstance().getSharedRecordingModels().size() > 0) {
            if (DataHandler.getInstance().getSharedRecordingModels().get(recordingId) != null) {
                DataHandler.getInstance().getSharedRecordingModels().get(recordingId).subscribedToNotifications = true;
            }
        }

        // Update database
        mDatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedRecording recording = DataHandler.getInstance().getAppDatabase().sharedRecordingDao().findById(recordingId);
                if (recording == null) {
                    return;
                }
                recording.subscribedToNotifications = true;
                DataHandler.getInstance().getAppDatabase().sharedRecordingDao().update(recording);
            }
        });
    }

    /**
     * Memory and database are updated separately, and a missing model or missing row is skipped
     * without affecting the other.
     */
    public void changeNotificationsSettings(String recordingId, boolean notificationsMuted) {
        // Update memory
        if (DataHandler.getInstance().getSharedRecordingModels().size() > 0) {
            if (DataHandler.getInstance().getSharedRecordingModels().get(recordingId) != null) {
                DataHandler.getInstance().getSharedRecordingModels().get(recordingId).notificationsMuted = notificationsMuted;
            }
        }

        // Log analytics
        String state = notificationsMuted ? "muted" : "unmuted";
        // The analytics event is logged even when the recording has neither a model nor a stored
        // row.
        AnalyticsHandler.getInstance().logRecordingNotifyState(recordingId, state);

        // Update database
        mDatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedRecording recording = DataHandler.getInstance().getAppDatabase().sharedRecordingDao().findById(recordingId);
                if (recording == null) {
                    return;
                }
                recording.notificationsMuted = notificationsMuted;
                DataHandler.getInstance().getAppDatabase().sharedRecordingDao().update(recording);
            }
        });
    }
}
