/*
 * Plain holder for one comment; userName starts as an empty string and recordingId starts as null.
 */
package com.brisanex.audiorecorder.models.activity_feed;

import com.google.firebase.Timestamp;

public class Comment_Model {
    public String userId;
    public String userName = "";
    public String userAvatar;
    public String text;
    public Timestamp timestamp;
    public String uuid;
    public String recordingId = null;

}
