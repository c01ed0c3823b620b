package com.brisanex.audiorecorder.events;

/**
 * Has no fields; its type alone is the signal, and any two instances are interchangeable.
 */
public class Event_ActivityCardsUpdated {
    /* This event tells that the activity cards data has been updated. */
}
