/*
 * Public-field holder for one like: its user fields, source, userType and a Firebase Timestamp.
 */
package com.brisanex.audiorecorder.models.activity_feed;

import com.google.firebase.Timestamp;

public class Like_Model {
    public String userId;
    public String userName;
    public String userAvatar;
    public String source;
    public String userType;
    public Timestamp timestamp;


}
