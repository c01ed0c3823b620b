/*
 * Holds a user's name, id, avatar and join time, plus an isSelected flag that starts false.
 */
package com.brisanex.audiorecorder.models;

import com.google.firebase.Timestamp;

public class Brisanex_User_Model {

    public String name;
    public String uuid;
    public String avatar;

    public boolean isSelected = false;

    public Timestamp joinedAt;
}
