// Stand-in for Cloud Firestore (com.google.firebase.firestore), which is not available to this
// build. The sentinel FieldValue.delete(): removes a field in update() or in set() with merge.
package com.google.firebase.firestore;

public abstract class FieldValue {
    private static final FieldValue DELETE = new FieldValue() {
        @Override
        public String toString() {
            return "FieldValue.delete()";
        }
    };

    FieldValue() {
    }

    public static FieldValue delete() {
        return DELETE;
    }
}
