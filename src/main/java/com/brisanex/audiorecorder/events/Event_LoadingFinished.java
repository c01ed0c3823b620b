package com.brisanex.audiorecorder.events;

/**
 * Has no fields, so it does not say what finished loading.
 */
public class Event_LoadingFinished {
    /* This event tells that loading has finished. */
}
