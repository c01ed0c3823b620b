// Stand-in for Firebase Auth (com.google.firebase.auth), which is not available to this build.
// A sign-in credential as GoogleAuthProvider makes it; FirebaseAuth reads the Google ID token.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
