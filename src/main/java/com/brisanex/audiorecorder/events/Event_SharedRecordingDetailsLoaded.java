/*
 * Carries a shared recording id, stored by the constructor and returned unchanged by
 * getSharedRecordingId for receivers.
 */
package com.brisanex.audiorecorder.events;

public class Event_SharedRecordingDetailsLoaded {
    private String mSharedRecordingId;

    public Event_SharedRecordingDetailsLoaded(String sharedRecordingId) {
        mSharedRecordingId = sharedRecordingId;
    }

    public String getSharedRecordingId() {
        return mSharedRecordingId;
    }
}
