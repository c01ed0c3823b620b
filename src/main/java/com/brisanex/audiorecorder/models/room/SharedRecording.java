/*
 * Holds one row of the sharedrecording table: identity, owner details, storage paths, counters,
 * notification flags and a list of key moments. Room builds instances through the single
 * constructor and stores the list through KeyMomentConverter.
 */
package com.brisanex.audiorecorder.models.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.brisanex.audiorecorder.models.KeyMoment_Model;

import java.util.ArrayList;

/**
 * Lets Room turn the keyMoments list into a column value and back for this entity.
 */
@TypeConverters({KeyMomentConverter.class})
@Entity(tableName = "sharedrecording")
public class SharedRecording{

    // The primary key, which may not be null; a second object with the same uuid conflicts with
    // the first.
    @PrimaryKey
    @NonNull
    public String uuid;
    public String title;
    public String ownerId;
    public String ownerName;
    public String ownerPhotoUrl;
    public String downloadLocation;
    // The empty-string defaults on storageRef and description are overwritten by the constructor
    // with whatever is passed, including null.
    public String storageRef = "";
    public String date;
    public String description = "";
    public int duration;
    public String place;
    public String shareLink;
    public int likeCount;
    public int commentCount;
    // Room stores these booleans as integer columns.
    public boolean hasUpdate;
    public boolean subscribedToNotifications;
    public boolean notificationsMuted;

    public ArrayList<KeyMoment_Model> keyMoments;

    // Assigns every field from its parameter. It is the only constructor, so Room must use it and
    // match parameters to columns by name; note that keyMoments comes before the two notification
    // flags.
    public SharedRecording(String uuid, String title, String ownerId,
                           String ownerName, String ownerPhotoUrl,
                           String downloadLocation, String storageRef,
                           String date, String description, int duration,
                           String place, String shareLink, int likeCount,
                           int commentCount, boolean hasUpdate,
                           ArrayList<KeyMoment_Model> keyMoments,
                           boolean subscribedToNotifications,
                           boolean notificationsMuted) {
        this.uuid = uuid;
        this.title = title;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.ownerPhotoUrl = ownerPhotoUrl;
        this.downloadLocation = downloadLocation;
        this.storageRef = storageRef;
        this.date = date;
        this.description = description;
        this.duration = duration;
        this.place = place;
        this.shareLink = shareLink;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.hasUpdate = hasUpdate;
        this.keyMoments = keyMoments;
        this.subscribedToNotifications = subscribedToNotifications;
        this.notificationsMuted = notificationsMuted;
    }
}
