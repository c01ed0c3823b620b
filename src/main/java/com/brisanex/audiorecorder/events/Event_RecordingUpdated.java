/*
 * Carries a recording id, set by the constructor and returned unchanged by getRecordingId.
 */
package com.brisanex.audiorecorder.events;

public class Event_RecordingUpdated {
    private String mRecordingId;

    public Event_RecordingUpdated(String recordingId) {
        mRecordingId = recordingId;
    }
    public String getRecordingId() {
        return mRecordingId;
    }
}
