/*
 * Pairs a recording uuid with an integer type and priority; the constructor takes type before
 * priority.
 */
package com.brisanex.audiorecorder.models;

public class QueueItem_Recording {

    public String uuid;
    public int priority;
    public int type;

    public QueueItem_Recording(String uuid, int type, int priority) {
        this.uuid = uuid;
        this.type = type;
        this.priority = priority;

    }
}
