/*
 * Holds one collection: its identity, owner, texts, recordings keyed by string, sharing fields and
 * social data. Every field except createdTimestamp has a non-null default, so a new instance has
 * empty maps and strings.
 */
package com.brisanex.audiorecorder.models;

import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.google.firebase.Timestamp;

import java.util.HashMap;

public class Album_Model {

    public String uuid = "";
    public Timestamp createdTimestamp;
    public String ownerId = "";

    public String title = "";
    public String description = "";
    public HashMap<String, Recording_Model> albumRecordings = new HashMap<>();

    public boolean isSharedCollection = false;
    public String token = "";

    public String shareLink = "";

    /**
     * Plain counters; nothing in this class keeps them equal to the sizes of the comment maps
     * below.
     */
    public int likeCount = 0;
    public int commentCount = 0;
    public HashMap<String, Comment_Model> latestComments = new HashMap<>();
    public HashMap<String, Comment_Model> comments = new HashMap<>();
    public HashMap<String, Brisanex_User_Model> joinedUsers = new HashMap<>();
    public HashMap<String, RecordingInfo_Model> recordingsInfo = new HashMap<>();
}
