package com.brisanex.audiorecorder.events;

/**
 * This event tells that the local storage option has been updated.
 */
public class Event_LocalStorageOptionUpdate {
}
