/*
 * Describes a smart collection, whose kind (shared, incoming or favourites) comes from the TYPE_
 * constants, with an int icon, texts and a set of recording ids that starts empty. The HashSet
 * holds each id once, so adding the same recording twice changes nothing.
 */
package com.brisanex.audiorecorder.models;

import java.util.HashSet;

public class SmartCollection_Model {

    public static final int TYPE_SMART_COLLECTION_SHARED = 0;
    public static final int TYPE_SMART_COLLECTION_INCOMING = 1;
    public static final int TYPE_SMART_COLLECTION_FAVOURITES = 2;

    public String uuid;

    public int type;

    public int icon;

    public String title;

    public String description;

    public HashSet<String> recordingIds = new HashSet<>();

    public SmartCollection_Model(String uuid, int type, int icon, String title, String description) {
        this.uuid = uuid;
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

}
