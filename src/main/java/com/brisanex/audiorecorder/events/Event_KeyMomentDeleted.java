/*
 * Carries a key moment UUID string, stored by the constructor and returned unchanged by
 * getKeyMomentUuid.
 */
package com.brisanex.audiorecorder.events;

public class Event_KeyMomentDeleted {
    private String mKeyMomentUuid;

    public Event_KeyMomentDeleted(String keyMomentUuid) {
        mKeyMomentUuid = keyMomentUuid;
    }

    public String getKeyMomentUuid() {
        return mKeyMomentUuid;
    }
}
