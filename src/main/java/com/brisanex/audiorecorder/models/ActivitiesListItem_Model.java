/*
 * Holds one row of an activity list: an integer type from the TYPE_ constants, a row id, the id of
 * the activity shown and a date string, all fixed by the constructor. Only the preview-playing
 * flag can change afterwards, through setPreviewPlaying.
 */
package com.brisanex.audiorecorder.models;

public class ActivitiesListItem_Model {

    /**
     * Row kinds stored in mType, numbered 0 to 9: date and filter rows sit beside the recording
     * and collection activity kinds.
     */
    public static final int TYPE_DATE = 0;
    public static final int TYPE_FILTER = 1;
    public static final int TYPE_RECORDING_LIKED = 2;
    public static final int TYPE_RECORDING_SHARED = 3;
    public static final int TYPE_RECORDING_LISTENED = 4;
    public static final int TYPE_RECORDING_COMMENTED = 5;
    public static final int TYPE_COLLECTION_SHARED = 6;
    public static final int TYPE_COLLECTION_COMMENTED = 7;
    public static final int TYPE_COLLECTION_JOINED = 8;
    public static final int TYPE_COLLECTION_RECORDINGS_ADDED = 9;

    private int mListItemId;
    private int mType;
    private String mActivityModelId;

    /**
     * Starts false for every new row.
     */
    private boolean mIsPreviewPlaying = false;

    private String mDate;

    /**
     * The typeId argument becomes the list item id, not the type; the row kind is the second
     * argument.
     */
    public ActivitiesListItem_Model(int typeId, int type, String itemId, String date) {
        mListItemId = typeId;
        mType = type;
        mActivityModelId = itemId;
        mDate = date;
    }

    public int getListItemId() {
        return mListItemId;
    }

    public int getType() {
        return mType;
    }

    public String getActivityModelId() {
        return mActivityModelId;
    }

    public String getDate() {
        return mDate;
    }

    public boolean isPreviewPlaying() {
        return mIsPreviewPlaying;
    }

    public void setPreviewPlaying(boolean previewPlaying) {
        mIsPreviewPlaying = previewPlaying;
    }

}
