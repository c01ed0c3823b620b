/*
 * Converts a set of strings to a JSON array string and back, keeping null as null in both
 * directions. The array order follows HashSet iteration, so equal sets may produce different
 * strings.
 */
package com.brisanex.audiorecorder.models.room;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;

public class StringHashSetConverter {
    public static String fromStringHashSet(HashSet<String> set) {
        if (set == null) {
            return null;
        }
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        try {
            writer.beginArray();
            for (String element : set) {
                writer.value(element);
            }
            writer.endArray();
            writer.close();
        } catch (IOException e) {
            // A write error is only logged; whatever was written up to that point is returned.
            Log.e("DEBUG", "Exception creating JSON", e);
        }
        return stringWriter.toString();
    }

    public static HashSet<String> toStringHashSet(String input) {
        if (input == null) {
            return null;
        }
        StringReader stringReader = new StringReader(input);
        JsonReader reader = new JsonReader(stringReader);
        // Duplicate array entries collapse into a single element.
        HashSet<String> set = new HashSet<String>();
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                set.add(reader.nextString());
            }
            reader.endArray();
        } catch (IOException e) {
            // A read error is logged, and the elements parsed before it are returned.
            Log.e("DEBUG", "Exception parsing JSON", e);
        }
        return set;
    }
}
