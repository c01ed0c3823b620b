/*
 * Public-field holder for one activity feed entry: three int constants give values for the type
 * field, and timestamp uses the Firebase Timestamp class.
 */
package com.brisanex.audiorecorder.models.activity_feed;

import com.google.firebase.Timestamp;

public class ActivityFeedItem_Model {
    public static final int TYPE_ONBOARDING = 0;
    public static final int TYPE_DATE = 1;
    public static final int TYPE_COMMENT = 2;

    public int type;
    public String date;
    public String userAvatar;
    public String userName;
    public String content;
    public Timestamp timestamp;
    public String userId;

    public String uuid;
}
