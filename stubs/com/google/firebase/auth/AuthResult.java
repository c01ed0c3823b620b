// Stand-in for Firebase Auth (com.google.firebase.auth), which is not available to this build.
// The result of a successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
