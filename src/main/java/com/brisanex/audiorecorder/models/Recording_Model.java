package com.brisanex.audiorecorder.models;

import android.net.Uri;
import android.text.TextUtils;

import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Recording_Model {

    public DateTime dateTime;

    // The owner of the recording.
    public String ownerId;
    public String ownerName;
    public String ownerAvatar;

    // Share type of the recording
    public String shareType;

    // The uuid of the recording
    public String uuid = "";

    // If a shared recording, the title of the recording when it was shared.
    public String title = "";

    // If a shared recording, the place of the recording when it was shared.
    public String place = "";

    // If a shared recording, the description of the recording when it was shared.
    public String description = "";

    // Location of the file on this device
    public String localLocation = "";

    // Download location of the file on Firebase Storage
    public String downloadLocation = "";

    // Storage ref of the file on Firebase Storage
    public String storageRef = "";

    // Date as string
    public String dateString = "";

    // Simplified date as string to be displayed to the user
    public String simplifiedDateString = "";

    // Simplified time as string to be displayed to the user
    public String simplifiedHourString = "";

    // Geo position of shared recording
    public GeoPoint geoLocation;

    // Color theme and whether the theme is dark
    public int colorTheme = 0;
    public boolean isDarkTheme = false;

    // Photo of the user who owns shared recording
    public Uri ownerPhotoUrl = null;

    // Shared link of recording
    public String shareLink = "";

    // Firestore document id used for shared recordings
    public String shareDocumentId = "";

    // Duration of recording
    public int duration;

    // Key Moments
    public ArrayList<KeyMoment_Model> keyMoments = new ArrayList<>();

    // Sync state values saved locally
    public boolean isSyncedToFirestore;
    public boolean isUploadedToStorage;
    public int syncState;

    public boolean isDemoRecording;

    /**
     * Sets only uuid. generateDateTimes does not run, so dateTime stays null and the display
     * strings stay empty.
     */
    public Recording_Model(String uuid) {
        this.uuid = uuid;
    }

    public Recording_Model(String uuid, String title, GeoPoint geoLocation, String place, String description, int duration,
                           String localLocation, String downloadLocation, String storageRef, String dateString, boolean isDemoRecording, String shareLink,
                           String shareDocumentId, boolean isSyncedToFirestore, boolean isUploadedToStorage, int syncState, ArrayList<KeyMoment_Model> keyMoments) {
        this.uuid = uuid;
        this.title = title;
        this.geoLocation = geoLocation;
        this.place = place;
        // An empty or null place is replaced with a fixed label, so this constructor never leaves
        // place empty.
        if (TextUtils.isEmpty(place)) {
            this.place = "Location is not set";
        } else {
            this.place = place;
        }
        this.description = description;
        // A null description becomes "", while an empty one is kept as is.
        if (description == null) {
            this.description = "";
        }
        this.duration = duration;
        this.localLocation = localLocation;
        this.downloadLocation = downloadLocation;
        this.storageRef = storageRef;
        this.dateString = dateString;
        this.isDemoRecording = isDemoRecording;
        this.shareLink = shareLink;
        this.shareDocumentId = shareDocumentId;
        this.isSyncedToFirestore = isSyncedToFirestore;
        this.isUploadedToStorage = isUploadedToStorage;
        this.syncState = syncState;
        this.keyMoments = keyMoments;

        // Generate the required DateTime objects
        generateDateTimes();
    }

    /**
     * Must run after dateString is set. Joda parses the string as ISO, throws on an unparsable
     * string and treats null as the current time. The formatted strings depend on DataHandler's
     * locale and current year at call time.
     */
    private void generateDateTimes() {

        // Generate dateTime from dateString
        dateTime = new DateTime(dateString);
        // Drops milliseconds, e.g. 10:15:30.250 becomes 10:15:30.000.
        dateTime = dateTime.millisOfSecond().setCopy(0);

        // Generate a DateTimeFormatter
        DateTimeFormatter formatter = null;

        // If user is from the US if year is the same as current year - set date as "Month day"
        // E.g. "Jan 3"
        if (!TextUtils.isEmpty(DataHandler.getInstance().getCurrentLocale())
                && DataHandler.getInstance().getCurrentLocale().equalsIgnoreCase("us")) {

            // The locale check is a case-insensitive "us"; any other or empty locale takes the
            // day-first branch. The year is compared with DataHandler's current year. A same-year
            // date shows "Jan 3", and another year shows "Jan 3, 2019".
            if (DataHandler.getInstance().getCurrentYear() == dateTime.getYear()) {
                formatter = DateTimeFormat.forPattern("MMM d");
            } else {
                // If different year - set date as "Month day, year"
                // E.g. "Jan 3, 2019"
                formatter = DateTimeFormat.forPattern("MMM d, YYYY");
            }

        // If user is NOT from the US if year is the same as current year - set date as "day Month"
        // E.g. 1 Jan
        } else {

            if (DataHandler.getInstance().getCurrentYear() == dateTime.getYear()) {
                formatter = DateTimeFormat.forPattern("d MMM");
            } else {
                // If different year - set date as "day Month, year"
                // E.g. 1 Jan, 2019
                formatter = DateTimeFormat.forPattern("d MMM, YYYY");
            }
        }

        // Set the simplified date string
        simplifiedDateString = dateTime.toString(formatter);

        // Set the simplified hour string
        formatter = DateTimeFormat.forPattern("HH:mm");
        // 24-hour clock, e.g. 14:05, for every locale.
        simplifiedHourString = formatter.print(dateTime);
    }
}
