// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which is not available
// to this build. The failure of a storage operation, with its error code.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_CANCELED = -13040;

    private final int errorCode;

    StorageException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    static StorageException notFound() {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", null);
    }

    static StorageException canceled() {
        return new StorageException(ERROR_CANCELED, "The operation was cancelled.", null);
    }

    static StorageException from(Exception e) {
        return e instanceof StorageException ? (StorageException) e
                : new StorageException(ERROR_UNKNOWN, "An unknown error occurred: " + e.getMessage(), e);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
