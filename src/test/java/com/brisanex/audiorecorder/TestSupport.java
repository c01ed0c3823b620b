package com.brisanex.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.brisanex.audiorecorder.datalayer.AuthHandler;
import com.brisanex.audiorecorder.datalayer.DataHandler;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the main looper and the host's part of a Google sign-in. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper, delayed messages included, for about ms milliseconds. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds of app time. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(25);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out waiting for " + what);
        }
    }

    /** Room refuses the main thread, as the app's own queries run off it. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** The account Google's sign-in screen hands back: its ID token names the user. */
    public static GoogleSignInAccount googleAccount(String uid, String name, String email) {
        try {
            JSONObject claims = new JSONObject().put("sub", uid).put("name", name).put("email", email)
                    .put("picture", "https://example.org/" + uid + ".png");
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            String idToken = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                    + Base64.encodeToString(claims.toString().getBytes(), flags) + ".sig";
            return GoogleSignInAccount.zaa(uid, idToken, email, name, name, "", null, Long.MAX_VALUE / 1000, uid, new HashSet<>());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in as OnboardingActivity does and waits until the app has the user. */
    public static void signIn(String uid, String name, String email) {
        AuthHandler.getInstance(RuntimeEnvironment.getApplication()).signIn(googleAccount(uid, name, email));
        idleUntil("sign-in of " + uid, () -> uid.equals(DataHandler.getInstance().getUserId()));
    }
}
