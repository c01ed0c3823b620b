/*
 * Carries an integer authentication state code, set once by the constructor and returned unchanged
 * by getAuthenticationState.
 */
package com.brisanex.audiorecorder.events;

public class Event_AuthenticationStateChange {
    private int mAuthenticationState;

    public Event_AuthenticationStateChange(int authenticationState) {
        mAuthenticationState = authenticationState;
    }

    public int getAuthenticationState() {
        return mAuthenticationState;
    }
}
