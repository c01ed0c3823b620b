// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. A collection of the in-process database (FirestoreServer); a Query over all its documents.
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(FirestoreServer.checkCollection(path), new ArrayList<>());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(collectionPath + "/" + documentPath);
    }
}
