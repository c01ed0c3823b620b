// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. Entry point: every getInstance() reads and writes the same in-process database
// (FirestoreServer), as every client of one project shares one server.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
