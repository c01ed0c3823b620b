/*
 * Records when a recording, identified by uuid, was added, as a Firebase Timestamp.
 */
package com.brisanex.audiorecorder.models;

import com.google.firebase.Timestamp;

public class RecordingInfo_Model {

    public String uuid;
    public Timestamp addedAt;
}
