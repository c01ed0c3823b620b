/*
 * Carries no data, so receivers act on the event type alone.
 */
package com.brisanex.audiorecorder.events;

public class Event_RecordingCancelled {
}
