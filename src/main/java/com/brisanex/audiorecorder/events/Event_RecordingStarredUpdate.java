/*
 * Carries the id of a recording, stored once by the constructor and returned unchanged by
 * getRecordingId.
 */
package com.brisanex.audiorecorder.events;

public class Event_RecordingStarredUpdate {
    private String mRecordingId;

    public Event_RecordingStarredUpdate(String recordingId) {
        mRecordingId = recordingId;
    }
    public String getRecordingId() {
        return mRecordingId;
    }
}
