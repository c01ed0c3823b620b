package com.brisanex.audiorecorder.models.room;

import androidx.room.TypeConverter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.GeoPoint;

import java.util.Locale;
import java.util.StringTokenizer;

public class GeoLocationConverter {
	@TypeConverter
	public static GeoPoint toGeoLocation(String location){
		if(location == null)
			return null;
		try{
			String[] latitudeLongitude;
			// The padding spaces make a leading or trailing comma still yield a token, so count
			// minus one equals the number of commas. For example, "48,5,11,2" gives 4 tokens,
			// which means 3 commas.
			StringTokenizer tokenizer = new StringTokenizer(" " + location + " ", ",");
			int tokens = tokenizer.countTokens() - 1;
			// Three commas: the numbers were written with a comma as decimal separator
			if(tokens == 3){
				// Splits at the second comma: "48,5,11,2" becomes "48,5" and "11,2", which then
				// become 48.5 and 11.2.
				int substringIndex2 = location.indexOf(",", location.indexOf(",") + 1);
				latitudeLongitude = new String[]{
						location.substring(0, substringIndex2),
						location.substring(substringIndex2 + 1)
				};
				latitudeLongitude[0] = latitudeLongitude[0].replace(",", ".");
				latitudeLongitude[1] = latitudeLongitude[1].replace(",", ".");
			} else {
				latitudeLongitude = location.split(",");
			}
			return new GeoPoint(Double.parseDouble(latitudeLongitude[0]), Double.parseDouble(latitudeLongitude[1]));
		} catch (IllegalArgumentException illegalArgumentException) {
			FirebaseCrashlytics.getInstance().log("Tried to parse " + location);
			FirebaseCrashlytics.getInstance().recordException(illegalArgumentException);
			return null;
		}
	}

	@TypeConverter
	public static String fromGeoPoint(GeoPoint location){
		// %f uses the root locale and six decimals. Values written earlier in a comma-decimal locale
		// have the three-comma form that the reader above handles.
		return (location == null) ? null : String.format(Locale.ROOT, "%f,%f", location.getLatitude(), location.getLongitude());
	}
}
