// Stand-in for Firebase Auth (com.google.firebase.auth), which is not available to this build.
// The signed-in user, read from the claims of the Google ID token it signed in with
// (sub -> uid, name, email, picture). Nothing is verified: there is no auth server here.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;
    final String googleIdToken;

    private FirebaseUser(String uid, String displayName, String email, String photoUrl, String googleIdToken) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl == null ? null : Uri.parse(photoUrl);
        this.googleIdToken = googleIdToken;
    }

    /** The token is a JWT: header.payload.signature, the payload base64url JSON. */
    static FirebaseUser fromGoogleIdToken(String idToken) throws Exception {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("The Google ID token is not a JWT");
        }
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        String sub = claim(claims, "sub");
        if (sub == null || sub.isEmpty()) {
            throw new IllegalArgumentException("The Google ID token names no user (no sub claim)");
        }
        return new FirebaseUser(sub, claim(claims, "name"), claim(claims, "email"), claim(claims, "picture"), idToken);
    }

    private static String claim(JSONObject claims, String name) throws Exception {
        return claims.isNull(name) ? null : claims.getString(name);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** The "firebase" entry first, then the linked provider, as the real SDK lists them. */
    public List<? extends UserInfo> getProviderData() {
        UserInfo firebase = () -> "firebase";
        UserInfo google = () -> "google.com";
        return Arrays.asList(firebase, google);
    }

    /** An unsigned Firebase-style ID token (alg "none") carrying the user's claims. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        final TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                long now = System.currentTimeMillis() / 1000;
                JSONObject claims = new JSONObject()
                        .put("iss", "https://securetoken.google.com/standin")
                        .put("sub", uid).put("user_id", uid)
                        .put("email", email).put("name", displayName)
                        .put("picture", photoUrl == null ? null : photoUrl.toString())
                        .put("iat", now).put("exp", now + 3600)
                        .put("firebase", new JSONObject().put("sign_in_provider", "google.com"));
                String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
                source.setResult(new GetTokenResult(token));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
