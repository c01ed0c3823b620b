/*
 * Carries whether a timeline pin is now selected, set by the constructor and read via getSelected.
 */
package com.brisanex.audiorecorder.events;

public class Event_TimelinePinSelectionChanged {
    private boolean mSelected;
    public boolean getSelected() { return mSelected; }
    public Event_TimelinePinSelectionChanged(boolean isSelected) {
        mSelected = isSelected;
    }
}
