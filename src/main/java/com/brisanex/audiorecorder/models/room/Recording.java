/*
 * Defines one row of the recording table, where each public field is a column. GeoPoint, boolean
 * and key-moment values pass through the listed type converters when they are written and read.
 * Room fills an instance through the constructor and then assigns the public fields the
 * constructor does not take, which are colorTheme and isDarkTheme.
 */
package com.brisanex.audiorecorder.models.room;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.google.firebase.firestore.GeoPoint;

import java.util.ArrayList;

@Entity(tableName = "recording")
@TypeConverters({GeoLocationConverter.class, BooleanTypeConverter.class, KeyMomentConverter.class})
public class Recording {

	// uuid is the primary key and, being @NonNull, a NOT NULL column; inserting a second row with
	// the same uuid fails.
	@PrimaryKey
	@NonNull
	public String uuid;

	@ColumnInfo(name = "title")
	public String title;

	@ColumnInfo(name = "geoLocation")
	public GeoPoint geoLocation;

	@ColumnInfo(name = "place")
	public String place;

	// These empty-string defaults are overwritten by the only constructor, so a null argument
	// still stores null.
	@ColumnInfo(name = "description")
	public String description = "";

	@ColumnInfo(name = "duration")
	public int duration;

	@ColumnInfo(name = "localLocation")
	public String localLocation = "";

	@ColumnInfo(name = "downloadLocation")
	public String downloadLocation = "";

	@ColumnInfo(name = "storageRef")
	public String storageRef = "";

	@ColumnInfo(name = "date")
	public String date;

	// Neither field is a constructor parameter, so a new recording starts at 0 and false until a
	// caller sets them.
	@ColumnInfo(name = "colorTheme")
	public int colorTheme = 0;

	@ColumnInfo(name = "isDarkTheme")
	public boolean isDarkTheme = false;

	@ColumnInfo(name = "isDemoRecording")
	public boolean isDemoRecording;

	@ColumnInfo(name = "shareLink")
	public String shareLink;

	@ColumnInfo(name = "shareDocumentId")
	public String shareDocumentId;

	@ColumnInfo(name = "isSyncedToFirestore")
	public boolean isSyncedToFirestore;

	@ColumnInfo(name = "isUploadedToStorage")
	public boolean isUploadedToStorage;

	@ColumnInfo(name = "syncState")
	public int syncState;

	// Stored as JSON text through KeyMomentConverter; a null column reads back as an empty list.
	@ColumnInfo(name = "keyMoments")
	public ArrayList<KeyMoment_Model> keyMoments;

	public Recording(String uuid, String title, GeoPoint geoLocation, String place, String description, int duration, String localLocation, String downloadLocation, String storageRef, String date, boolean isDemoRecording, String shareLink, String shareDocumentId, boolean isSyncedToFirestore, boolean isUploadedToStorage, int syncState, ArrayList<KeyMoment_Model> keyMoments) {
		this.uuid = uuid;
		this.title = title;
		this.geoLocation = geoLocation;
		this.place = place;
		this.description = description;
		this.duration = duration;
		this.localLocation = localLocation;
		this.downloadLocation = downloadLocation;
		this.storageRef = storageRef;
		this.date = date;
		this.isDemoRecording = isDemoRecording;
		this.shareLink = shareLink;
		this.shareDocumentId = shareDocumentId;
		this.isSyncedToFirestore = isSyncedToFirestore;
		this.isUploadedToStorage = isUploadedToStorage;
		this.syncState = syncState;
		this.keyMoments = keyMoments;
	}

}
