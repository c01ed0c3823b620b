// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. A document of the in-process database (FirestoreServer). Writes are applied at once (as
// the SDK applies them to its local view) and their tasks complete on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = FirestoreServer.checkDoc(path);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return FirestoreServer.completed(new DocumentSnapshot(path, FirestoreServer.readRaw(path)), null);
    }

    public Task<Void> set(Object data) {
        FirestoreServer.write(path, asMap(data));
        return FirestoreServer.completed(null, null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> m = asMap(data);
        FirestoreServer.encodeMap(m, options != null && options.merge); // argument check, as the SDK does before sending
        if (options != null && options.merge) FirestoreServer.merge(path, m); else FirestoreServer.write(path, m);
        return FirestoreServer.completed(null, null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("update() needs field and value pairs");
        }
        Map<String, Object> updates = new LinkedHashMap<>();
        updates.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            if (!(moreFieldsAndValues[i] instanceof String)) throw new IllegalArgumentException("Field paths must be Strings");
            updates.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        for (Object v : updates.values()) if (!(v instanceof FieldValue)) FirestoreServer.encode(v, false); // argument check
        if (FirestoreServer.update(path, updates)) return FirestoreServer.completed(null, null);
        return FirestoreServer.completed(null, new FirebaseFirestoreException(
                "NOT_FOUND: No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
    }

    public Task<Void> delete() {
        FirestoreServer.delete(path);
        return FirestoreServer.completed(null, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirestoreServer.listen(null, path, listener);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("The Firestore stand-in stores maps only, not " + (data == null ? "null" : data.getClass().getName()));
        }
        return (Map<String, Object>) data;
    }
}
