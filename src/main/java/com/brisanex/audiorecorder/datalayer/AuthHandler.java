package com.brisanex.audiorecorder.datalayer;

import android.content.Context;
import android.util.Log;

import com.brisanex.audiorecorder.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process-wide singleton built from the application context, so it never holds on to an
 * Activity.
 */
public class AuthHandler {
    private static AuthHandler instance;

    interface IAuthHandlerListener {
        Task<Void> onUserChange(FirebaseUser user);
        Task<Void> beforeUserSignOut(FirebaseUser user);
    }

    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;
    /**
     * A copy-on-write list lets the listeners be iterated while another thread registers one,
     * without a ConcurrentModificationException.
     */
    private List<IAuthHandlerListener> mListeners = new CopyOnWriteArrayList<>();


    public static synchronized AuthHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AuthHandler();
            instance.initialise(context.getApplicationContext());
        }
        return instance;
    }


    private void initialise(Context context) {
        // Setup Google API client.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        // The default FirebaseApp must exist before FirebaseAuth.getInstance() is called.
        FirebaseApp.initializeApp(context);
        mAuth = FirebaseAuth.getInstance();

        attachStandardListeners();
    }

    public Task<AuthResult> signIn(GoogleSignInAccount account) {
        String idToken = account.getIdToken();
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);

        // Order of steps: Firebase sign-in, then the listeners see the new current user, then the
        // data model is updated. The returned task still carries the original AuthResult.
        return mAuth.signInWithCredential(credential)
                .continueWithTask(notifyListenersOnUserChange())
                .addOnCompleteListener(updateDataModel());
    }

    private OnCompleteListener<AuthResult> updateDataModel() {
        return new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success.
                    Log.d("DEBUG", "signInWithCredential:success");
                    FirebaseUser user = mAuth.getCurrentUser();
                    DataHandler.getInstance().updateUserModel(user);
                    DataHandler.getInstance().handleSignIn(user);
                    AlbumHandler.getInstance().loadFromFirestore();

                } else {
                    // Sign in failure, clear the user model.
                    Log.w("DEBUG", "signInWithCredential:failure", task.getException());
                    DataHandler.getInstance().updateUserModel(null);
                }
            }
        };
    }

    private Task<Void> notifyListenersBeforeUserSignOut(FirebaseUser lastUser) {
        List<Task<Void>> tasks = new Vector<>();
        for (IAuthHandlerListener listener : mListeners) {
            tasks.add(listener.beforeUserSignOut(lastUser));
        }

        // whenAllComplete waits for every listener task whether it succeeds or fails, so one
        // failing listener does not stop sign-out.
        return Tasks.whenAllComplete(tasks).continueWith(AuthHandler.mapToVoid());
    }

    private <T> Continuation<T, Task<T>> notifyListenersOnUserChange() {
        return new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> task) throws Exception {
                FirebaseUser user = mAuth.getCurrentUser();
                List<Task<Void>> tasks = new Vector<>();
                for (IAuthHandlerListener listener : mListeners) {
                    tasks.add(listener.onUserChange(user));
                }

                // If the upstream task failed, the listeners have already been notified by this
                // point. getResult then rethrows, so the chain fails with that error.
                return Tasks.whenAllComplete(tasks).continueWith(AuthHandler.<List<Task<?>>, T>mapConstant(task.getResult()));
            }
        };
    }

    private static <T> Continuation<T, Void> mapToVoid() {
        return mapConstant(null);
    }

    private static <S, T> Continuation<S, T> mapConstant(final T val) {
        return new Continuation<S, T>() {
            @Override
            public T then(Task<S> task) throws Exception {
                return val;
            }
        };
    }

    public Task<Void> signOut() {
        final FirebaseAuth auth = mAuth;
        // Listeners see the last user before it is cleared. Then Firebase signs out, then the
        // Google client signs out, and finally the listeners are told of the change with the
        // current user, now null. continueWithTask runs each step even if the previous one failed.
        return notifyListenersBeforeUserSignOut(auth.getCurrentUser())
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return Tasks.call(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                auth.signOut();
                                return null;
                            }
                        });
                    }
                })
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return mGoogleSignInClient.signOut();
                    }
                })
                .continueWithTask(notifyListenersOnUserChange());
    }

    private void registerListener(IAuthHandlerListener listener) {
        mListeners.add(listener);
    }

    private void attachStandardListeners() {
        registerListener(AnalyticsHandler.getInstance());
        registerListener(CrashlyticsHandler.getInstance());
        registerListener(FCMTokenHandler.getInstance());
    }
}
