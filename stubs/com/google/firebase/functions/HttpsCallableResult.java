// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions), which is not
// available to this build. A callable's answer.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
