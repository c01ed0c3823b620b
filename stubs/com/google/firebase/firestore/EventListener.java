// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. Receives snapshots (on the main thread) or an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
