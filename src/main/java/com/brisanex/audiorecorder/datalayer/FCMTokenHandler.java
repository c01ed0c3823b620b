/*
 * Keeps this device's messaging token registered under the signed-in user's document in the
 * fcm_tokens Firestore collection. Three pieces of state are shared: the current user, the device
 * id and the token. They are filled from the local cache at construction, from Firebase Instance
 * ID discovery, from setFCMToken and from AuthHandler user changes. Every change goes through
 * syncStateChangeInBackground, which writes only once all three are known. The write merges a
 * tokens map keyed by device id, so each of a user's devices keeps its own entry, and sign-out
 * deletes this device's key before the user is gone.
 */
package com.brisanex.audiorecorder.datalayer;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

public class FCMTokenHandler implements AuthHandler.IAuthHandlerListener {

    private static final String LOG_TAG = "FCMTokenHandler";
    private static final String FIRESTORE_COLLECTION = "fcm_tokens";

    private static FCMTokenHandler mInstance;

    /**
     * Shared state read by syncStateChangeInBackground; all three fields must be non-null before
     * anything is written.
     */
    private FirebaseUser mCurrentUser = null;
    private String mCurrentToken = null;
    private String mDeviceId = null;

    /**
     * Synchronized so that concurrent first calls create one instance; that instance's constructor
     * already reads the cache and starts device discovery.
     */
    public static synchronized FCMTokenHandler getInstance() {
        if (mInstance == null) {
            mInstance = new FCMTokenHandler();
        }
        return mInstance;
    }

    private FCMTokenHandler() {
        // If app is not just started, we might already have known token and deviceId
        String existingToken = DataHandler.getInstance().getFCMToken();
        if (existingToken != null && !existingToken.equals("")) {
            try {
                // The device id is the cached token's text before its first colon, so a token
                // "abc:xyz" gives device id "abc". With no colon, indexOf returns -1 and
                // substring(0, -1) throws; the catch below then leaves both fields null, and
                // discovery fills them.
                String deviceId = existingToken.substring(0, existingToken.indexOf(":"));
                Log.d(LOG_TAG, "Pulled out deviceID from locally persisted FCM token: " + deviceId);
                mDeviceId = deviceId;
                mCurrentToken = existingToken;
            } catch (IndexOutOfBoundsException ex) {
                Log.w(LOG_TAG, "Could not locate deviceID within locally persisted FCM token");
            }
        }

        // If app is not started up new, we might also already have authenticated user
        this.setCurrentUser(DataHandler.getInstance().getFirebaseUser(), false);

        // And in either case, just in case we could not read cached devId, read one
        this.discoverAndSetDeviceInfoInBackground();
    }

    //  #######################
    // ####### Device Info #######
    //  #######################

    private void discoverAndSetDeviceInfoInBackground() {
        FCMTokenHandler.discoverDeviceInfo()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            // Get new Instance ID token
                            String deviceId = task.getResult().getId();
                            String deviceToken = task.getResult().getToken();
                            Log.d(LOG_TAG, "Successfully discovered device ID:" + deviceId);
                            Log.d(LOG_TAG, "Successfully discovered device token");

                            // Locks the instance because this callback runs apart from the
                            // synchronized setters that touch the same fields.
                            synchronized (FCMTokenHandler.this) {
                                // State is replaced only when no device id is known yet or the
                                // discovered token differs, so a repeat discovery with the same
                                // token writes nothing. The new token is also persisted through
                                // DataHandler, which lets the constructor recover it on the next
                                // start.
                                if (mDeviceId == null || !mCurrentToken.equals(deviceToken)) {
                                    mDeviceId = deviceId;
                                    mCurrentToken = deviceToken;
                                    DataHandler.getInstance().setFCMToken(mCurrentToken);
                                    syncStateChangeInBackground();
                                }
                            }
                        } else {
                            // Device ID discovery failed
                            Log.w(LOG_TAG, "Unsuccessful obtaining instance id information");
                        }
                    }
                });
    }

    private static Task<InstanceIdResult> discoverDeviceInfo() {
        Log.d(LOG_TAG, "Discovering device ID");
        return FirebaseInstanceId.getInstance().getInstanceId();
    }

    //  ###########################
    // ####### State Changes #######
    //  ###########################

    public synchronized void setCurrentUser(@Nullable FirebaseUser currentUser, boolean performSync) {
        Log.d(LOG_TAG, "User update triggered: " + (currentUser != null ? currentUser.getUid() : null));
        this.mCurrentUser = currentUser;
        if (performSync) {
            this.syncStateChangeInBackground();
        }
    }

    /**
     * Persists the token locally first and then attempts a sync; if the device id is still
     * unknown, the sync path starts discovery instead.
     */
    public synchronized void setFCMToken(String newToken) {
        Log.d(LOG_TAG, "FCM token changed triggered");
        this.mCurrentToken = newToken;
        DataHandler.getInstance().setFCMToken(this.mCurrentToken);
        this.syncStateChangeInBackground();
    }

    /**
     * Gate for Firestore writes. With all three values known, it merges the token into the user's
     * document and only logs the outcome. A missing device id starts discovery, which calls back
     * here once it stores new state. A missing user or token waits for the next setter.
     */
    private synchronized void syncStateChangeInBackground() {
        if (this.mCurrentToken != null && this.mCurrentUser != null && this.mDeviceId != null) {
            Log.d(LOG_TAG, "Syncing state in background");
            FCMTokenHandler.updateUserToken(this.mCurrentUser, this.mDeviceId, this.mCurrentToken)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Write was successful!
                                Log.d(LOG_TAG, "Successfully synced state to firestore.");
                            } else {
                                Log.w(LOG_TAG, "Failed to sync state to firestore.", task.getException());
                            }
                        }
                    });
        } else {
            if (mDeviceId == null) {
                Log.d(LOG_TAG, "Device ID is missing, attempting to obtain it");
                this.discoverAndSetDeviceInfoInBackground();
            } else {
                Log.d(LOG_TAG, "Not enough information to sync state yet.");
            }
        }
    }

    //  ###########################
    // ####### Listener impl #######
    //  ###########################

    @Override
    public Task<Void> onUserChange(FirebaseUser user) {
        // Tasks.call runs the callable on the main thread and returns its Task, so AuthHandler can
        // chain on the user update; this path always requests a sync.
        return Tasks.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                setCurrentUser(user, true);
                return null;
            }
        });
    }

    @Override
    public Task<Void> beforeUserSignOut(FirebaseUser user) {
        // Reads the device id once into a local so the check and the call see the same value.
        // Without a user or a device id there is nothing to delete, and an already-completed Task
        // lets the caller's chain continue.
        String deviceId = this.mDeviceId;
        if (user != null && deviceId != null) {
            return clearUserToken(user, deviceId);
        } else {
            return doNothing();
        }
    }

    //  ###########################
    // ####### Firebase Sync #######
    //  ###########################

    private static Task<Void> updateUserToken(FirebaseUser currentUser, String deviceId, String newToken) {
        Log.d(LOG_TAG, "Updating existing token for user: " + currentUser.getUid() + " on device: " + deviceId);
        return DataHandler.getInstance().getFirestore().collection(FIRESTORE_COLLECTION)
                .document(currentUser.getUid())
                .set(payload(currentUser, deviceId, newToken), SetOptions.merge());
    }

    private static Task<Void> clearUserToken(FirebaseUser currentUser, String deviceId) {
        Log.d(LOG_TAG, "Clearing existing token for user: " + currentUser + " on device: " + deviceId);
        return DataHandler.getInstance().getFirestore().collection(FIRESTORE_COLLECTION)
                .document(currentUser.getUid())
                .set(payload(currentUser, deviceId, null), SetOptions.merge());
    }

    /**
     * A null token becomes FieldValue.delete for this device key, which under a merge removes only
     * that entry. For example, device "d1" with token "t" yields {tokens: {d1: t}, owner_id: uid}.
     */
    private static Map<String, Object> payload(FirebaseUser currentUser, String deviceId, String newToken) {
        Map<String, Object> tokenMap = new HashMap<>();
        if (newToken == null) {
            tokenMap.put(deviceId, FieldValue.delete());
        } else {
            tokenMap.put(deviceId, newToken);
        }
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("tokens", tokenMap);
        payload.put("owner_id", currentUser.getUid());
        return payload;
    }

    /**
     * A Task that is already complete with a null result.
     */
    private static Task<Void> doNothing() {
        return Tasks.forResult(null);
    }
}
