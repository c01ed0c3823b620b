// Stand-in for Firebase Auth (com.google.firebase.auth), which is not available to this build.
// The answer to FirebaseUser.getIdToken(boolean).
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
