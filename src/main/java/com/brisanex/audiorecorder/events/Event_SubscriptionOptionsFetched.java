package com.brisanex.audiorecorder.events;

/**
 * The fetched options are not carried, because the event holds no fields.
 */
public class Event_SubscriptionOptionsFetched {
    /* Emitted after the subscription options have been fetched. */
}
