// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. A document as read from the in-process database (FirestoreServer): its fields as the SDK
// gives them (HashMap, ArrayList, Long, Double, Boolean, String, Timestamp, GeoPoint).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    final String path;
    final HashMap<String, Object> data; // null when the document does not exist

    DocumentSnapshot(String path, HashMap<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** A new HashMap of the fields on each call, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : FirestoreServer.copyMap(data);
    }

    /** The value at a field path such as "album.title", or null. */
    public Object get(String field) {
        if (data == null) return null;
        return FirestoreServer.copy(FirestoreServer.getPath(data, field));
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v == null) return null;
        if (!(v instanceof Timestamp)) throw new RuntimeException("Field '" + field + "' is not a Timestamp");
        return ((Timestamp) v).toDate();
    }
}
