/*
 * Holds one recording of a public collection; defaultOrder starts at 99 and the isPlaying playback
 * flag starts false.
 */
package com.brisanex.audiorecorder.models;

public class PublicCollection_Recording_Model {

    public String uuid = "";

    public String title = "";
    public String imageUrl = "";
    public String description = "";
    public int defaultOrder = 99;
    public int duration;

    public String downloadLocation = "";

    public boolean isPlaying = false;
}
