/*
 * Describes one row of a collection detail list: a type from the TYPE_ constants, an id and a
 * title, with an optional date. The three-argument constructor leaves the DateTime and the
 * simplified date string null, so only rows built with the five-argument form return them. No
 * field changes after construction.
 */
package com.brisanex.audiorecorder.models;

import org.joda.time.DateTime;

public class CollectionDetailListItem_Model {

    /**
     * Values 0 to 7 are used here; the collections list types start at 1000.
     */
    public static final int TYPE_DATE = 0;
    public static final int TYPE_RECORDING = 1;
    public static final int TYPE_SHARED_RECORDING = 2;
    public static final int TYPE_VIEW_ALL_BUTTON = 3;
    public static final int TYPE_TITLE = 4;
    public static final int TYPE_COMMENT = 5;
    public static final int TYPE_ADD_COMMENT = 6;
    public static final int TYPE_ADD_SOUNDS = 7;

    private int mType;

    private String mId;
    private DateTime mDateTime;
    private String mSimplifiedDateString;

    private String mTitle;

    /**
     * For rows with no date; getDateTime and getSimplifiedDateString return null for these rows.
     */
    public CollectionDetailListItem_Model(int type, String id, String title) {
        mType = type;
        mId = id;
        mTitle = title;
    }

    public CollectionDetailListItem_Model(int type, String id, DateTime dateTime, String simplifiedDateString, String title) {
        mType = type;
        mId = id;
        mDateTime = dateTime;
        mSimplifiedDateString = simplifiedDateString;
        mTitle = title;
    }

    public int getType() {
        return mType;
    }

    public String getId() { return mId; }

    public DateTime getDateTime() {
        return mDateTime;
    }

    public String getSimplifiedDateString() {
        return mSimplifiedDateString;
    }

    public String getTitle() {
        return mTitle;
    }

}
