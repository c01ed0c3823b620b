/*
 * Keeps the Crashlytics user id in step with the signed-in Firebase user. The singleton sets the
 * id from DataHandler's current user when it is first created, and again on every onUserChange
 * from AuthHandler. It has nothing to do before sign-out.
 */
package com.brisanex.audiorecorder.datalayer;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Callable;

public class CrashlyticsHandler implements AuthHandler.IAuthHandlerListener {
    private static CrashlyticsHandler instance;

    public static synchronized CrashlyticsHandler getInstance() {
        if (instance == null) {
            instance = new CrashlyticsHandler();
            instance.initialise();
        }
        return instance;
    }

    private void initialise() {
        FirebaseUser user = DataHandler.getInstance().getFirebaseUser();
        setUser(user);
    }

    public void setUser(FirebaseUser user) {
        // A null user clears the id, so reports after sign-out carry no user.
        if (user != null) {
            Log.d("DEBUG", "Set user identifier to: " + user.getUid());
            FirebaseCrashlytics.getInstance().setUserId(user.getUid());
       } else {
            FirebaseCrashlytics.getInstance().setUserId("");
       }
    }

    @Override
    public Task<Void> onUserChange(final FirebaseUser user) {
        // Tasks.call runs setUser on the main thread and completes after it returns, so
        // AuthHandler's wait covers the id update.
        return Tasks.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                setUser(user);
                return null;
            }
        });
    }

    @Override
    public Task<Void> beforeUserSignOut(FirebaseUser lastUser) {
        // Returns an already-completed task, so this listener never delays sign-out.
        return Tasks.forResult(null);
    }
}
