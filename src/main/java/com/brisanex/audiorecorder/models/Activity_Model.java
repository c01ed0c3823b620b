/*
 * Holds one activity-feed entry and turns it into a display title. An entry has its creator, a
 * type string, the recording or collection it concerns, comments and grouped contributors. Callers
 * fill the public fields and then call generateTitle, which reads activityType, userId, userName,
 * the shared titles and the size of contributors. It writes title, and sometimes userName. The
 * title it builds carries font and bold tags as markup text.
 */
package com.brisanex.audiorecorder.models;

import android.text.TextUtils;

import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.google.firebase.Timestamp;

import java.util.HashMap;

public class Activity_Model {

    // Timestamp
    public Timestamp createdTimestamp;

    // Type
    public String activityType; // recording_liked, recording_shared, recording_listened, recording_commented
                                // collection_shared, collection_commented, collection_joined, collection_recordings_added

    // The activity creator
    public String userId;
    /**
     * Defaults to empty so that a title built before a name is set begins with nothing rather than
     * the text null.
     */
    public String userName = "";
    public String userAvatar;

    // The title of the activity
    public String title = "";

    // If the activity is regarding a recording, these will be the related fields
    public String sharedRecordingId;
    public String sharedRecordingTitle;

    // If the activity is regarding a collection, these will be the related fields
    public String sharedAlbumId;
    public String sharedAlbumTitle;

    // Comment(s) related to this activity
    public String comment = "";
    /**
     * Empty by default; generateTitle does not read it.
     */
    public HashMap<String, Comment_Model> commentModels = new HashMap<>();

    public String uuid;

    /**
     * Keyed by string; generateTitle uses only its size, which picks the one, two or more-than-two
     * wording in the grouped cases.
     */
    public HashMap<String, Brisanex_User_Model> contributors = new HashMap<>();

    /**
     * Reads every field it needs once and stores the result, so it must run after they are set. A
     * type with no matching case leaves title unchanged, which is the empty default unless set
     * earlier.
     */
    public void generateTitle() {

        // A switch on a null String throws NullPointerException, so with no type the method
        // returns and leaves title as it was.
        if (TextUtils.isEmpty(activityType)) {
            return;
        }

        // When the current user created the activity, userName itself is overwritten with "You",
        // not just the title text.
        if (!TextUtils.isEmpty(userId) && userId.equals(DataHandler.getInstance().getUserId())) {
            userName = "You";
        }

        // Based on the activity type, set the title along with relevant fields
        switch (activityType) {

            // Recording activities
            case "recording_shared":
                // A null sharedRecordingTitle is concatenated as the literal text null inside the
                // bold tags.
                title = userName + " <font color='#477EED'>shared</font> a recording - <b>" + sharedRecordingTitle + "</b> with you";
                break;
            case "recording_commented":
                title = userName + " <font color='#477EED'>commented</font> on a recording - <b>" + sharedRecordingTitle + "</b>";
                break;

            // Collection activities
            case "collection_shared":
                title = userName + " <font color='#477EED'>shared</font> a collection - <b>" + sharedAlbumTitle + "</b> with you";
                break;
            case "collection_commented":
                title = userName + " <font color='#477EED'>commented</font> on a collection - <b>" + sharedAlbumTitle + "</b>";
                break;
            case "collection_joined":
                title = userName + " <font color='#477EED'>joined</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                break;
            case "collection_recordings_added":
                title = userName + " <font color='#477EED'>added a recording</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                break;

            // Grouped activity feed notifications
            case "shared_album_comment_created":
                // The size counts the named user plus the others; 0 or 1 gives the single-person
                // wording.
                if (contributors.size() <= 1) {
                    title = userName + " <font color='#477EED'>commented</font> on a collection - <b>" + sharedAlbumTitle + "</b>";
                } else if (contributors.size() == 2) {
                    // Exactly two contributors means one person besides userName, phrased as "and
                    // one another".
                    title = userName + " and one another <font color='#477EED'>commented</font> on a collection - <b>" + sharedAlbumTitle + "</b>";
                } else {
                    // The named user is subtracted from the count: with 4 contributors and
                    // userName "You", the title reads "You and 3 others commented on a
                    // collection".
                    title = userName + " and " + (contributors.size() - 1) + " others <font color='#477EED'>commented</font> on a collection - <b>" + sharedAlbumTitle + "</b>";
                }
                break;
            case "shared_album_recordings_added":
                if (contributors.size() <= 1) {
                    title = userName + " <font color='#477EED'>added a recording</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                } else if (contributors.size() == 2) {
                    title = userName + " and one another <font color='#477EED'>added recordings</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                } else {
                    title = userName + " and " + (contributors.size() - 1) + " others <font color='#477EED'>added recordings</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                }
                break;
            case "shared_album_user_joined":
                if (contributors.size() <= 1) {
                    title = userName + " <font color='#477EED'>joined</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                } else if (contributors.size() == 2) {
                    title = userName + " and one another <font color='#477EED'>joined</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                } else {
                    title = userName + " and " + (contributors.size() - 1) + " others <font color='#477EED'>joined</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                }
                break;
            // The sa_ types repeat the grouped patterns under other type strings; sa_user_joined
            // builds the same text as shared_album_user_joined.
            case "sa_user_joined":
                if (contributors.size() <= 1) {
                    title = userName + " <font color='#477EED'>joined</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                } else if (contributors.size() == 2) {
                    title = userName + " and one another <font color='#477EED'>joined</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                } else {
                    title = userName + " and " + (contributors.size() - 1) + " others <font color='#477EED'>joined</font> to a collection - <b>" + sharedAlbumTitle + "</b>";
                }
                break;
            case "sa_comments":
                if (contributors.size() <= 1) {
                    title = userName + " <font color='#477EED'>commented</font> on a collection - <b>" + sharedAlbumTitle + "</b>";
                } else if (contributors.size() == 2) {
                    title = userName + " and one another <font color='#477EED'>commented</font> on a collection - <b>" + sharedAlbumTitle + "</b>";
                } else {
                    title = userName + " and " + (contributors.size() - 1) + " others <font color='#477EED'>commented</font> on a collection - <b>" + sharedAlbumTitle + "</b>";
                }
                break;
            case "sa_recording_added":
                if (contributors.size() <= 1) {
                    // Worded differently from shared_album_recordings_added: "added a new
                    // recording to <title> collection".
                    title = userName + " <font color='#477EED'>added a new recording</font> to <b>" + sharedAlbumTitle + "</b> collection";
                } else if (contributors.size() == 2) {
                    title = userName + " and one another <font color='#477EED'>added new recordings</font> to <b>" + sharedAlbumTitle + "</b> collection";
                } else {
                    title = userName + " and " + (contributors.size() - 1) + " others <font color='#477EED'>added new recordings</font> to <b>" + sharedAlbumTitle + "</b> collection";
                }
                break;
            case "sa_invited":
                // With no contributors the method returns before setting title, so the earlier
                // title stays. Otherwise the count of contributors is not shown.
                if (contributors.size() == 0) {
                    return;
                }
                title = userName + " <font color='#477EED'>shared</font> a collection - <b>" + sharedAlbumTitle + "</b> with you";
                break;

        }
    }

}
