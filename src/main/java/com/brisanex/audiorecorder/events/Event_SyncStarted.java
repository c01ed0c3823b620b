/*
 * Carries a sync type code, set by the constructor and returned by getType.
 */
package com.brisanex.audiorecorder.events;

public class Event_SyncStarted {
    /**
     * Codes for type; any int is stored unchecked.
     */
    public static final int SYNC_TYPE_LOCAL = 0;
    public static final int SYNC_TYPE_CLOUD = 1;

    private int mType;
    public Event_SyncStarted(int type) {
        mType = type;
    }
    public int getType() {
        return mType;
    }
}
