/*
 * Stores booleans as 1 or 0; reading treats any value of 1 or more as true.
 */
package com.brisanex.audiorecorder.models.room;

import androidx.room.TypeConverter;

public class BooleanTypeConverter {
	@TypeConverter
	public static boolean toBoolean(int intValue){
		return intValue >= 1;
	}

	@TypeConverter
	public static int fromBoolean(boolean booleanValue){
		if(booleanValue == false)
			return 0;
		return 1;
	}
}
