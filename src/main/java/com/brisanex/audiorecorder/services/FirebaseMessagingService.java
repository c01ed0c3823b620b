/*
 * Turns Firebase Cloud Messaging pushes into local state updates and system notifications.
 * onMessageReceived only logs messages that carry a notification payload; data-only messages go to
 * the shared-recording handler ("comment", "like") or the shared-collection handler ("comment",
 * "recordings_added", "user_joined"), depending on which type key is present. Recording messages
 * store new like and comment totals through SharedRecordingHandler, then notify unless the
 * recording is open or muted. Collection messages update the cached Album_Model, fetching it from
 * Firestore's shared_albums collection when it is missing, then notify and post
 * Event_CollectionsUpdated. Notification text travels through the mMessage and mRecordingTitle
 * fields, so callers set them before handleShareLinkChange reads them, and asynchronous work
 * captures final copies first.
 */
package com.brisanex.audiorecorder.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.brisanex.audiorecorder.R;
import com.brisanex.audiorecorder.activities.MainActivity;
import com.brisanex.audiorecorder.datalayer.AlbumHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.datalayer.FCMTokenHandler;
import com.brisanex.audiorecorder.datalayer.SharedRecordingHandler;
import com.brisanex.audiorecorder.events.Event_CollectionsUpdated;
import com.brisanex.audiorecorder.events.Event_SharedRecordingDetailsLoaded;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.SharedRecording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FCM";
    /**
     * Parser for notification_timestamp values. It expects a full ISO 8601 date and time with
     * fractional seconds and zone offset; any other shape throws IllegalArgumentException.
     */
    private static final DateTimeFormatter ISO_FORMATTER = ISODateTimeFormat.dateTime();
    /**
     * Title for the current shared-recording notification. handleShareLinkChange reads this field
     * instead of taking the title as a parameter, so handleSharedRecordingNotifications must set
     * it before that call. It starts empty.
     */
    private String mRecordingTitle = "";
    /**
     * Body text of the most recent notification built by any handler. Collection handlers write it
     * too, and their Firestore callbacks use final copies because a later message may overwrite
     * the field before they run.
     */
    private String mMessage = "";

    /**
     * Routes an incoming push. A message with a notification payload is only logged, even if it
     * also has data. For data-only messages, a non-empty activity_type wins over notification_type
     * when both are present, and a message with neither key is dropped.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        } else if (remoteMessage.getData() != null) {
            // Check if message contains a data payload.
            Log.d(TAG, "Message Notification Data: " + remoteMessage.getData());
            // Exceptions from the recording path end up here, including missing keys and
            // unparsable numbers. The collection handler has its own catch, so its failures never
            // reach this one.
            try {
                if (!TextUtils.isEmpty(remoteMessage.getData().get("activity_type"))) {
                    handleSharedRecordingNotifications(remoteMessage);
                } else if (!TextUtils.isEmpty(remoteMessage.getData().get("notification_type"))) {
                    handleSharedCollectionNotifications(remoteMessage);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing push notification " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Each case reads the share id, title and totals from the data map, composes mMessage, sets
     * mRecordingTitle, then calls handleShareLinkChange, which reads both fields. An activity_type
     * other than the two cases is ignored. A timestamp or count that does not parse throws before
     * any total is stored, ending the message in onMessageReceived's catch.
     */
    private void handleSharedRecordingNotifications(RemoteMessage remoteMessage) {
        String activityType = remoteMessage.getData().get("activity_type");
        switch (activityType) {
            case "comment":
                String share_id = remoteMessage.getData().get("share_link_id");
                String shared_album_id = remoteMessage.getData().get("shared_album_id");

                String owner_id = remoteMessage.getData().get("comment_owner_id");
                String owner_name = remoteMessage.getData().get("comment_owner_name");
                String owner_avatar = remoteMessage.getData().get("owner_avatar");

                // owner_name is concatenated as is, so an absent name produces the text "null
                // commented on the recording"; the like case below substitutes a fallback instead.
                mMessage = owner_name + " commented on the recording";
                mRecordingTitle = remoteMessage.getData().get("recording_title");

                String timestampString = remoteMessage.getData().get("notification_timestamp");
                // parseDateTime throws IllegalArgumentException for a value not in the formatter's
                // shape, and that ends handling of this message.
                DateTime notification_timestamp = ISO_FORMATTER.parseDateTime(timestampString);

                String comment_text = remoteMessage.getData().get("comment_text");

                String totalLikes = remoteMessage.getData().get("recording_like_count");
                // Integer.valueOf gives 12 for "12", but throws NumberFormatException for a
                // missing, empty or non-numeric value.
                int likes = Integer.valueOf(totalLikes);

                String totalComments = remoteMessage.getData().get("recording_comment_count");
                int comments = Integer.valueOf(totalComments);

                // Keeps the part before the first colon: "abc:7" gives "abc", and an id without a
                // colon comes back whole.
                String sharedRecordingId = share_id.split(":")[0];

                // Do not create notifications for own comments
                if (owner_id.equals(DataHandler.getInstance().getUserId())) {
                    return;
                }

                // build the comment model
                Comment_Model comment = new Comment_Model();
                comment.uuid = UUID.randomUUID().toString();
                comment.text = comment_text;
                comment.timestamp = new Timestamp(new Date());
                comment.userId = owner_id;
                comment.userAvatar = owner_avatar;
                comment.userName = owner_name;

                // The recording title and message come from the fields set just above.
                handleShareLinkChange(share_id, likes, comments, true);
                break;
            case "like":
                String like_share_id = remoteMessage.getData().get("share_link_id");
                String like_shared_album_id = remoteMessage.getData().get("shared_album_id");
                String like_owner_id = remoteMessage.getData().get("like_owner_id");
                String like_owner_name = remoteMessage.getData().get("like_owner_name");
                // Falls back to "A listener" when the name is empty, absent or the literal text
                // "null". For example, "Ana" gives "Ana liked the recording".
                mMessage = (TextUtils.isEmpty(like_owner_name) || like_owner_name.equals("null")) ? "A listener" : like_owner_name;
                mMessage += " liked the recording";
                mRecordingTitle = remoteMessage.getData().get("recording_title");
                String like_timestampString = remoteMessage.getData().get("notification_timestamp");
                DateTime like_notification_timestamp = ISO_FORMATTER.parseDateTime(like_timestampString);
                String like_totalLikes = remoteMessage.getData().get("recording_like_count");
                int like_likes = Integer.valueOf(like_totalLikes);
                String like_totalComments = remoteMessage.getData().get("recording_comment_count");
                int like_comments = Integer.valueOf(like_totalComments);
                // Likes take the same count-update and notification path as comments.
                handleShareLinkChange(like_share_id, like_likes, like_comments, true);
                break;
            default:
                // should never reach here
                break;
        }
    }

    /**
     * Stores the pushed totals for the recording behind shareId and posts
     * Event_SharedRecordingDetailsLoaded so listeners reload it, then decides whether to notify.
     * The title and body come from mRecordingTitle and mMessage. A failure while storing totals is
     * recorded to Crashlytics but does not stop the notification step.
     */
    private void handleShareLinkChange(@NonNull String shareId, int totalLikes, int totalComments, boolean shouldCreateNotification) {
        // The resolved id keys the count updates, the event, the mute lookups and the intent extra
        // of the notification.
        String sharedRecordingId = SharedRecordingHandler.getInstance().getSharedRecordingId(shareId);

        // Update the likes and comments count
        try {
            SharedRecordingHandler.getInstance().updateSharedRecordingLikesCount(sharedRecordingId, totalLikes);
            SharedRecordingHandler.getInstance().updateSharedRecordingCommentsCount(sharedRecordingId, totalComments);
            EventBus.getDefault().post(new Event_SharedRecordingDetailsLoaded(sharedRecordingId));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Before local database loading has finished, the mute flag is read from Room on a worker
        // thread. Afterwards it is read from the in-memory models, and the currently opened
        // recording is also skipped.
        if (shouldCreateNotification) {
            // create a Notification
            // handle the case if LocalDB is not loaded yet
            if (!DataHandler.getInstance().isLocalDBLoadFinished()) {
                // Snapshots are taken because the task runs later on another thread, when a newer
                // message may already have replaced the fields.
                final String recordingTitle = mRecordingTitle;
                final String message = mMessage;
                // A new single-thread executor per message. shutdown below lets the submitted task
                // finish and then lets the thread end; it does not cancel the task.
                ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // When no row exists for the id, nothing is shown, the same as for a muted
                        // recording. This path does not apply the opened-recording check.
                        com.brisanex.audiorecorder.models.room.SharedRecording model = DataHandler.getInstance().getAppDatabase().sharedRecordingDao().findById(sharedRecordingId);
                        if (model != null && !model.notificationsMuted) {
                            sendNotification(sharedRecordingId, recordingTitle, message);
                        }
                    }
                });
                executor.shutdown();
            }
            else {
                // check if this recording is currently active - then don't show a Notification
                String activeRecordingId = SharedRecordingHandler.getInstance().getOpenedSharedRecordingId();
                if (activeRecordingId.equals(sharedRecordingId)) {
                    Log.d(TAG, "Shared Recording is currently active - not showing notification");
                    return;
                }

                // In-memory model keyed by the resolved recording id. Its notificationsMuted flag
                // decides between showing the notification and only logging.
                SharedRecording_Model sharedRecording = DataHandler.getInstance().getSharedRecordingModels().get(sharedRecordingId);
                if (!sharedRecording.notificationsMuted) {
                    sendNotification(sharedRecordingId, mRecordingTitle, mMessage);
                } else {
                    Log.d(TAG, "Notifications for this sharedRecording are muted");
                }
            }
        }
    }

    /**
     * Posts a heads-up notification that opens MainActivity on tab 1 with the recording id in the
     * "sharedRecordingId" extra. sendSharedCollectionNotification repeats the same construction
     * for collections, with a caller-chosen tab and a "collectionId" extra.
     */
    private void sendNotification(String sharedRecordingUUID, String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("selectedTab", 1);
        intent.putExtra("sharedRecordingId", sharedRecordingUUID);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity in the
        // task, so the tap lands on it with these extras instead of stacking them above.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code per target, so a pending notification's intent keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hash(1, sharedRecordingUUID), intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The collection notifications use the same channel id, so both kinds share one channel
        // and one user setting.
        String channelId = getString(R.string.heads_up_notification_channel_id);

        // On Android 8 and later, the channel's importance governs how the notification is shown;
        // setPriority and setDefaults take effect on older versions.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_brisanex_logo_transparent)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService may return null; in that case nothing is posted.
        if (notificationManager == null) return;

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel id that already exists does not reset the importance the user
            // chose, so repeating this call before every notification registers the channel once
            // and leaves it in place afterwards.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Comments & Likes",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Every notification here and in sendSharedCollectionNotification uses id 0, so each new
        // one replaces whichever is still showing. For example, a like arriving after a comment
        // leaves only the like.
        notificationManager.notify(/*notification id*/0, notificationBuilder.build());
    }

    /**
     * Parses the JSON string under json_payload and handles three types; any other type is
     * ignored. Each case drops events by the current user and looks up the cached Album_Model by
     * the id prefix before the first colon. When the model is missing, it is fetched from
     * Firestore before notifying. Its own catch reports failures to Crashlytics.
     */
    private void handleSharedCollectionNotifications(RemoteMessage remoteMessage) {
        String notificationType = remoteMessage.getData().get("notification_type");
        if (TextUtils.isEmpty(notificationType)) {
            return;
        }
        Log.d(TAG, "Start handling Shared Collection Notification Type - " + notificationType);

        try {
            String jsonPayload = remoteMessage.getData().get("json_payload");
            // The constructor throws JSONException for text that is not a JSON object, and obj.get
            // below throws when a key is absent, so every field read with get must be present.
            JSONObject obj = new JSONObject(jsonPayload);

            switch (notificationType) {
                case "comment":
                    // The casts expect string values; a number or JSON null under these keys
                    // throws ClassCastException, which the catch below records.
                    String sharedAlbumId = (String) obj.get("shared_album_id");
                    String firestoreId = sharedAlbumId.split(":")[0];
                    // exit directly if Activity feed for this Shared Collection is currently opened
                    if (!TextUtils.isEmpty(DataHandler.getInstance().activeAlbumCommentsPage)) {
                        if (firestoreId.equalsIgnoreCase(DataHandler.getInstance().activeAlbumCommentsPage)) {
                            return;
                        }
                    }

                    String owner_id = (String) obj.get("owner_id");
                    String owner_name = (String) obj.get("owner_name");
                    String owner_avatar = (String) obj.get("owner_avatar");
                    mMessage = owner_name + " commented on the collection";
                    final String comment_message = mMessage;
                    String comment_id = (String) obj.get("comment_id");
                    String comment_text = (String) obj.get("comment_text");
                    // recording_id is the one optional key, checked with has; it stays null when
                    // absent.
                    String recording_id = null;
                    if (obj.has("recording_id")) {
                        recording_id = (String) obj.get("recording_id");
                    }

                    // Do not create notifications for own comments
                    if (!TextUtils.isEmpty(owner_id)) {
                        if (owner_id.equals(DataHandler.getInstance().getUserId())) {
                            return;
                        }
                    }
                    // build the comment model
                    Comment_Model comment = new Comment_Model();
                    // The payload's comment_id becomes the key in comments and latestComments, so
                    // a repeated push with the same id overwrites the entry instead of duplicating
                    // it.
                    comment.uuid = comment_id;
                    comment.text = comment_text;
                    comment.timestamp = new Timestamp(new Date());
                    comment.userId = owner_id;
                    comment.userAvatar = owner_avatar;
                    comment.userName = owner_name;
                    comment.recordingId = recording_id;

                    // The cache lookup uses the prefix id, while the fallback fetch below
                    // addresses the document with the full shared_album_id.
                    Album_Model model = DataHandler.getInstance().getAlbumModels().get(firestoreId);
                    if (model == null) {
                        Log.w(TAG, "AlbumModel is null - try to load from Firestore directly");
                        // The read is asynchronous. The comment and notification are applied only
                        // if it succeeds and the document exists; otherwise the push changes
                        // nothing. The callback captures comment and comment_message, which stay
                        // fixed even if mMessage changes in the meantime.
                        DataHandler.getInstance().getFirestore().collection("shared_albums").document(sharedAlbumId).get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = task.getResult();
                                            if (document.exists()) {
                                                Album_Model sharedAlbumModel = AlbumHandler.getInstance().parseFirestoreSharedAlbum(document.getData());
                                                // The fetched model replaces any entry under its own
                                                // uuid. Event_CollectionsUpdated is posted here for
                                                // the new entry, and addCommentModel posts it again
                                                // once the comment is in.
                                                DataHandler.getInstance().getAlbumModels().remove(sharedAlbumModel.uuid);
                                                DataHandler.getInstance().getAlbumModels().put(sharedAlbumModel.uuid, sharedAlbumModel);
                                                EventBus.getDefault().post(new Event_CollectionsUpdated());
                                                addCommentModel(sharedAlbumModel, comment, comment_message);
                                            }
                                        }
                                    }
                                });
                    } else {
                        addCommentModel(model, comment, comment_message);
                    }
                    break;
                case "recordings_added":
                    String added_sharedAlbumId = (String) obj.get("shared_album_id");
                    String added_sharedAlbumTitle = (String) obj.get("shared_album_title");
                    String added_owner_id = (String) obj.get("owner_id");
                    String added_owner_name = (String) obj.get("owner_name");
                    String added_owner_avatar = (String) obj.get("owner_avatar");
                    // A value stored as a string or a fractional number fails this cast and ends
                    // in the catch below.
                    Integer added_recordingCount = (Integer) obj.get("recordings_count");
                    // Counts below 2, including 0, use the singular text. With owner Ana, 1 gives
                    // "Ana added a recording to the collection" and 5 gives "Ana added 5
                    // recordings to the collection".
                    if (added_recordingCount < 2) {
                        mMessage = added_owner_name + " added a recording to the collection";
                    } else {
                        mMessage = added_owner_name + " added " + added_recordingCount + " recordings to the collection";
                    }
                    final String added_message = mMessage;
                    // Do not create notifications for own additions
                    if (added_owner_id.equals(DataHandler.getInstance().getUserId())) {
                        return;
                    }
                    String added_firestoreId = added_sharedAlbumId.split(":")[0];
                    Album_Model collection = DataHandler.getInstance().getAlbumModels().get(added_firestoreId);
                    if (collection == null) {
                        Log.w(TAG, "AlbumModel is null - try to load from Firestore directly");
                        DataHandler.getInstance().getFirestore().collection("shared_albums").document(added_sharedAlbumId).get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = task.getResult();
                                            if (document.exists()) {
                                                Album_Model sharedAlbumModel = AlbumHandler.getInstance().parseFirestoreSharedAlbum(document.getData());
                                                DataHandler.getInstance().getAlbumModels().remove(sharedAlbumModel.uuid);
                                                DataHandler.getInstance().getAlbumModels().put(sharedAlbumModel.uuid, sharedAlbumModel);
                                                // On this path the title comes from the fetched
                                                // document, while the cached path uses
                                                // shared_album_title from the payload.
                                                sendSharedCollectionNotification(sharedAlbumModel.title, added_message, 3, sharedAlbumModel.uuid);
                                                EventBus.getDefault().post(new Event_CollectionsUpdated());
                                            }
                                        }
                                    }
                                });

                    } else {
                        // Opens tab 3 with the prefix id as collectionId; on the fetch path the id
                        // is the parsed model's uuid.
                        sendSharedCollectionNotification(added_sharedAlbumTitle, mMessage, 3, added_firestoreId);
                        EventBus.getDefault().post(new Event_CollectionsUpdated());
                    }
                    break;
                case "user_joined":
                    String joined_sharedAlbumId = (String) obj.get("shared_album_id");
                    String joined_sharedAlbumTitle = (String) obj.get("shared_album_title");
                    String joined_user_id = (String) obj.get("user_id");
                    String joined_user_name = (String) obj.get("user_name");
                    String joined_user_avatar = (String) obj.get("user_avatar");
                    mMessage = joined_user_name + " joined the collection";
                    final String joined_message = mMessage;
                    // Do not create notifications when the current user joined
                    if (joined_user_id.equals(DataHandler.getInstance().getUserId())) {
                        return;
                    }
                    String joinedFirestoreId = joined_sharedAlbumId.split(":")[0];
                    Album_Model album = DataHandler.getInstance().getAlbumModels().get(joinedFirestoreId);
                    // Built before the branch so that both the cached path and the Firestore
                    // callback add the same object to joinedUsers. Entries are keyed by user id,
                    // so a repeated join replaces the earlier one.
                    Brisanex_User_Model joinedUser = new Brisanex_User_Model();
                    joinedUser.uuid = joined_user_id;
                    joinedUser.name = joined_user_name;
                    joinedUser.avatar = joined_user_avatar;
                    if (album == null) {
                        Log.w(TAG, "AlbumModel is null - try to load from Firestore directly");
                        DataHandler.getInstance().getFirestore().collection("shared_albums").document(joined_sharedAlbumId).get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = task.getResult();
                                            if (document.exists()) {
                                                Album_Model sharedAlbumModel = AlbumHandler.getInstance().parseFirestoreSharedAlbum(document.getData());
                                                DataHandler.getInstance().getAlbumModels().remove(sharedAlbumModel.uuid);
                                                DataHandler.getInstance().getAlbumModels().put(sharedAlbumModel.uuid, sharedAlbumModel);
                                                // Added after the model is stored, so it changes the
                                                // instance already held in the map.
                                                sharedAlbumModel.joinedUsers.put(joinedUser.uuid, joinedUser);
                                                sendSharedCollectionNotification(sharedAlbumModel.title, joined_message, 3, sharedAlbumModel.uuid);
                                            }
                                        }
                                    }
                                });

                    } else {
                        album.joinedUsers.put(joinedUser.uuid, joinedUser);
                        sendSharedCollectionNotification(joined_sharedAlbumTitle, mMessage, 3, joinedFirestoreId);
                    }
                    break;
                default:
                    // no other notification types yet
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during parsing the notification " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Stores the comment under its uuid in both the full and latest maps of the collection. It
     * then notifies with the collection's own title and uuid and posts Event_CollectionsUpdated.
     * It is called from both the cached path and the Firestore callback.
     */
    private void addCommentModel(Album_Model sharedAlbumModel, Comment_Model comment, String message) {
        sharedAlbumModel.comments.put(comment.uuid, comment);
        sharedAlbumModel.latestComments.put(comment.uuid, comment);
        Log.d(TAG, "Comment added to SharedCollection");
        sendSharedCollectionNotification(sharedAlbumModel.title, message, 3, sharedAlbumModel.uuid);
        EventBus.getDefault().post(new Event_CollectionsUpdated());
    }

    /**
     * The request code Objects.hash(selectedTab, collectionId) gives each collection its own
     * PendingIntent, so one-shot intents for different collections do not overwrite each other's
     * extras. Every call site here passes 3 as selectedTab.
     */
    private void sendSharedCollectionNotification(String title, String message, int selectedTab, String collectionId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("selectedTab", selectedTab);
        intent.putExtra("collectionId", collectionId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hash(selectedTab, collectionId), intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.heads_up_notification_channel_id);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_brisanex_logo_transparent)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) return;

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Comments & Likes",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Id 0 is shared with the recording notifications, so a collection notification replaces a
        // recording one and vice versa.
        notificationManager.notify(/*notification id*/0, notificationBuilder.build());
    }


    /**
     * Called with each new registration token. The token goes unchanged to FCMTokenHandler, and
     * this method does nothing else.
     */
    @Override
    public void onNewToken(@NonNull String newToken) {
        FCMTokenHandler.getInstance().setFCMToken(newToken);
    }

}
