// Stand-in for Cloud Functions' HttpsCallableResult (see FirebaseFunctions): the result type of a
// call, which is always refused here, so none is ever made.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    private HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
