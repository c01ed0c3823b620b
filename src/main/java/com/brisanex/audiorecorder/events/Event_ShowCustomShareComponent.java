package com.brisanex.audiorecorder.events;

/**
 * Has no fields, so it does not say whether a recording or a collection was loaded.
 */
public class Event_ShowCustomShareComponent {
    /*
    * This event is sent when data of the recording or collection share is loaded
    * and we can show the custom share component.
    *
    * This does not include the link that is loaded separately.
    * */
}
