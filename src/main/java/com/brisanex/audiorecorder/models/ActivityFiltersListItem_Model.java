/*
 * Holds the title of one filter row, set once in the constructor and only read afterwards.
 */
package com.brisanex.audiorecorder.models;

public class ActivityFiltersListItem_Model {

    private String mTitle;

    public ActivityFiltersListItem_Model(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
