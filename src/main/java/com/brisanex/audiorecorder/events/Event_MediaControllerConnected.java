package com.brisanex.audiorecorder.events;

/**
 * Has no fields and does not hold a reference to the controller itself.
 */
public class Event_MediaControllerConnected{
    /**
     * This event tells that the MediaController has been connected.
     */
}
