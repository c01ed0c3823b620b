/*
 * Holds a tip card's enabled flag and texts, defaulting to disabled with empty strings and an
 * empty image URL.
 */
package com.brisanex.audiorecorder.models;

public class HolidayCardTip_Model {

    public boolean enabled = false;
    public String title = "";
    public String subtitle = "";
    public String detailTitle = "";
    public String detailSubtitle = "";
    public String detailImageUrl = "";
}
