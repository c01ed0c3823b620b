/*
 * Holds the signed-in account's state; a new instance is unauthenticated, has empty strings and
 * has isLocalStoragePublic set to true.
 */
package com.brisanex.audiorecorder.models;

public class User_Model {

    // Authentication
    public boolean isAuthenticated = false;
    public String accountEmail = "";
    public String displayName = "";
    public boolean isLocalStoragePublic = true;
    public String photoUrl = "";
    public String uId = "";
}
