// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. Every snapshot comes from the (in-process) server with no pending writes.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    static final SnapshotMetadata SERVER = new SnapshotMetadata();

    private SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
