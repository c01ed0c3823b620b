/*
 * Pairs a share state code with a share type code, both set by the constructor and read back
 * through getters.
 */
package com.brisanex.audiorecorder.events;

public class Event_ShareInProgress {
    /**
     * Codes for the state argument; the constructor stores any int without checking it against
     * these.
     */
    public static final int STATE_STARTED = 0;
    public static final int STATE_FINISHED = 1;
    public static final int STATE_ERROR = 2;
    public static final int STATE_SYNC_LIMIT = 3;

    private int mState;
    private int mShareType;

    public Event_ShareInProgress(int state, int shareType) {
        mState = state;
        mShareType = shareType;
    }

    public int getState() {
        return mState;
    }
    public int getShareType() {
        return mShareType;
    }
}
