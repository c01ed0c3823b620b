package com.brisanex.audiorecorder.events;

/**
 * Carries no user details; only the fact that sign-in happened is signalled.
 */
public class Event_SignInSuccessful {
    /*
    * This event tells that the user is signed in */
}
