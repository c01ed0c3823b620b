/*
 * Describes one row of the collections list: a type from the TYPE_ constants plus a collection id,
 * title and description, set once by the constructor and then only read.
 */
package com.brisanex.audiorecorder.models;

public class CollectionsListItem_Model {

    /**
     * These types start at 1000, so they do not overlap the 0-based row types of the other list
     * item classes shown here.
     */
    public static final int TYPE_TITLE = 1000;
    public static final int TYPE_COLLECTION = 1001;
    public static final int TYPE_ADD_COLLECTION = 1002;
    public static final int TYPE_SHARED_COLLECTION = 1003;
    public static final int TYPE_SMART_COLLECTIONS = 1004;

    private int mType;

    private String mCollectionId;
    private String mTitle;
    private String mDescription;

    public CollectionsListItem_Model(int type, String id, String title, String description) {
        mType = type;
        mCollectionId = id;
        mTitle = title;
        mDescription = description;
    }

    public int getType() {
        return mType;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
