/*
 * Carries a loading error message in a public, reassignable field.
 */
package com.brisanex.audiorecorder.events;

public class Event_LoadingFailed {
    public String errorMessage;

    public Event_LoadingFailed(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
