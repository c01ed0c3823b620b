/*
 * Marks a point in a recording by an integer timestamp with a note and a uuid, all set by the
 * single constructor.
 */
package com.brisanex.audiorecorder.models;

public class KeyMoment_Model {

    public String uuid;
    public int timestamp;
    public String note;

    public KeyMoment_Model(String uuid, int timestamp, String note) {
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.note = note;
    }
}
