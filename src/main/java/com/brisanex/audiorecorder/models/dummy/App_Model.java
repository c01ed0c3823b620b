/*
 * Keeps a package name, activity name, label and icon Drawable. All four are set once in the
 * constructor and afterwards only read through the four getters, since the class offers no
 * setters.
 */
package com.brisanex.audiorecorder.models.dummy;

import android.graphics.drawable.Drawable;

public class App_Model {
    private String mPackageName;
    private String mActivity;
    private String mLabel;
    private Drawable mIcon;

    public App_Model(String mPackageName, String mActivity, String mLabel, Drawable mIcon) {
        this.mPackageName = mPackageName;
        this.mActivity = mActivity;
        this.mLabel = mLabel;
        this.mIcon = mIcon;
    }

    public String getPackageName() {
        return mPackageName;
    }
    public String getActivity() {
        return mActivity;
    }
    public String getLabel() {
        return mLabel;
    }
    public Drawable getIcon() { return mIcon; }
}
