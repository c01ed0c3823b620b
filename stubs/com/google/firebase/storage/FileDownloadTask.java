// Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which is not available
// to this build. The task of StorageReference.getFile: copies the object out to a local file.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    /** The state of a finished download (the code reads nothing from it). */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
