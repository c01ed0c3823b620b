/*
 * Carries the search query text in a public, reassignable field.
 */
package com.brisanex.audiorecorder.events;

public class Event_SearchStarted {
    public String searchQuery;

    public Event_SearchStarted(String searchQuery) {
        this.searchQuery = searchQuery;
    }
}
