/*
 * Carries a shared recording id, stored by the constructor and returned unchanged by
 * getSharedRecordingId for receivers.
 */
package com.brisanex.audiorecorder.events;

public class Event_SharedRecordingActivityFeedChecked {
    private String mSharedRecordingId;

    public Event_SharedRecordingActivityFeedChecked(String sharedRecordingId) {
        mSharedRecordingId = sharedRecordingId;
    }

    public String getSharedRecordingId() {
        return mSharedRecordingId;
    }
}
