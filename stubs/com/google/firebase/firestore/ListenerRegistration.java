// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. Stops a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
