package com.brisanex.audiorecorder.events;

/**
 * Has no fields, so the updated limits themselves are not carried.
 */
public class Event_UserLimitsUpdated {
    /*
    * This event is emitted after the user limits have been updated
    * */
}
