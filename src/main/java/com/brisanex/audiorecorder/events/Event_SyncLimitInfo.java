/*
 * Carries one sync limit info code, set by the constructor and returned by getInfoType.
 */
package com.brisanex.audiorecorder.events;

public class Event_SyncLimitInfo {
    /**
     * Codes for infoType; the constructor stores any int without checking it against them.
     */
    public static final int INFO_OK = 0;
    public static final int INFO_WARNING = 1;
    public static final int INFO_ERROR = 2;

    private int mInfoType;

    public Event_SyncLimitInfo(int infoType) {
        mInfoType = infoType;
    }

    public int getInfoType() {
        return mInfoType;
    }
}
