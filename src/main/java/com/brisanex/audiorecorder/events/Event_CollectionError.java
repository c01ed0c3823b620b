/*
 * Carries an error message string in a public, reassignable field.
 */
package com.brisanex.audiorecorder.events;

public class Event_CollectionError {
    public String errorMessage;

    public Event_CollectionError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
