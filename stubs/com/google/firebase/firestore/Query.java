// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. A query on one collection of the in-process database (FirestoreServer): chained
// whereEqualTo / whereArrayContains filters, get() and snapshot listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final String collectionPath;
    final List<Object[]> filters; // {fieldPath, "==" or "array-contains", encoded value}

    Query(String collectionPath, List<Object[]> filters) {
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        return with(field, "==", value);
    }

    public Query whereArrayContains(String field, Object value) {
        // Several array-contains filters can be chained here, but Firestore rejects more than one
        // per query.
        return with(field, "array-contains", value);
    }

    private Query with(String field, String op, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, op, FirestoreServer.encode(value, false)});
        return new Query(collectionPath, f);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, java.util.HashMap<String, Object>> e : FirestoreServer.evaluate(this).entrySet()) {
            QueryDocumentSnapshot d = new QueryDocumentSnapshot(e.getKey(), e.getValue());
            docs.add(d);
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
        }
        return FirestoreServer.completed(new QuerySnapshot(docs, changes), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirestoreServer.listen(this, null, listener);
    }

    boolean matches(Map<String, Object> doc) {
        for (Object[] f : filters) {
            Object v = FirestoreServer.getPath(doc, (String) f[0]);
            if ("==".equals(f[1])) {
                // A missing field matches a null filter here, but Firestore's whereEqualTo(field,
                // null) matches only fields stored as null.
                if (v == null && f[2] != null) return false;
                if (!FirestoreServer.valuesEqual(v, f[2])) return false;
            } else {
                if (!(v instanceof List)) return false;
                boolean found = false;
                for (Object o : (List<?>) v) {
                    if (FirestoreServer.valuesEqual(o, f[2])) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
        }
        return true;
    }
}
