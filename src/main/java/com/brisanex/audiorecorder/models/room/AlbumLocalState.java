/*
 * Shape of one row handled by AlbumLocalStateDao: a uuid, three int counters and a HashSet of
 * recording ids.
 */
package com.brisanex.audiorecorder.models.room;

import java.util.HashSet;

public class AlbumLocalState {

    public String uuid;
    public int lastCheckedRecordingsCount;
    public int lastCheckedCommentsCount;
    public int lastCheckedLikesCount;
    public HashSet<String> recordingIds;
}
