package com.brisanex.audiorecorder.events;

/**
 * This event tells if the app is changed from light mode to dark mode and back.
 * */

public class Event_DarkModeChanged {
    /**
     * Takes no arguments and holds no state, so the event does not say which mode is now active.
     */
    public Event_DarkModeChanged() {

    }
}
