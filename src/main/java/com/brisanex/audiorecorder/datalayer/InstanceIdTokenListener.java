/*
 * Completion callback for a Firebase instance-id request: a failed task has its exception logged
 * as a warning, and a successful one has its token read from the result and logged at debug level.
 */
package com.brisanex.audiorecorder.datalayer;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

class InstanceIdTokenListener implements OnCompleteListener<InstanceIdResult> {

    final DataHandler handler;

    InstanceIdTokenListener(DataHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w("DataHandler", "getInstanceId failed", task.getException());
            return;
        }
        String token = task.getResult().getToken();
        Log.d("DataHandler", "IID_TOKEN: " + token);
    }
}
