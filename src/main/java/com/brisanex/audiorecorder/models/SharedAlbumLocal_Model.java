/*
 * Holds counts of recordings, comments and likes for a shared album uuid, each starting at zero.
 */
package com.brisanex.audiorecorder.models;

public class SharedAlbumLocal_Model {

    public String uuid;
    public int recordingsCount = 0;
    public int commentsCount = 0;
    public int likesCount = 0;
}
