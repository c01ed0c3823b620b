package com.brisanex.audiorecorder.datalayer;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Holder for a recording's metadata in RecordingProvider's cache. The metadata object itself is
 * immutable, so an update replaces the field.
 */
public class MutableMediaMetadata {

    public final String mediaId;
    public MediaMetadataCompat metadata;

    public MutableMediaMetadata(String mediaId, MediaMetadataCompat metadata) {
        this.mediaId = mediaId;
        this.metadata = metadata;
    }
}
