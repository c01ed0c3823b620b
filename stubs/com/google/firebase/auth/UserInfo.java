// Stand-in for Firebase Auth (com.google.firebase.auth), which is not available to this build.
// One entry of FirebaseUser.getProviderData().
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
