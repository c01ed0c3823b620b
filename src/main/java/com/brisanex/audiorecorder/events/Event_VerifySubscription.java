package com.brisanex.audiorecorder.events;

/**
 * State of a subscription check, one of Constants.SUBSCRIPTION_VERIFICATION_STATE_*, with the
 * title and message to show for it.
 */
public class Event_VerifySubscription {
    public int state;
    public String title;
    public String message;

    public Event_VerifySubscription(int state, String title, String message) {
        this.state = state;
        this.title = title;
        this.message = message;
    }
}
