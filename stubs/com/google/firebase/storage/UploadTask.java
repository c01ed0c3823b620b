// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which is not available
// to this build. The task of StorageReference.putFile: copies the file into the stand-in's folder.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    /** The state of a finished upload (the code reads nothing from it). */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
