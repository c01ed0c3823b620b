// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), which is not
// available to this build. One callable: call() sends the data as the SDK would (a JSON-like copy), runs the
// callable's server-side work (FunctionsServer) for the signed-in user and completes the task on
// the main thread with the answer as the SDK decodes it (HashMap, ArrayList, Integer, ...).
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        final TaskCompletionSource<HttpsCallableResult> tcs = new TaskCompletionSource<>();
        final Object input = FunctionsServer.wire(data);
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser(); // the ID token sent
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                tcs.setResult(new HttpsCallableResult(FunctionsServer.wire(FunctionsServer.run(name, input, user))));
            } catch (FirebaseFunctionsException e) {
                tcs.setException(e);
            } catch (RuntimeException e) {
                Log.e("FunctionsStandIn", "Callable " + name + " failed", e);
                tcs.setException(new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null));
            }
        });
        return tcs.getTask();
    }
}
