package com.brisanex.audiorecorder.events;

/**
 * Has no fields, so it gives neither the sync type nor whether the sync succeeded.
 */
public class Event_SyncCompleted {
    /*
    * This event tells that syncing has finished */
}
