package com.brisanex.audiorecorder.playback;

import android.support.v4.media.MediaBrowserCompat;

/**
 * Implemented by the activity hosting the fragments that list recordings. It owns the
 * MediaBrowserCompat connected to PlaybackService and starts playback or editing of the items the
 * fragments select. Media ids are the hierarchy-aware ids of MediaIDHelper.
 */
public interface MediaFragmentListener {

    MediaBrowserCompat getMediaBrowser();

    /**
     * @param extraId the collection the item was picked from (album id or smart collection
     *                analytics name), or null
     * @param openFullScreen true to show the full screen player right away
     */
    void onMediaItemSelected(String mediaId, String extraId, boolean openFullScreen);

    void onMediaItemSelected(String mediaId, boolean openFullScreen);

    void onRecordingEdit(String mediaId, boolean openFullScreen);

    void onAddRecordingToCollection(String recordingId);

    void onSharedRecordingComment(String mediaId, boolean openFullScreen);
}
