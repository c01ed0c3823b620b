/*
 * Carries a recording id, stored by the constructor and returned unchanged by getRecordingId.
 */
package com.brisanex.audiorecorder.events;

public class Event_RecordingDeleted {
    private String mRecordingId;

    public Event_RecordingDeleted(String recordingId) {
        mRecordingId = recordingId;
    }
    public String getRecordingId() {
        return mRecordingId;
    }
}
