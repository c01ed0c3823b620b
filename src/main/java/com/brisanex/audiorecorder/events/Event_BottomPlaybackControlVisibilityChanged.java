package com.brisanex.audiorecorder.events;

/**
 * This event tells if the bottom playback control bar is visible.
 * */
public class Event_BottomPlaybackControlVisibilityChanged {
    /**
     * Holds the new state rather than a toggle, and there is no setter after construction.
     */
    private boolean mIsVisible;
    public Event_BottomPlaybackControlVisibilityChanged(boolean isVisible) {
        mIsVisible = isVisible;
    }
    public boolean isVisible() {
        return mIsVisible;
    }
}
