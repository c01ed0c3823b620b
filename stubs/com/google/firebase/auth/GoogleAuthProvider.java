// Stand-in for Firebase Auth (com.google.firebase.auth), which is not available to this build.
// Wraps a Google ID token (and access token) into a credential for FirebaseAuth.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new AuthCredential(idToken, accessToken);
    }
}
