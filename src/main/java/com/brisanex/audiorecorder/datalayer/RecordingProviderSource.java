package com.brisanex.audiorecorder.datalayer;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

/**
 * Interface definition for a class that provides recordings (as MediaMetadata).
 */
public interface RecordingProviderSource {

    /**
     * Custom keys carried in MediaMetadataCompat alongside the standard METADATA_KEY_ entries.
     */
    String CUSTOM_METADATA_LOCAL_SOURCE = "__LOCAL_SOURCE__";
    String CUSTOM_METADATA_CLOUD_SOURCE = "__CLOUD_SOURCE__";
    String CUSTOM_METADATA_STORAGE_REF = "__STORAGE_REF__";

    Iterator<MediaMetadataCompat> iterator();

}
