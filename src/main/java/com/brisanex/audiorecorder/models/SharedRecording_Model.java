/*
 * Holds a recording shared with the user, together with its owner, counts, key moments,
 * notification settings, comments and likes. The constructor copies every argument into the
 * matching field and then derives dateTime and simplifiedDateString from date. That last step must
 * come after date is assigned.
 */
package com.brisanex.audiorecorder.models;

import com.brisanex.audiorecorder.models.activity_feed.Comment_Model;
import com.brisanex.audiorecorder.models.activity_feed.Like_Model;

import java.util.ArrayList;
import java.util.Hashtable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SharedRecording_Model {

    public String uuid;
    public String title;
    public String ownerId;
    public String ownerName;
    public DateTime dateTime;
    public String ownerPhotoUrl;
    public String date;
    public String description;
    public int duration;
    public String place;
    public String downloadLocation = "";
    public String storageRef = "";
    /**
     * Overwritten only by generateDateTimes, which formats it from dateTime.
     */
    public String simplifiedDateString = "";
    public String shareLink;

    public int likeCount;
    public int commentCount;
    public boolean hasUpdate;
    public ArrayList<KeyMoment_Model> keyMoments;

    public boolean subscribedToNotifications;
    public boolean notificationsMuted;

    // Comments for this shared recording
    public Hashtable<String, Comment_Model> comments = new Hashtable<>();
    /**
     * A Hashtable keyed by string, like comments; unlike a HashMap it rejects null keys and
     * values.
     */
    public Hashtable<String, Like_Model> likes = new Hashtable<>();

    public SharedRecording_Model(String uuid, String title, String ownerId, String ownerName, String ownerPhotoUrl,
                                 String downloadLocation, String storageRef, String date, String description, int duration, String place, String shareLink,
                                 int likeCount, int commentCount, boolean hasUpdate, ArrayList<KeyMoment_Model> keyMoments, boolean subscribedToNotifications, boolean notificationsMuted) {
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

        // Generate the required DateTime objects
        generateDateTimes();
    }

    /**
     * Joda's DateTime(Object) parses date as an ISO 8601 string. A null date gives the current
     * time, and an unparseable one throws IllegalArgumentException out of the constructor.
     */
    private void generateDateTimes() {

        // Generate dateTime from date
        dateTime = new DateTime(date);

        // Generate a DateTimeFormatter
        DateTimeFormatter formatter = null;

        // In Joda, YYYY is the year of era, so a date of 2019-01-03 prints as "3 Jan 2019". The
        // pattern does not depend on locale or the current year, and dateTime keeps its
        // milliseconds.
        formatter = DateTimeFormat.forPattern("d MMM YYYY");

        // Set the simplified date string
        simplifiedDateString = dateTime.toString(formatter);
    }
}
