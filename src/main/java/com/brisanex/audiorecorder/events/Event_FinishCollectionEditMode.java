package com.brisanex.audiorecorder.events;

/**
 * Carries no collection id, so the event does not name a particular collection.
 */
public class Event_FinishCollectionEditMode {
    /* This event tells that the collection edit mode should be finished. */
}
