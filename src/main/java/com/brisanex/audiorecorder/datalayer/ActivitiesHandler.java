/*
 * Builds activity-feed cards from a shared album and picks the newest contributors of a card.
 * generateActivityCards produces up to three Activity_Model cards per album, for joined users,
 * comments and added recordings. Each card is stored in the DataHandler activity map under its
 * type plus the album uuid, so regenerating the same album replaces its earlier cards. Each card
 * carries the time, user id, name and avatar of its most recent event, plus a contributors map
 * that getMostRecentUsers later sorts by time.
 */
package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.util.Log;

import com.brisanex.audiorecorder.models.Activity_Model;
import com.brisanex.audiorecorder.models.Album_Model;
import com.brisanex.audiorecorder.models.Brisanex_User_Model;
import com.brisanex.audiorecorder.models.RecordingInfo_Model;
import com.brisanex.audiorecorder.models.Recording_Model;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivitiesHandler {
    private static String TAG = "ActivitiesHandler";

    private static ActivitiesHandler mInstance;
    private Context mContext;

    public static ActivitiesHandler getInstance() {
        if (mInstance == null)
            mInstance = new ActivitiesHandler();
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * All three cards follow the same pattern. Events with a null time are skipped, and the card's
     * timestamp and user follow the strictly latest event, so on equal times the first one seen
     * keeps the card. A card is stored only if at least one of its events had a time.
     */
    public void generateActivityCards(Album_Model sharedAlbum) {
        Log.d(TAG, "GENERATE ACTIVITY CARDS");
        Activity_Model joinedActivity = new Activity_Model();
        joinedActivity.uuid = "sa_user_joined"+":"+sharedAlbum.uuid;
        joinedActivity.activityType = "sa_user_joined";
        joinedActivity.sharedAlbumId = sharedAlbum.uuid;
        joinedActivity.sharedAlbumTitle = sharedAlbum.title;

        for (Brisanex_User_Model user : sharedAlbum.joinedUsers.values()) {
            if (user.joinedAt == null) continue;

            // Every joined user with a join time becomes a contributor, keyed by uuid.
            joinedActivity.contributors.put(user.uuid, user);
            if (joinedActivity.createdTimestamp == null) {
                joinedActivity.createdTimestamp = user.joinedAt;
                joinedActivity.userId = user.uuid;
                joinedActivity.userName = user.name;
                joinedActivity.userAvatar = user.avatar;
            } else if (joinedActivity.createdTimestamp.compareTo(user.joinedAt) < 0) {
                joinedActivity.createdTimestamp = user.joinedAt;
                joinedActivity.userId = user.uuid;
                joinedActivity.userName = user.name;
                joinedActivity.userAvatar = user.avatar;
            }
        }

        if (joinedActivity.createdTimestamp != null) {
            joinedActivity.generateTitle();
            DataHandler.getInstance().getActivityModels().put(joinedActivity.uuid, joinedActivity);
        }

        // The card is built from latestComments; commentCount only decides whether to look at
        // them.
        if (sharedAlbum.commentCount > 0) {
            Activity_Model commentsActivity = new Activity_Model();
            commentsActivity.uuid = "sa_comments"+":"+sharedAlbum.uuid;
            commentsActivity.activityType = "sa_comments";
            commentsActivity.sharedAlbumId = sharedAlbum.uuid;
            commentsActivity.sharedAlbumTitle = sharedAlbum.title;
            commentsActivity.commentModels = sharedAlbum.latestComments;

            for (Comment_Model comment : commentsActivity.commentModels.values()) {
                if (comment.timestamp == null) continue;

                // Each comment becomes a user record whose joinedAt holds the comment time, so
                // getMostRecentUsers can sort comment authors the same way as joined users.
                Brisanex_User_Model user = new Brisanex_User_Model();
                user.uuid = comment.userId;
                user.name = comment.userName;
                user.avatar = comment.userAvatar;
                user.joinedAt = comment.timestamp;

                Brisanex_User_Model existing = commentsActivity.contributors.get(user.uuid);
                // This keeps one entry per commenter, and a later comment by the same user
                // replaces the earlier one. For example, comments at 10 and 20 by one user leave
                // the entry at 20.
                if (existing == null || existing.joinedAt.compareTo(user.joinedAt) < 0)
                    commentsActivity.contributors.put(user.uuid, user);
                if (commentsActivity.createdTimestamp == null) {
                    commentsActivity.createdTimestamp = comment.timestamp;
                    commentsActivity.userId = comment.userId;
                    commentsActivity.userName = comment.userName;
                    commentsActivity.userAvatar = comment.userAvatar;
                } else if (commentsActivity.createdTimestamp.compareTo(comment.timestamp) < 0) {
                    commentsActivity.createdTimestamp = comment.timestamp;
                    commentsActivity.userId = comment.userId;
                    commentsActivity.userName = comment.userName;
                    commentsActivity.userAvatar = comment.userAvatar;
                }
            }
            if (commentsActivity.createdTimestamp != null) {
                commentsActivity.generateTitle();
                DataHandler.getInstance().getActivityModels().put(commentsActivity.uuid, commentsActivity);
            }
        }

        if (sharedAlbum.recordingsInfo.size() > 0) {
            Activity_Model recordingsActivity = new Activity_Model();
            recordingsActivity.uuid = "sa_recording_added"+":"+sharedAlbum.uuid;
            recordingsActivity.activityType = "sa_recording_added";
            recordingsActivity.sharedAlbumId = sharedAlbum.uuid;
            recordingsActivity.sharedAlbumTitle = sharedAlbum.title;

            for (RecordingInfo_Model recordingInfo : sharedAlbum.recordingsInfo.values()) {
                if (recordingInfo.addedAt == null) continue;

                // A recording info without a matching recording still moves the card's time but
                // adds no contributor. When it is the newest event, the user fields stay as an
                // earlier event left them, or unset if none set them.
                Recording_Model recording = sharedAlbum.albumRecordings.get(recordingInfo.uuid);
                if (recording != null) {
                    Brisanex_User_Model user = new Brisanex_User_Model();
                    user.uuid = recording.ownerId;
                    user.name = recording.ownerName;
                    user.avatar = recording.ownerAvatar;
                    user.joinedAt = recordingInfo.addedAt;

                    // put replaces by owner uuid, so for an owner with several recordings the
                    // entry kept is the one iterated last, not necessarily the latest addedAt.
                    recordingsActivity.contributors.put(user.uuid, user);
                }

                if (recordingsActivity.createdTimestamp == null) {
                    recordingsActivity.createdTimestamp = recordingInfo.addedAt;
                    if (recording != null) {
                        recordingsActivity.userId = recording.ownerId;
                        recordingsActivity.userName = recording.ownerName;
                        recordingsActivity.userAvatar = recording.ownerAvatar;
                    }
                } else if (recordingsActivity.createdTimestamp.compareTo(recordingInfo.addedAt) < 0) {
                    recordingsActivity.createdTimestamp = recordingInfo.addedAt;

                    recording = sharedAlbum.albumRecordings.get(recordingInfo.uuid);
                    if (recording != null) {
                        recordingsActivity.userId = recording.ownerId;
                        recordingsActivity.userName = recording.ownerName;
                        recordingsActivity.userAvatar = recording.ownerAvatar;
                    }
                }
            }
            if (recordingsActivity.createdTimestamp != null) {
                recordingsActivity.generateTitle();
                DataHandler.getInstance().getActivityModels().put(recordingsActivity.uuid, recordingsActivity);
            }
        }
    }

    /**
     * Returns the contributorsCount newest contributors, newest first, or null when the card has
     * fewer contributors than asked. Contributors are sorted by joinedAt ascending and read from
     * the end. For example, join times 1, 5 and 3 with a count of 2 sort to 1, 3, 5 and return the
     * users at 5 then 3. A count of 0 gives an empty list.
     */
    public ArrayList<Brisanex_User_Model> getMostRecentUsers(Activity_Model activity, int contributorsCount) {
        if (activity.contributors.size() < contributorsCount) return null;

        ArrayList<Brisanex_User_Model> users = new ArrayList<>(activity.contributors.values());
        Collections.sort(users, new Comparator<Brisanex_User_Model>() {
            @Override
            public int compare(Brisanex_User_Model user1, Brisanex_User_Model user2) {
                // Collections.sort is stable, so users with equal times keep their relative order.
                return user1.joinedAt.compareTo(user2.joinedAt);
            }
        });

        ArrayList<Brisanex_User_Model> recentUsers = new ArrayList<>();
        for (int i = 1; i <= contributorsCount; ++i) {
            recentUsers.add(users.get(users.size()-i));
        }
        return recentUsers;
    }
}
