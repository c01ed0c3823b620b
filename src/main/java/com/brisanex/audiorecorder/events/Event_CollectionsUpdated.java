package com.brisanex.audiorecorder.events;

/**
 * Has no fields, so listeners cannot tell from the event which collection changed.
 */
public class Event_CollectionsUpdated {
    /* This event tells that the user's Collections data has been updated. */
}
