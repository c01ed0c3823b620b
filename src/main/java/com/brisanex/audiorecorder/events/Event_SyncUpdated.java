package com.brisanex.audiorecorder.events;

/**
 * Has no fields, so it does not name the data that changed.
 */
public class Event_SyncUpdated {
    /*
    * This event tells that synced data has been updated. */
}
