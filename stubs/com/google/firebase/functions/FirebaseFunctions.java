// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), which is not
// available to this build. Entry point: callables are run in this process by FunctionsServer on the Firestore
// stand-in, for the user signed in to the Auth stand-in.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
