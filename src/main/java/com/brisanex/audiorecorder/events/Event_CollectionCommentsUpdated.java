/*
 * Carries an album id, stored by the constructor and returned unchanged by getAlbumId.
 */
package com.brisanex.audiorecorder.events;

public class Event_CollectionCommentsUpdated {
    private String mAlbumId;

    public Event_CollectionCommentsUpdated(String albumId) {
        mAlbumId = albumId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }
}
