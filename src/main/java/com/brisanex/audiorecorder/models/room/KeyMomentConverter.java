/*
 * Stores a list of key moments as one JSON string through a single shared Gson instance, and
 * parses that string back into a list.
 */
package com.brisanex.audiorecorder.models.room;

import androidx.room.TypeConverter;

import com.brisanex.audiorecorder.models.KeyMoment_Model;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class KeyMomentConverter {
	private static Gson gson = new Gson();

	@TypeConverter
	public static ArrayList<KeyMoment_Model> stringtoKeyMomentList(String data){
		// A null column becomes an empty list rather than null, so readers need no null check.
		if(data == null)
			return new ArrayList<KeyMoment_Model>();

		Type listType = new TypeToken<List<KeyMoment_Model>>(){}.getType();
		return gson.fromJson(data, listType);
	}

	@TypeConverter
	public static String keyMomentListToString(ArrayList<KeyMoment_Model> data){
		return gson.toJson(data);
	}
}
