// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. SetOptions.merge(): set() merges into the document instead of replacing it.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions(true);
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
