/*
 * Receives an experiment variant's dialog texts and onboarding flag from JSON through Gson, which
 * matches each field by its SerializedName key. A key such as button_ok maps to buttonOk, so the
 * annotation, not the field name, must match the JSON.
 */
package com.brisanex.audiorecorder.models;

import com.google.gson.annotations.SerializedName;

public class Experiment_HolidayShare_Model {

    @SerializedName("variant")
    public String variant;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("button_ok")
    public String buttonOk;

    @SerializedName("button_cancel")
    public String buttonCancel;

    @SerializedName("showOnboarding")
    public boolean showOnboarding;
}
