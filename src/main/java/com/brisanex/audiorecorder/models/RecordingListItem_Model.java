/*
 * Describes one row of a recordings list: a type from the TYPE_ constants plus a date string. A
 * row also carries either a media item with an onboarding id, or a Recording_Model. Which getters
 * return data depends on the constructor used; the other fields stay null.
 */
package com.brisanex.audiorecorder.models;

import android.support.v4.media.MediaBrowserCompat;

public class RecordingListItem_Model {

    public static final int TYPE_DATE = 0;
    public static final int TYPE_RECORDING = 1;
    public static final int TYPE_ONBOARDING_CARD = 2;

    private int mType;
    private MediaBrowserCompat.MediaItem mMediaItem;
    private Recording_Model mRecordingModel;

    private String mDate;
    private String mOnboardingId;

    /**
     * The only mutable field; it is public and starts false.
     */
    public boolean isSelected = false;

    /**
     * Leaves the recording model null.
     */
    public RecordingListItem_Model(int type, MediaBrowserCompat.MediaItem mediaItem, String date, String onboardingId) {
        mType = type;
        mMediaItem = mediaItem;
        mDate = date;
        mOnboardingId = onboardingId;
    }

    /**
     * Leaves the media item and onboarding id null.
     */
    public RecordingListItem_Model(int type, Recording_Model recording, String date) {
        mType = type;
        mRecordingModel = recording;
        mDate = date;
    }

    public int getType() {
        return mType;
    }

    public MediaBrowserCompat.MediaItem getMediaItem() {
        return mMediaItem;
    }

    public String getDate() {
        return mDate;
    }

    public String getOnboardingId() {
        return mOnboardingId;
    }

    public Recording_Model getRecordingModel() {
        return mRecordingModel;
    }
}
