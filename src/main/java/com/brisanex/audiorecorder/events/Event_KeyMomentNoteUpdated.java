/*
 * Immutable event carrying a key moment's UUID together with its new note text, set once in the
 * constructor and read through two getters.
 */
package com.brisanex.audiorecorder.events;

public class Event_KeyMomentNoteUpdated {

    private String mKeyMomentUuid;
    private String mUpdatedNote;

    public Event_KeyMomentNoteUpdated(String keyMomentUuid, String updatedNote) {
        mKeyMomentUuid = keyMomentUuid;
        mUpdatedNote = updatedNote;
    }

    public String getKeyMomentUuid() {
        return mKeyMomentUuid;
    }

    public String getUpdatedNote() {
        return mUpdatedNote;
    }
}
