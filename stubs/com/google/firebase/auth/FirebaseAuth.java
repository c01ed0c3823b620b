// Stand-in for Firebase Auth (com.google.firebase.auth), which is not available to this build.
// Signs in the user a Google ID token names (no verification, no server), keeps the current
// user in the process and, once the default FirebaseApp exists, in SharedPreferences so the
// session outlives a restart as the real SDK's does. Tasks complete on the main thread.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private static final String PREFS = "firebase_auth_standin";
    private static final String KEY_TOKEN = "google_id_token";
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private boolean restored;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        restoreOnce();
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            final FirebaseUser user;
            try {
                if (credential.idToken == null) {
                    throw new IllegalArgumentException("A Google ID token is needed to sign in");
                }
                user = FirebaseUser.fromGoogleIdToken(credential.idToken);
            } catch (Exception e) {
                source.setException(new IllegalArgumentException("The Google ID token could not be read: " + e.getMessage(), e));
                return;
            }
            setUser(user);
            source.setResult(() -> user);
        });
        return source.getTask();
    }

    public void signOut() {
        setUser(null);
    }

    private synchronized void setUser(FirebaseUser user) {
        currentUser = user;
        restored = true;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_TOKEN, user == null ? null : user.googleIdToken).apply();
        }
    }

    private void restoreOnce() {
        if (restored) {
            return;
        }
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        restored = true;
        String token = prefs.getString(KEY_TOKEN, null);
        if (token != null) {
            try {
                currentUser = FirebaseUser.fromGoogleIdToken(token);
            } catch (Exception ignored) {
                currentUser = null;
            }
        }
    }

    private static SharedPreferences prefs() {
        try {
            return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (RuntimeException noDefaultApp) {
            return null;
        }
    }
}
